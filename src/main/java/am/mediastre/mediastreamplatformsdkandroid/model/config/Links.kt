/*
 * Groups four non-null strings, each named after a social platform.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Links(
    val facebook: String,
    val instagram: String,
    val twitter: String,
    val youtube: String
)
