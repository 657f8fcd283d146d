/*
 * Both fields have defaults, enabled false and base_measurement_url null, so either may be
 * omitted.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Comscore(
    val enabled: Boolean = false,
    val base_measurement_url: String? = null
)
