package tv.vhx

import android.os.Looper
import apiserver.ApiServer
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.vhx.api.RestClient
import tv.vhx.api.models.authentication.OAuthToken
import java.io.File

/**
 * The app as the manifest starts it (VHXApplication), pointed through its base-URL setting at the API
 * server in stubs/, which runs in-process for the whole test run.
 */
abstract class AppTest {

    protected val preferences: Preferences get() = VHXApplication.preferences

    @Before
    fun pointAtServer() {
        RuntimeEnvironment.getApplication()
        preferences.setBaseUrl(url)
        RestClient.reset()
    }

    /** Tests begin behind the sign-in: the server issues the customer a token, kept as the app keeps its own. */
    protected fun signIn(email: String = "ada@example.com") {
        val token = server.store.issue(server.store.account(email))
        preferences.privateOAuthToken = OAuthToken(token.access, "bearer", 7200, token.refresh, null)
    }

    /** Runs the main looper until [check] holds or the time is up, while the app's background work answers. */
    protected fun waitUntil(seconds: Int = 20, check: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return true
            Thread.sleep(25)
        }
        return check()
    }

    companion object {
        val server = ApiServer(0, File("stubs/server"))
        val url by lazy { "http://127.0.0.1:${server.start()}" }
    }
}
