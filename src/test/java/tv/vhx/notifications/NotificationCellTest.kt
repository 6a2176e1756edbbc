/*
 * Robolectric tests of the three prompts on Browse: turning on notifications, updating the app and
 * reviewing it. Each test signs in and sets the stored preferences that make one prompt due. It
 * then launches through launchBrowse, taps the prompt's buttons, and checks both the preferences
 * and the texts left on screen. The update rule is also checked directly against
 * UpdateAppVersionManager.shouldStartSession for several store versions. Store hand-offs are read
 * from the next activity recorded by the shadow application.
 */
package tv.vhx.notifications

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.vhx.AppTest
import tv.vhx.R
import tv.vhx.home.HomeActivity
import tv.vhx.notifications.update.UpdateAppVersionManager
import tv.vhx.util.Branded

/** The prompts at the top of Browse: enable push, update the app, review the app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class NotificationCellTest : AppTest() {

    private val pushText = "Turn on notifications to hear about new videos."
    private val updateText = "A new version of the app is available."
    /**
     * A getter, so the string resource is read from the current test's application on each use and
     * formatted with Branded.name.
     */
    private val reviewText get() = String.format(RuntimeEnvironment.getApplication().getString(R.string.browse_notification_review_message_text), Branded.name)

    /** Starts the app and waits for Browse's rows, by which time a due prompt is showing. */
    private fun launchBrowse(): HomeActivity {
        val home = launchApp() as HomeActivity
        // Browse rows showing this title mean home has loaded, so later checks never read a screen
        // that is still filling.
        assertTrue(waitUntil { home.shownTexts().contains("Sing Along Stories") })
        return home
    }

    /**
     * Takes the next started activity off the shadow application, so a second call sees only a
     * later start. It is true only for a VIEW intent whose data begins with the market details
     * prefix.
     */
    private fun HomeActivity.storeOpened(): Boolean =
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { it.action == Intent.ACTION_VIEW && it.data.toString().startsWith("market://details?id=") } == true

    @Test
    fun `a user with notifications off is offered them on Browse, and accepting turns them on`() {
        signIn()
        val home = launchBrowse()
        assertTrue(home.shownTexts().contains(pushText))

        home.tap("Enable notifications")
        assertTrue(preferences.receiveNotifications)
        assertTrue(waitUntil { !home.shownTexts().contains(pushText) })
    }

    @Test
    fun `closing the notifications offer keeps it away on the next start`() {
        signIn()
        val home = launchBrowse()
        assertTrue(home.shownTexts().contains(pushText))
        home.findViewById<android.view.View>(R.id.notification_dismiss_button).performClick()
        assertTrue(waitUntil { !home.shownTexts().contains(pushText) })
        // Closing the offer only hides it and leaves the stored setting off.
        assertFalse(preferences.receiveNotifications)

        // A fresh launch must still leave the offer out, so the dismissal outlives the activity.
        assertFalse(launchBrowse().shownTexts().contains(pushText))
    }

    @Test
    fun `a newer version in the store brings the update prompt, which opens the store`() {
        signIn()
        // Notifications are set on so that the push offer, which shows while they are off, is not
        // the one on screen.
        preferences.receiveNotifications = true
        // 10 is above the installed major version 6 used in the rule test below, so the update
        // prompt is due.
        preferences.saveAppStoreVersion("10.0.0")
        val home = launchBrowse()
        assertTrue(home.shownTexts().contains(updateText))

        home.tap("Update")
        assertTrue(home.storeOpened())
        assertTrue(waitUntil { !home.shownTexts().contains(updateText) })
    }

    @Test
    fun `the update prompt's rule compares the store's version with the installed one number by number`() {
        signIn()
        // Installed: 6.000.1
        mapOf(null to false, "6.000.1" to false, "5.9.9" to false, "6.0.0" to false,
            "6.000.2" to true, "6.000.10" to true, "10.0.0" to true, "6.000.1.1" to true).forEach { (store, due) ->
            store?.let { preferences.saveAppStoreVersion(it) }
            assertEquals("store version $store", due, UpdateAppVersionManager.shouldStartSession)
        }
    }

    @Test
    fun `the review prompt waits for three different videos, and a no leads to the suggestion step and ends it for good`() {
        signIn()
        preferences.receiveNotifications = true
        // Id 101 is counted twice, so only two different videos have been seen and the prompt is
        // not due yet.
        listOf(101L, 101L, 201L).forEach { preferences.increaseVideoViews(it) }
        assertFalse(launchBrowse().shownTexts().contains(reviewText))

        // A third distinct id reaches the three different videos the prompt waits for.
        preferences.increaseVideoViews(301L)
        val home = launchBrowse()
        assertTrue(home.shownTexts().contains(reviewText))
        home.tap("No")
        assertTrue(waitUntil { home.shownTexts().any { it.startsWith("Sorry to hear that.") } })
        home.tap("No, thanks")
        assertTrue(waitUntil { home.shownTexts().none { it.startsWith("Sorry to hear that.") } })

        // After "No, thanks" on the suggestion step, a new launch must not bring the review prompt
        // back.
        assertFalse(launchBrowse().shownTexts().contains(reviewText))
    }

    @Test
    fun `a yes to the review prompt asks for a store review, which opens the store`() {
        signIn()
        preferences.receiveNotifications = true
        listOf(101L, 201L, 301L).forEach { preferences.increaseVideoViews(it) }
        val home = launchBrowse()
        home.tap("Yes")
        assertTrue(waitUntil { home.shownTexts().contains("Great! Would you rate us on the store?") })
        home.tap("Sure")
        assertTrue(home.storeOpened())
        // Accepting the store review must clear the flag, so the prompt is not offered again.
        assertFalse(preferences.showAppReview())
    }
}
