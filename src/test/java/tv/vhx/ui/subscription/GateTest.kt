package tv.vhx.ui.subscription

import android.app.Activity
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.vhx.AppTest
import tv.vhx.R
import tv.vhx.home.HomeActivity
import tv.vhx.ui.subscription.utils.LineEditText

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class GateTest : AppTest() {

    private fun openGate(): Activity = Robolectric.buildActivity(SubscriptionActivity::class.java,
        SubscriptionActivity.newIntent(RuntimeEnvironment.getApplication(), LaunchOptions())).setup().get()

    private val Activity.stepTitle get() = findViewById<TextView>(R.id.step_title).text.toString()
    private val Activity.stepError get() = findViewById<TextView>(R.id.step_error).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    @Test
    fun `a new user meets the gate after the splash`() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertTrue(waitUntil { shadowOf(home).peekNextStartedActivity() != null })
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertTrue(openGate().shownTexts().containsAll(listOf("Sign in", "Start exploring")))
    }

    @Test
    fun `an empty e-mail is refused by its field and the sign-in step stays`() {
        val gate = openGate()
        gate.findViewById<View>(R.id.sign_in_button).performClick()
        waitUntil(1) { false }
        gate.findViewById<LineEditText>(R.id.password_field).text = "sing-along-42"
        gate.findViewById<View>(R.id.submit_button).performClick()
        waitUntil(1) { false }

        assertEquals("Sign in", gate.stepTitle)
        assertFalse(gate.isFinishing)
        assertFalse(preferences.isLoggedIn)
    }

    @Test
    fun `a subscription through the store ends unpaid and the gate stays`() {
        val gate = openGate()
        gate.findViewById<View>(R.id.subscribe_button).performClick()
        assertTrue(waitUntil { gate.stepError != null })
        assertFalse(gate.isFinishing)
        assertFalse(preferences.isLoggedIn)
    }
}
