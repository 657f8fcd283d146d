/*
 * Holds two nullable Strings, vtt and jpg, and either may be null.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Preview(
    val vtt: String?,
    val jpg: String?
)
