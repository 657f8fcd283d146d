/*
 * Describes one subtitle entry with file, language, language_name and speech_to_text flag.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Subtitle(
    val _id: String,
    val file: String,
    val language: String,
    val language_name: String,
    val speech_to_text: Boolean
)
