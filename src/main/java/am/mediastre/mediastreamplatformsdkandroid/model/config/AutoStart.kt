/*
 * Wraps a single Int setting, desktop, which has no default value.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class AutoStart(
    val desktop: Int
)
