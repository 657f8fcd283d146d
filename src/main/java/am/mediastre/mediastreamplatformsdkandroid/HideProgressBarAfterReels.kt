package am.mediastre.mediastreamplatformsdkandroid

/**
 * Hide progress bar helper
 */
internal suspend fun MediastreamPlayer.hideProgressBarAfterReels() {
    // Hides the progress bar after reels activation; nothing else changes.
    setProgressBarVisibility(false)
}
