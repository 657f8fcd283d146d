/*
 * Holds Google ad-insertion settings; every field except asset_key_dash must be passed, even when
 * it is null.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class AdInsertionGoogle(
    val asset_key: String?,
    val source_id: String?,
    val video_id: String?,
    val enabled: Boolean,
    val asset_key_dash: String? = null
)
