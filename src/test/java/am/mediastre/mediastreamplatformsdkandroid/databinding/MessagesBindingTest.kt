/*
 * Inflates the generated MessagesBinding under Robolectric. It checks that the root view is
 * messageLayout itself and that messageTextView sits directly inside it.
 */
package am.mediastre.mediastreamplatformsdkandroid.databinding

import android.view.LayoutInflater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MessagesBindingTest {
    @Test
    fun inflatesTheProjectLayoutWithItsViews() {
        val binding = MessagesBinding.inflate(LayoutInflater.from(RuntimeEnvironment.getApplication()))

        assertSame(binding.root, binding.messageLayout)
        assertEquals(binding.root, binding.messageTextView.parent)
    }
}
