/*
 * Immutable value holding the AppAutoMenu list, with data-class equality and copy.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

data class AutoMainData(val app_auto_menu: List<AppAutoMenu>)
