/*
 * Robolectric tests of the TV home: explore rows, library, search, settings, sign-out, the welcome
 * gate and its forms, and launcher routing by device. Each test sets the leanback feature, usually
 * signs in with the token and the e-mail, and launches the TV activity. The open helper switches
 * tabs and closes the headers panel before the tab's content is checked. Several steps call
 * waitUntil with a condition that never holds; the result is ignored and the call only lets queued
 * work run. Results are read from screen texts, fragments, stored preferences, started intents and
 * the test server's accounts.
 */
package tv.vhx.tv.home

import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tv.vhx.AppTest
import tv.vhx.LauncherActivity
import tv.vhx.R
import tv.vhx.home.HomeActivity
import tv.vhx.tablet.HomeTabletActivity
import tv.vhx.tv.home.explore.featured.FeaturedImageCardView
import androidx.lifecycle.ViewModelProviders
import tv.vhx.tv.home.search.TvSearchAdapter
import tv.vhx.tv.home.search.TvSearchViewModel
import tv.vhx.tv.subscription.TvSubscriptionFragment
import tv.vhx.util.download.manager.productApiClient

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class TvHomeTest : AppTest() {

    @Before
    fun onTv() {
        // The leanback feature must be set before launch so the launcher picks the TV home.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
    }

    private fun launchTv(): TvHomeActivity = launchApp() as TvHomeActivity

    /** Signed in as the app leaves a customer after signing in: the token and the e-mail. */
    private fun signInAs(email: String = "ada@example.com") {
        signIn(email)
        preferences.userEmail = email
    }

    private fun TvHomeActivity.open(tab: Long) {
        // The tab is selected, queued work gets a moment to settle, and then the headers panel is
        // closed so the tab's content is what shows. A last pause lets that transition finish
        // before the caller reads the screen.
        navigateToTab(tab)
        waitUntil(2) { false }
        (contentFragment as TvHomeFragment).startHeadersTransition(false)
        waitUntil(1) { false }
    }


    /**
     * Returns the first shown text view whose text begins with the prefix, or null.
     */
    private fun Activity.textStartingWith(prefix: String) =
        views(window.decorView).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.startsWith(prefix) }

    @Test
    fun `on a TV the launcher opens the TV home, whose explore rows show the server's rows and their items`() {
        signInAs()
        val home = launchTv()
        // Items of the rows Featured, Classics and Warm-up Picks
        assertTrue(waitUntil { home.shownTexts().containsAll(listOf("Sing Along Stories", "Harmony Basics", "First Rehearsal")) })
        // Continue watching and My List are the library's, not explore rows
        assertFalse(home.shownTexts().contains("Finding the Key"))
    }

    @Test
    fun `the library lists My List`() {
        signInAs()
        val home = launchTv()
        home.open(TvHomeFragment.LIBRARY_FRAGMENT_ID)
        // My List and an item on it must both show.
        assertTrue(waitUntil { home.shownTexts().containsAll(listOf("My List", "Vocal Warm-ups")) })
    }

    @Test
    fun `search finds a title`() {
        signInAs()
        val home = launchTv()
        home.open(TvHomeFragment.SEARCH_FRAGMENT_ID)
        // Setting the text directly, with no submit, is enough for search to run.
        home.findViewById<TextView>(R.id.searchField).text = "harmony"
        assertTrue(waitUntil { home.shownTexts().contains("Harmony Basics") })
    }

    @Test
    fun `settings show, and signing out there returns to the gate`() {
        signInAs()
        val home = launchTv()
        home.open(TvHomeFragment.SETTINGS_FRAGMENT_ID)
        assertTrue(waitUntil { home.shownTexts().containsAll(listOf("Playback", "Legal info", "Support")) })

        // The walk goes up from the shown "Sign out" text to its nearest clickable ancestor, since
        // the text view itself may not take clicks.
        generateSequence<View>(home.textStartingWith("Sign out")) { it.parent as? View }.first { it.isClickable }.performClick()
        // A pause lets the confirmation dialog appear before its window is searched.
        waitUntil(1) { false }
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>()
            .first { it.isShown && it.text == "Sign out" && it.id == R.id.tv_dialog_confirm }.performClick()

        assertFalse(preferences.isLoggedIn)
        // Sign-out restarts the app through LauncherActivity, and a new launch must show the gate
        // fragment.
        val restart = shadowOf(home).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, restart.component!!.className)
        val again = launchTv()
        assertTrue(waitUntil { again.supportFragmentManager.fragments.any { it is TvSubscriptionFragment && it.isVisible } })
    }

    @Test
    fun `after the app was left and brought back, a refused refresh token opens one sign-out dialog`() {
        signInAs()
        // The lifecycle is driven through pause, stop, restart and resume, as when the app is left
        // and brought back.
        val home = Robolectric.buildActivity(TvHomeActivity::class.java).setup().pause().stop().restart().start().resume().get()
        waitUntil(2) { false }
        // Both tokens are replaced with values the server refuses, so the next call cannot refresh
        // them.
        preferences.privateOAuthToken = preferences.privateOAuthToken.copy(accessToken = "expired", refreshToken = "unknown")
        // runCatching is used because the call itself fails; only its side effect, the sign-out
        // dialog, is checked.
        runCatching { productApiClient.video(103L).get(true).blockingGet() }
        assertTrue(waitUntil { home.supportFragmentManager.fragments.any { it is TvFullScreenDialog } })
        // A second pause lets any duplicate dialog appear before the count, which must be exactly
        // one.
        waitUntil(1) { false }
        assertEquals(1, home.supportFragmentManager.fragments.count { it is TvFullScreenDialog })
    }

    @Test
    fun `playback settings switch video looping`() {
        signInAs()
        val home = launchTv()
        home.open(TvHomeFragment.SETTINGS_FRAGMENT_ID)
        assertTrue(waitUntil { home.shownTexts().contains("Playback") })
        home.tap("Playback")
        assertTrue(waitUntil { home.shownTexts().contains("Loop videos") })
        val looping = preferences.loopVideos
        home.tap("Loop videos")
        // One tap must flip the stored looping setting.
        assertEquals(!looping, preferences.loopVideos)
    }

    @Test
    fun `a signed-out TV user meets the gate over the home, and Back on its first step leaves the app`() {
        val home = launchTv()
        assertTrue(waitUntil { home.supportFragmentManager.fragments.any { it is TvSubscriptionFragment && it.isVisible } })
        assertTrue(home.shownTexts().contains("Sign in"))
        // Back on the gate's first step must finish the activity, leaving the app.
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun `with the welcome gate hidden a signed-out TV user browses without it, and the library offers sign-in`() {
        // With the gate forced hidden, a signed-out user must be able to browse.
        preferences.forceHideWelcomeGate(true)
        val home = launchTv()
        waitUntil(2) { false }
        // The pause gives the gate time to appear, so its absence is meaningful.
        assertFalse(home.supportFragmentManager.fragments.any { it is TvSubscriptionFragment })
        assertTrue(preferences.isBrowsingEnabled)
        home.open(TvHomeFragment.LIBRARY_FRAGMENT_ID)
        // The library, without an account, offers sign-in instead of content.
        assertTrue(waitUntil { home.shownTexts().containsAll(listOf("Sign in to see your library.", "Sign in")) })
    }

    @Test
    fun `a search that finds nothing says so, and the QA e-mail switches the server and signs out`() {
        signInAs()
        val home = launchTv()
        home.open(TvHomeFragment.SEARCH_FRAGMENT_ID)
        // The adapter from the activity-scoped view model lets the search state and item count be
        // read directly.
        val search = ViewModelProviders.of(home).get(TvSearchViewModel::class.java).adapter
        home.findViewById<TextView>(R.id.searchField).text = "no such title"
        assertTrue(waitUntil { search.searchState.value == TvSearchAdapter.SearchState.NO_RESULTS })
        // NO_RESULTS must come with an empty adapter.
        assertEquals(0, search.size())

        // This e-mail typed as a query finishes the activity, sets the base URL asserted below and
        // signs out.
        home.findViewById<TextView>(R.id.searchField).text = "switch+vhxqa3@vhx.tv"
        assertTrue(waitUntil { home.isFinishing })
        assertEquals("https://api.vhxqa3.com", preferences.baseUrl)
        assertFalse(preferences.isLoggedIn)
    }

    @Test
    fun `the explore page shows the featured collection's row as featured cards`() {
        signInAs()
        val home = launchTv()
        assertTrue(waitUntil {
            // The wait needs a shown featured card whose title view reads the featured
            // collection's item.
            views(home.window.decorView).filterIsInstance<FeaturedImageCardView>()
                .any { it.isShown && it.findViewById<TextView>(R.id.title).text == "Sing Along Stories" }
        })
    }

    /**
     * Each form field is a container holding an EditText with the shared id R.id.input, so the
     * field id picks the container first.
     */
    private fun Activity.typeInto(field: Int, text: String) = findViewById<View>(field).findViewById<EditText>(R.id.input).setText(text)

    @Test
    fun `the gate's forms are its own rows, sign-in refuses a wrong e-mail, and the account step makes a free account`() {
        // forceIsAvod(true) sets the gate to offer "Create a free account", which the test taps
        // later.
        preferences.forceIsAvod(true)
        issueAppToken()
        val home = launchTv()
        assertTrue(waitUntil { home.shownTexts().contains("Sign in") })
        home.tap("Sign in")
        assertTrue(waitUntil { home.shownTexts().contains("Forgot your password?") })
        home.typeInto(R.id.email_field, "ada at example")
        home.findViewById<View>(R.id.submit_button).performClick()
        // Validation shows its message with no wait, so the check follows the click at once.
        assertTrue(home.shownTexts().contains("Enter a valid E-mail"))

        home.onBackPressed()
        home.tap("Create a free account")
        assertTrue(waitUntil { home.shownTexts().contains("Create your account") })
        home.typeInto(R.id.email_field, "cy@example.com")
        home.typeInto(R.id.password_field, "abc")
        home.findViewById<View>(R.id.submit_button).performClick()
        // A three-letter password is refused with the minimum length message before any account is
        // made.
        assertTrue(home.shownTexts().contains("The password needs at least 6 characters."))
        home.typeInto(R.id.password_field, "abcdef")
        home.findViewById<View>(R.id.submit_button).performClick()
        // A valid form must create the account on the test server.
        assertTrue(waitUntil { server.store.account("cy@example.com") != null })
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun `on a phone the launcher still opens the phone home, and on a tablet the tablet home`() {
        // The method's Config overrides the class's TV qualifiers, and the leanback feature is
        // turned off so the phone home is chosen.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, false)
        signInAs()
        assertTrue(launchApp() is HomeActivity)
        // The qualifiers switch to a large landscape screen before the second launch, which must
        // pick the tablet home.
        RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-land-xhdpi")
        assertTrue(launchApp() is HomeTabletActivity)
    }
}
