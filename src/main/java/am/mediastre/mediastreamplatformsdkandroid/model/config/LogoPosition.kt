/*
 * Lists the five logo placements that Logo.positionEnum can return.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

enum class LogoPosition {
        CONTROL_BAR,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        TOP_LEFT,
        TOP_RIGHT
    }
