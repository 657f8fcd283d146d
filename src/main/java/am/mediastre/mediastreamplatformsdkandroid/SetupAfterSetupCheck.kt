/*
 * Finishes setup after the check by hiding the progress bar, creating the player if none exists,
 * then preparing or re-running setup.
 */
package am.mediastre.mediastreamplatformsdkandroid

import kotlinx.coroutines.launch

/**
 * Continue setup after successful setup check
 */
internal suspend fun MediastreamPlayer.setupAfterSetupCheck(isFromSetup: Boolean) {
            setProgressBarVisibility(false)

            if (msPlayer == null) {
                initExoplayer()
            }

            if (isFromSetup) {
                coroutineScope.launch {
                    checkAndPreparePlayer(msConfig!!)
                }
            } else {
                // When not coming from setup, setup is skipped if isFromSyncService is set.
                if (!isFromSyncService) {
                    setup(msConfig!!, false)
                }
            }
}
