/*
 * Holds an enabled flag and a required tracking id for Ga.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Ga(
    val enabled: Boolean,
    val tracking_id: String
)
