/*
 * Holds the text, artwork, notification icon, next/previous flags and color for a mini player,
 * filled either property by property after the empty constructor or all at once by the full one.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.utils.Util
import android.graphics.Color
import androidx.media3.ui.R

class MediastreamMiniPlayerConfig {
    constructor() { }

    /**
     * Property defaults run first, so every value passed here replaces its default.
     */
    constructor(
        albumName: String, songName: String, description: String, imageUrl: String, imageIconUrl: Int, setStateNext: Boolean, setStatePrev: Boolean, color: Int
    ) {
        this.albumName = albumName
        this.songName = songName
        this.description = description
        this.imageUrl = imageUrl
        this.imageIconUrl = imageIconUrl
        this.setStateNext = setStateNext
        this.setStatePrev = setStatePrev
        this.color = color
    }

    var albumName: String = ""
    var songName: String = ""
    var description: String = ""
    /**
     * The default artwork address goes through Util.platformUrl before it is stored.
     */
    var imageUrl: String = Util.platformUrl("https://s3.amazonaws.com/platform.s-mdstrm.com/img/default-audio.jpg")
    /**
     * Holds a drawable resource id, not an address, defaulting to the media3 UI small notification
     * icon.
     */
    var imageIconUrl: Int = R.drawable.exo_notification_small_icon
    var setStateNext: Boolean = false
    var setStatePrev: Boolean = false
    var color: Int = Color.BLACK
}
