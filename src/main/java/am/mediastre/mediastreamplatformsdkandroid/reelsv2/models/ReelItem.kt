/*
 * Describes one reel as an immutable value: display text, a media3 MediaItem for playback and
 * optional player configuration.
 */
package am.mediastre.mediastreamplatformsdkandroid.reelsv2.models

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig
import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import androidx.media3.common.MediaItem

/**
 * Five fields are required; the rest default to null or false, so items are non-ad unless isAd is
 * set.
 */
data class ReelItem(
    val id: String,
    val title: String,
    val thumbnail: String,
    val videoUrl: String,
    val mediaItem: MediaItem,
    val description: String? = null,
    val date: String? = null,
    val tags: List<String>? = null,
    val isAd: Boolean = false,
    val showAdTitle: Boolean = false,
    val showAdDescription: Boolean = false,
    val config: ConfigMain? = null,
    val msConfig: MediastreamPlayerConfig? = null
)
