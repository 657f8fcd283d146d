/*
 * Holds one link as non-null strings: two identifiers, a path and a type.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Link(
    val _id: String,
    val id: String,
    val path: String,
    val type: String
)
