/*
 * Starts the phone app the ways a user can: from the launcher, from a push in the tray, from a
 * link, with the subscription not yet known, and with the server down. Most tests sign in and
 * launch through AppTest, then wait for texts or for the video page's title view. The no-network
 * test runs a server of its own on a free port, so it can stop and start it without touching the
 * server shared by the whole run.
 */
package tv.vhx.home

import android.content.Intent
import android.view.View
import android.widget.TextView
import apiserver.ApiServer
import org.junit.Assert.assertEquals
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
import tv.vhx.api.RestClient
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HomeTest : AppTest() {

    /** The app as the launcher starts it on a phone. */
    private fun launch(): HomeActivity = launchApp() as HomeActivity

    @Test
    fun `a signed-in user starts on Browse with the server's rows and their items, and a tap opens an item`() {
        signIn()
        val home = launch()
        assertTrue(waitUntil { home.shownTexts().containsAll(listOf("Continue Watching", "Finding the Key", "Vocal Warm-ups", "Sing Along Stories")) })

        home.tap("Vocal Warm-ups")
        assertTrue(waitUntil { home.findViewById<android.widget.TextView>(R.id.video_detail_title)?.text == "Vocal Warm-ups" })
    }

    /** The Browse cells whose title is [title]. */
    private fun cells(view: View, title: String): Sequence<View> =
        views(view).filter { it.id == R.id.browse_cell_title && (it as TextView).text == title }.map { it.parent as View }

    @Test
    fun `the subscription is looked up on start and the locks lift, and a passed gate leaves the tapped page open`() {
        signIn()
        // What a sign-in keeps (README), but not yet the customer's subscription.
        issueAppToken()
        preferences.userEmail = "ada@example.com"
        val home = launch()
        // The locks of the Browse cells that show the video, which needs a subscription.
        val locks = { cells(home.window.decorView, "Vocal Warm-ups").map { it.findViewById<View>(R.id.lock_overlay).visibility == View.VISIBLE }.toList() }
        // isNotEmpty is needed because none is true on an empty list, which would pass before any
        // cell is shown.
        assertTrue(waitUntil { preferences.customer != null && locks().isNotEmpty() && locks().none { it } })

        home.tap("Vocal Warm-ups")
        assertTrue(waitUntil { home.findViewById<android.widget.TextView>(R.id.video_detail_title)?.text == "Vocal Warm-ups" })
        // The gate is started for a result, and the test answers it with RESULT_OK as a passed
        // gate would. idle then runs the handling, after which the same page must still be open.
        home.launchSubscriptionGate()
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, null)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Vocal Warm-ups", home.findViewById<android.widget.TextView>(R.id.video_detail_title)?.text)
    }

    @Test
    fun `a push opened from the tray shows the video it names`() {
        signIn()
        val app = RuntimeEnvironment.getApplication()
        // The launch intent with a video extra, standing for the tap on a push; LauncherActivity
        // is built directly and HomeActivity from the intent it started.
        val push = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("video", "101")
        val launcher = Robolectric.buildActivity(tv.vhx.LauncherActivity::class.java, push).setup().get()
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        assertTrue(waitUntil { home.findViewById<android.widget.TextView>(R.id.video_detail_title)?.text == "First Rehearsal" })
    }

    @Test
    fun `a link naming a video opens its page as the app starts`() {
        signIn()
        // launchApp sends this as a VIEW intent to whichever activity's filter takes the link.
        val home = launchApp("karaokecloud://open?video=101") as HomeActivity
        assertTrue(waitUntil { home.findViewById<android.widget.TextView>(R.id.video_detail_title)?.text == "First Rehearsal" })
    }

    @Test
    fun `a link naming a collection opens the collection as the app starts`() {
        signIn()
        val home = launchApp("karaokecloud://open?collection=20") as HomeActivity
        assertTrue(waitUntil { home.shownTexts().containsAll(listOf("Season 1", "First Rehearsal", "Finding the Key")) })
    }

    @Test
    fun `with the server down the no-network overlay shows, and retry loads the rows once it is back`() {
        // Port 0 makes the system pick a free port, which is released at once for this test's own
        // server to use.
        val port = ServerSocket(0).use { it.localPort }
        val server = ApiServer(port, File("stubs/server"))
        preferences.setBaseUrl("http://127.0.0.1:$port")
        // As in AppTest's setup, the base URL is set and RestClient reset, so the app calls this
        // server.
        RestClient.reset()
        server.start()
        val token = server.store.issue(server.store.account("ada@example.com"))
        preferences.privateOAuthToken = tv.vhx.api.models.authentication.OAuthToken(token.access, "bearer", 7200, token.refresh, null)
        // The server is started only to issue the token, then stopped, so the launch finds nothing
        // listening.
        server.stop()

        val home = launch()
        assertTrue(waitUntil { home.findViewById<android.view.View>(R.id.refresh_button)?.isShown == true })

        server.start()
        home.findViewById<android.view.View>(R.id.refresh_button).performClick()
        assertTrue(waitUntil { home.shownTexts().contains("Continue Watching") })
        // Stopped again so this server does not outlive the test.
        server.stop()
    }
}
