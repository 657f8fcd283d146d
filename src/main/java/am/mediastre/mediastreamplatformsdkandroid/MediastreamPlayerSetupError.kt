package am.mediastre.mediastreamplatformsdkandroid

/**
 * Report setup/config error to UI (with safe default message when e.message is null) and notify listeners.
 */
internal fun MediastreamPlayer.reportSetupConfigError(e: Exception) {
    setProgressBarVisibility(false)
    // Falls back from the exception message to the localized string, then to a fixed text, so
    // listeners never get null.
    val errorMsg = e.message ?: msContext?.getString(R.string.error_processing_request) ?: "Error loading config"
    for (callback in msCallbacks) {
        callback.onError(errorMsg)
    }
}
