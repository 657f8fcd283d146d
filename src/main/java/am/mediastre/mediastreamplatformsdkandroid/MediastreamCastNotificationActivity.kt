package am.mediastre.mediastreamplatformsdkandroid

import android.app.Activity
import android.os.Bundle

/**
 * Opened by a tap on the cast media notification: it starts the app's launcher activity, which
 * brings the app's existing task (and its player screen) to the front, and closes itself. If the
 * app has no launcher activity, it only closes.
 */
class MediastreamCastNotificationActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getLaunchIntentForPackage returns null when the app has no launcher activity; then
        // nothing is started.
        packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it) }
        finish()
    }
}
