package tv.vhx

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import apiserver.ApiServer
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.vhx.api.RestClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.video.playback.VHXPlayerService
import java.io.File
import java.time.Duration

/**
 * The app as the manifest starts it (VHXApplication), pointed through its base-URL setting at the API
 * server in stubs/, which runs in-process for the whole test run.
 */
abstract class AppTest {

    protected val preferences: Preferences get() = VHXApplication.preferences

    @Before
    fun pointAtServer() {
        val app = RuntimeEnvironment.getApplication()
        // The binding Android makes of the app's player service: Robolectric hands bindService no binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VHXPlayerService::class.java),
            Robolectric.buildService(VHXPlayerService::class.java).create().get().onBind(Intent()))
        preferences.setBaseUrl(url)
        RestClient.reset()
    }

    /** Tests begin behind the sign-in: the server issues the customer a token, kept as the app keeps its own. */
    protected fun signIn(email: String = "ada@example.com") {
        val token = server.store.issue(server.store.account(email))
        preferences.privateOAuthToken = OAuthToken(token.access, "bearer", 7200, token.refresh, null)
    }

    /** Starts the app as the launcher does: its launcher activity, then the screen that one opens. */
    protected fun launchApp(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
        val home = shadowOf(launcher).nextStartedActivity ?: return launcher
        return Robolectric.buildActivity(Class.forName(home.component!!.className).asSubclass(Activity::class.java), home).setup().get()
    }

    /** Runs the main looper until [check] holds or the time is up, while the app's background work answers. */
    protected fun waitUntil(seconds: Int = 20, check: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (check()) return true
            Thread.sleep(25)
        }
        return check()
    }

    /** The texts that an activity's screen shows. */
    protected fun Activity.shownTexts(): List<String> = views(window.decorView)
        .filter { it is TextView && it.isShown && it.text.isNotBlank() }.map { (it as TextView).text.toString() }.toList()

    /** Taps the shown text as a finger would: the click goes to the view under it that takes clicks. */
    protected fun Activity.tap(text: String) = views(window.decorView).first { it is TextView && it.isShown && it.text.toString() == text }
        .let { view -> generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick() }

    private fun views(view: View): Sequence<View> = sequenceOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())

    companion object {
        val server = ApiServer(0, File("stubs/server"))
        val url by lazy { "http://127.0.0.1:${server.start()}" }
    }
}
