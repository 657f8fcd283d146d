/*
 * Pairs a status string with a data string from a reply.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

data class AutoAppUrlResponse (
    val status: String,
    val data: String
)
