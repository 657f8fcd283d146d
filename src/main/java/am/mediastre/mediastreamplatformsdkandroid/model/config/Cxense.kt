/*
 * Holds Cxense settings; all four fields are required and non-null.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Cxense (
    val customs: String,
    val enabled: Boolean,
    val persistedQuery: String,
    val siteId: String
)
