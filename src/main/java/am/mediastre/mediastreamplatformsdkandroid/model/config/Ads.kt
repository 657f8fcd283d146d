/*
 * Holds two non-null strings, map and skipAtMessage, which must both be supplied.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Ads(
    val map: String,
    val skipAtMessage: String
)
