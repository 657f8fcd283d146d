package am.mediastre.mediastreamplatformsdkandroid

/**
 * Hide progress bar helper
 */
internal suspend fun MediastreamPlayer.hideProgressBar() {
            // Hides the progress bar; nothing else changes.
            setProgressBarVisibility(false)
}
