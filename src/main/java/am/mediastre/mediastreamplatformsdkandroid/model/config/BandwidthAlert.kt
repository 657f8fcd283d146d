/*
 * Pairs an Int limit with a show flag; both must be supplied.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class BandwidthAlert(
    val limit: Int,
    val show: Boolean
)
