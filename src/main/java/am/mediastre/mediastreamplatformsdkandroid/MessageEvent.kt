/*
 * Carries a MediaController together with the player config it is paired with.
 */
package am.mediastre.mediastreamplatformsdkandroid

import androidx.media3.session.MediaController

data class MessageEvent(
    val controller: MediaController,
    val config: MediastreamPlayerConfig
)
