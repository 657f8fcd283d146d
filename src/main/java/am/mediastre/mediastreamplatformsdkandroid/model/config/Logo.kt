/*
 * Describes logo display settings and turns the free-text position into a LogoPosition.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Logo(
    val enabled: Boolean,
    val isSVG: Boolean,
    val position: String,
    val url: String?
) {
    /**
     * Recomputed on each access and case-insensitive: "Top-Right" gives TOP_RIGHT, while unlisted
     * text such as "center" gives null.
     */
    val positionEnum: LogoPosition?
        get() = when (position.lowercase()) {
            "control-bar" -> LogoPosition.CONTROL_BAR
            "top-right" -> LogoPosition.TOP_RIGHT
            "top-left" -> LogoPosition.TOP_LEFT
            "bottom-left" -> LogoPosition.BOTTOM_LEFT
            "bottom-right" -> LogoPosition.BOTTOM_RIGHT
            else -> null
        }
}
