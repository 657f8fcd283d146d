/*
 * Describes a splash setting; delay is typed Any, so callers must cast it.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Splash(
    val _id: String,
    val animation: List<String>,
    val delay: Any,
    val enabled: Boolean,
    val id: String,
    val svg: String
)
