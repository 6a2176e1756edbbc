package tv.vhx.home

import android.content.Intent
import apiserver.ApiServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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

    @Test
    fun `a link naming a video opens its page as the app starts`() {
        signIn()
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
        val port = ServerSocket(0).use { it.localPort }
        val server = ApiServer(port, File("stubs/server"))
        preferences.setBaseUrl("http://127.0.0.1:$port")
        RestClient.reset()
        server.start()
        val token = server.store.issue(server.store.account("ada@example.com"))
        preferences.privateOAuthToken = tv.vhx.api.models.authentication.OAuthToken(token.access, "bearer", 7200, token.refresh, null)
        server.stop()

        val home = launch()
        assertTrue(waitUntil { home.findViewById<android.view.View>(R.id.refresh_button)?.isShown == true })

        server.start()
        home.findViewById<android.view.View>(R.id.refresh_button).performClick()
        assertTrue(waitUntil { home.shownTexts().contains("Continue Watching") })
        server.stop()
    }
}
