/*
 * Nullable _id; name, slug and thumbnail are all non-null strings.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

data class GetLive(
    val _id: String?,
    val name: String,
    val slug: String,
    val thumbnail: String
)
