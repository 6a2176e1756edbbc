/*
 * Drives the subscription gate in a phone-sized Robolectric setup and checks what the user sees at
 * each step: the gate opening after home starts, the sign-in step refusing an empty e-mail, the
 * store's plans and prices, a purchase that ends unpaid, and restores with and without a store
 * purchase. Each test builds its own gate through openGate, acts by clicking views or tapping
 * shown texts, and polls with waitUntil until the result appears. A purchase passes through the
 * billing library's proxy activity and the store's purchase screen, and the test hands the
 * screen's result back to the proxy itself.
 */
package tv.vhx.ui.subscription

import android.app.Activity
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import com.android.billingclient.api.ProxyBillingActivity
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import playstore.PurchaseActivity
import tv.vhx.AppTest
import tv.vhx.R
import tv.vhx.home.HomeActivity
import tv.vhx.ui.subscription.utils.LineEditText

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class GateTest : AppTest() {

    /**
     * Builds the gate from its own newIntent with default LaunchOptions and runs it through setup
     * (create, start, resume). Each call returns a new gate, so no state carries from one test to
     * the next.
     */
    private fun openGate(): Activity = Robolectric.buildActivity(SubscriptionActivity::class.java,
        SubscriptionActivity.newIntent(RuntimeEnvironment.getApplication(), LaunchOptions())).setup().get()

    private val Activity.stepTitle get() = findViewById<TextView>(R.id.step_title).text.toString()
    /**
     * This is null whenever the error view is not VISIBLE, so a hidden view that still holds old
     * text reads as no error. Tests compare it with null or wait until it becomes non-null.
     */
    private val Activity.stepError get() = findViewById<TextView>(R.id.step_error).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    @Test
    fun `a new user meets the gate after the splash`() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Home opens the gate on its own after the splash, so the test polls for a started
        // activity. peek leaves the intent queued, so the next line can still take it.
        assertTrue(waitUntil { shadowOf(home).peekNextStartedActivity() != null })
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertTrue(openGate().shownTexts().containsAll(listOf("Sign in", "Start exploring")))
    }

    @Test
    fun `an empty e-mail is refused by its field and the sign-in step stays`() {
        val gate = openGate()
        gate.findViewById<View>(R.id.sign_in_button).performClick()
        // The condition never holds, so this call only uses up its whole wait and lets the step
        // change settle. Its false result is ignored on purpose.
        waitUntil(1) { false }
        // Only the password is filled in. The e-mail field stays empty, which is the case being
        // tested.
        gate.findViewById<LineEditText>(R.id.password_field).text = "sing-along-42"
        gate.findViewById<View>(R.id.submit_button).performClick()
        waitUntil(1) { false }

        // All three must hold: the title still reads Sign in, the activity is not finishing, and
        // preferences show no login. Together they show the empty e-mail stopped the submit.
        assertEquals("Sign in", gate.stepTitle)
        assertFalse(gate.isFinishing)
        assertFalse(preferences.isLoggedIn)
    }

    /** The store's plans, as the gate's subscribe button opens them. */
    private fun openPlans(): Activity = openGate().apply {
        findViewById<View>(R.id.subscribe_button).performClick()
        // Choose appears only after the plans have loaded, so the wait marks the plans step as
        // ready.
        assertTrue(waitUntil { "Choose" in shownTexts() })
    }

    /** Chooses the first plan, and plays the device's part: the library's proxy activity starts the store's purchase screen, whose result goes back to it. */
    private fun Activity.choosePlan() {
        tap("Choose")
        assertTrue(waitUntil { shadowOf(this).peekNextStartedActivity() != null })
        // The gate's started intent targets the library's proxy activity. Building the proxy makes
        // it start the purchase screen, which sets its result and finishes inside onCreate.
        val proxy = Robolectric.buildActivity(ProxyBillingActivity::class.java, shadowOf(this).nextStartedActivity).setup().get()
        val screen = Robolectric.buildActivity(PurchaseActivity::class.java, shadowOf(proxy).nextStartedActivity).setup().get()
        // Robolectric does not deliver a started activity's result on its own. The screen's result
        // code and intent are passed to the proxy under the request code it used.
        shadowOf(proxy).callOnActivityResult(shadowOf(proxy).lastIntentSenderRequest.requestCode, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    @Test
    fun `the store's plans show with their prices`() {
        val texts = openPlans().shownTexts()
        // The texts are passed as the failure message so a missing string shows what was on
        // screen. The prices come from the billing service's product list ($4.99 monthly, $49.99
        // yearly).
        assertTrue(texts.toString(), texts.containsAll(listOf("Choose your plan", "Start your 7-day free trial", "Then $4.99 per month", "Annually", "$49.99 per year")))
    }

    @Test
    fun `a plan chosen ends unpaid and the gate stays on the plans`() {
        val gate = openPlans()
        gate.choosePlan()
        // the purchase ends: the step no longer waits, with no error, still on the plans
        assertTrue(waitUntil { gate.findViewById<View>(R.id.step_progress).visibility == View.GONE })
        assertEquals(null, gate.stepError)
        assertEquals("Choose your plan", gate.stepTitle)
        assertTrue(gate.shownTexts().contains("Then $4.99 per month"))
        assertFalse(gate.isFinishing)
        assertFalse(preferences.isLoggedIn)
    }

    @Test
    fun `a restore with no store purchases says so`() {
        val gate = openGate()
        gate.findViewById<View>(R.id.restore_button).performClick()
        assertTrue(waitUntil { gate.stepError != null })
        // The billing service owns nothing until a paid purchase, so the restore finds no
        // subscription.
        assertEquals("No subscription was found for this Google account.", gate.stepError)
        assertFalse(gate.isFinishing)
    }

    // A paid purchase chosen on the plans is kept as the pending purchase through api/Obfuscator.kt before it is sent,
    // which can't run here (README): a store purchase reaches the server through Restore.
    @Test
    fun `a paid store purchase restored goes to the server, whose refusal of store receipts is shown`() {
        issueAppToken()
        // Only the next purchase is paid. Calling purchase directly records an owned subscription
        // in the billing service without going through the gate, and RESULT_OK confirms it.
        playStore.payNextPurchase()
        assertEquals(Activity.RESULT_OK, playStore.purchase("karaokecloud_monthly").first)
        val gate = openGate()
        gate.findViewById<View>(R.id.restore_button).performClick()
        assertTrue(waitUntil { gate.stepError != null })
        // The restore finds the owned purchase and sends it on. The error shown is the server's
        // answer, and the user stays logged out.
        assertEquals("The payment for this subscription couldn't be confirmed.", gate.stepError)
        assertFalse(preferences.isLoggedIn)
    }
}
