/*
 * Gson-style data class for a contact form: texts, email, fields, links and success messages.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Contact(
    val description: String,
    val email: String,
    val fields: List<Any>,
    val links: Links,
    val subtitle: String,
    val successDescription: String,
    val successTitle: String,
    val title: String
)
