/*
 * Describes a season; every field is nullable except pictures, a PictureSquare.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

data class Season(
    val _id: String?,
    val title: String?,
    val description: String?,
    val order: Int?,
    val pictures: PictureSquare,
    val count_episodes: Int?
)
