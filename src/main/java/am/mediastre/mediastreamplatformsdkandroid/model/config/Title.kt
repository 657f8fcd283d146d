/*
 * Wraps one nullable title string; readers must handle null.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Title(
    val title: String?
)
