/*
 * While a TV seek is pending, puts the listener's pending text back whenever other code rewrites
 * the position label.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

internal class PosLabelTextWatcher(
    private val seekListener: TvSeekListenerImpl,
    private val posLabel: TextView?
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Setting the text re-enters this callback, but the text then matches, which stops the
        // loop.
        if (seekListener.pendingLabelText.isNotEmpty() && s?.toString() != seekListener.pendingLabelText) {
            posLabel?.text = seekListener.pendingLabelText
        }
    }
}
