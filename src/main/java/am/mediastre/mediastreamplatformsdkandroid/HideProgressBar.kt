package am.mediastre.mediastreamplatformsdkandroid

/**
 * Hide progress bar helper
 */
internal fun MediastreamPlayer.hideProgressBar() {
    // Only hides the spinner; listeners are not notified and no error is reported.
    setProgressBarVisibility(false)
}
