/*
 * Carries an error's status, data and message, each possibly null.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class ErrorMain(
    val status: String?,
    val data: String?,
    val message: String?
)
