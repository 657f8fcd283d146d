/*
 * Passes media button broadcasts to the library receiver. Any IllegalStateException it throws is
 * logged as a warning and swallowed rather than rethrown.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.media.session.MediaButtonReceiver

class MyMediaButtonReceiver : MediaButtonReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            super.onReceive(context, intent)
        } catch (e: IllegalStateException) {
            Log.w(this.javaClass.name, e.message.toString())
        }
    }
}
