/*
 * Robolectric tests of the phone Profile tab's settings list. The tests cover stored switch
 * values, contact support, hiding Continue Watching, sign-out, the streaming quality dialog, and
 * the notifications switch while the device blocks notifications. signInAs stores the token and
 * the e-mail, and openProfile launches the app, waits for a Browse text and taps Profile.
 * tapSetting finds the SettingsFragment, scrolls it to a preference key and taps the row by its
 * shown title. The assertions read the stored preferences and the screen texts, plus the intents
 * the activities start.
 */
package tv.vhx.settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import tv.vhx.AppTest
import tv.vhx.api.models.video.Video
import tv.vhx.R
import tv.vhx.home.HomeActivity
import tv.vhx.support.HelpCenterFragment
import tv.vhx.support.ZendeskActivity
import tv.vhx.ui.subscription.SubscriptionActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsTest : AppTest() {

    /** Signed in as the gate leaves a user: the server's token and the e-mail typed in. */
    private fun signInAs(email: String = "ada@example.com") {
        signIn(email)
        preferences.userEmail = email
    }

    /** Launches the app, waits for Browse to show [browseText], and opens the Profile tab. */
    private fun openProfile(browseText: String = "Profile"): HomeActivity {
        val home = launchApp() as HomeActivity
        assertTrue(waitUntil { home.shownTexts().contains(browseText) })
        home.tap("Profile")
        return home
    }

    private val HomeActivity.settings: SettingsFragment
        get() = supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<SettingsFragment>().first()

    /** Scrolls the settings list to the row of [key] and taps it by its shown [title]. */
    private fun HomeActivity.tapSetting(key: String, title: String) {
        // Scrolling comes first because a row outside the visible part of the list may not be laid
        // out, and then it cannot be found by its title.
        settings.scrollToPreference(key)
        assertTrue(waitUntil { shownTexts().contains(title) })
        tap(title)
    }

    @Test
    fun `the profile tab shows the user's e-mail, and its switches change the stored settings`() {
        signInAs()
        val home = openProfile()
        assertTrue(waitUntil { home.shownTexts().contains("ada@example.com") })

        val autoplay = preferences.autoplay
        home.tapSetting("autoplay", "Autoplay")
        assertEquals(!autoplay, preferences.autoplay)

        val continuousPlayback = preferences.continuousPlayback
        home.tapSetting("continuous_playback", "Continuous playback")
        assertEquals(!continuousPlayback, preferences.continuousPlayback)
        // A second tap must restore the first value, so the switch toggles both ways.
        home.tapSetting("continuous_playback", "Continuous playback")
        assertEquals(continuousPlayback, preferences.continuousPlayback)

        // The non-null assertion fails at once if the key does not map to a switch.
        val wifiOnly = home.settings.findPreference<androidx.preference.SwitchPreferenceCompat>("sync_over_wifi_only")!!
        // By default both the stored value and the switch are on, so after the tap both must read
        // off.
        assertTrue(preferences.syncOverWifiOnly && wifiOnly.isChecked)
        home.tapSetting("sync_over_wifi_only", "Download over Wi-Fi only")
        assertFalse(preferences.syncOverWifiOnly || wifiOnly.isChecked)
    }

    @Test
    fun `contact support opens the help centre, shown once after the device turns`() {
        signInAs()
        val home = openProfile()
        home.tapSetting("contact_support", "Contact support")
        // The help activity is built from the intent Profile started, then recreate() rebuilds it
        // as a device turn would. Counting exactly one HelpCenterFragment shows it is not added a
        // second time.
        val help = Robolectric.buildActivity(ZendeskActivity::class.java, shadowOf(home).nextStartedActivity).setup().recreate().get()
        assertEquals(1, help.supportFragmentManager.fragments.count { it is HelpCenterFragment })
    }

    @Test
    fun `hiding continue watching takes that row off Browse`() {
        signInAs()
        // Waiting for Continue Watching on Browse first proves the row was there before it is
        // hidden.
        val home = openProfile("Continue Watching")
        assertFalse(preferences.hideContinueWatching)
        home.tapSetting("hide_continue_watching", "Hide continue watching")
        assertTrue(preferences.hideContinueWatching)

        home.tap("Browse")
        assertTrue(waitUntil { home.shownTexts().contains("Sing Along Stories") && !home.shownTexts().contains("Continue Watching") })
    }

    @Test
    fun `signing out clears the token and restarts the app at the gate`() {
        signInAs()
        val home = openProfile()
        // The title comes from the string resource rather than from a literal, so the tap follows
        // the resource's text.
        home.tapSetting("sign_out", home.getString(R.string.settings_option_sign_out_text))

        assertFalse(preferences.isLoggedIn)
        assertTrue(home.isFinishing)
        val restart = shadowOf(home).nextStartedActivity
        // Launching HomeActivity again with this restart intent must forward to
        // SubscriptionActivity, the gate.
        assertTrue(restart.getBooleanExtra("fromSignOut", false))
        val again = Robolectric.buildActivity(HomeActivity::class.java, restart).setup().get()
        // The peek does not consume the intent, so the next line can still take it.
        assertTrue(waitUntil { shadowOf(again).peekNextStartedActivity() != null })
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun `picking a streaming quality in its list stores that quality and shows it`() {
        signInAs()
        val home = openProfile()
        assertEquals(Video.StreamQuality.HIGH, preferences.streamQuality)
        home.tapSetting("stream_quality", "Streaming quality")

        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog lists three qualities; child 1 is the row the test expects to store MEDIUM,
        // after the HIGH default.
        assertTrue(waitUntil { dialog.listView.childCount == 3 })
        dialog.listView.getChildAt(1).performClick()
        assertEquals(Video.StreamQuality.MEDIUM, preferences.streamQuality)
        // The dialog must close and the row's summary must show the new quality.
        assertTrue(waitUntil { !dialog.isShowing && home.shownTexts().contains("Medium") })
    }

    @Test
    fun `with notifications off on the device the switch stays off and leads to the system settings, and coming back with them on turns it on`() {
        signInAs()
        val notificationManager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Device-level notifications are turned off through the shadow NotificationManager before
        // launch.
        shadowOf(notificationManager).setNotificationsEnabled(false)
        val home = openProfile()
        home.tapSetting("enable_notifications", "Enable notifications")
        // The tap must not turn the stored setting on while the device blocks notifications.
        assertFalse(preferences.receiveNotifications)

        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The dialog's negative button leads to the system notification settings for the app.
        assertTrue(waitUntil { shadowOf(home).peekNextStartedActivity() != null })
        val systemSettings = shadowOf(home).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, systemSettings.action)
        assertFalse(preferences.receiveNotifications)

        shadowOf(notificationManager).setNotificationsEnabled(true)
        // A cancelled result is delivered as if the user came back from system settings. With the
        // device now allowing notifications, the stored setting is expected to turn on.
        shadowOf(home).receiveResult(systemSettings, Activity.RESULT_CANCELED, null)
        assertTrue(preferences.receiveNotifications)
    }
}
