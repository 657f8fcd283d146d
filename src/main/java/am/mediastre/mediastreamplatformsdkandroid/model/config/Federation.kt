/*
 * Holds federation id, logo and translation as Any, so callers cast.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Federation(
    val id: Any,
    val topLogo: Any,
    val translation: Any
)
