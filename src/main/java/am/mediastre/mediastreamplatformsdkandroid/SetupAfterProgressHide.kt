package am.mediastre.mediastreamplatformsdkandroid

/**
 * Continue setup after progress bar is hidden
 */
internal suspend fun MediastreamPlayer.setupAfterProgressHide() {
            // Hides the progress bar before setup restarts.
            setProgressBarVisibility(false)
            // Throws if msConfig is null; setup is called with false.
            setup(msConfig!!, false)
}
