/*
 * One playable media entry; only title, subtitle and image can be reassigned.
 */
package am.mediastre.mediastreamplatformsdkandroid.auto

data class AudioItem(
    val mediaId: String,
    var title: String,
    var subTitle: String,
    var imageUrl: String,
    val mediaUrl: String,
    val mediaType: String,
    val isFromAndroidAuto: Boolean
)
