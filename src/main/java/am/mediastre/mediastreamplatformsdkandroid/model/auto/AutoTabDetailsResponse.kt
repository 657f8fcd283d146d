/*
 * Wraps a single non-null AutoTabDetailsData under the field data.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

data class AutoTabDetailsResponse(
    val data: AutoTabDetailsData
)
