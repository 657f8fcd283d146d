package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import android.widget.FrameLayout

/**
 * Activates the reels handler, if present, with the given config, container,
 * the current player config and the registered callbacks.
 */
internal suspend fun MediastreamPlayer.activateReels(config: ConfigMain, container: FrameLayout) {
    // Does nothing when no reels handler is set; msConfig and msCallbacks are passed as they are
    // at call time.
    reelsHandler?.activate(config, container, msConfig, msCallbacks)
}
