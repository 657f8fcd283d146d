/*
 * Bundles tracker settings; youbora is nullable and konodrac defaults to null.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Tracking(
    val comscore: Comscore,
    val ga: Ga,
    val moat: Moat,
    val mux: Mux,
    val youbora: Youbora?,
    val konodrac: Konodrac? = null

)
