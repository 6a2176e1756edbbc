/*
 * Checks LoadingDialog on a bare Activity with no server: it shows its overlay, fades it in, and
 * closes only after fading out. The main looper is advanced by hand, 400 ms at a time, so the fade
 * animations can run.
 */
package tv.vhx.dialog

import android.app.Activity
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.vhx.R
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoadingDialogTest {

    @Test
    fun `shows its overlay from its layout, fades it in and closes after the fade out`() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        val loading = LoadingDialog.show(activity)
        val dialog = ShadowDialog.getLatestDialog()
        val shadow = dialog.findViewById<View>(R.id.shadow_screen)!!
        // 400 ms lets the fade-in finish, so the overlay's alpha has reached 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

        assertTrue(dialog.isShowing)
        assertEquals(1f, shadow.alpha)

        loading.dismiss()
        // dismiss does not close the dialog at once; it stays showing until the fade-out ends.
        assertTrue(dialog.isShowing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertFalse(dialog.isShowing)
    }
}
