package tv.vhx

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import apiserver.ApiServer
import io.branch.referral.Branch
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import playstore.BillingService
import tv.vhx.api.RestClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.home.HomeActivity
import tv.vhx.permission.PermissionManager
import tv.vhx.video.playback.VHXPlayerService
import java.io.File
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection

/**
 * The app as the manifest starts it (VHXApplication), pointed through its base-URL setting at the API
 * server in stubs/, which runs in-process for the whole test run, and the link SDK at that server's link
 * service (over https, whose certificate this device trusts).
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
        // The link SDK keeps its session in statics, which outlive a test's application as they would not
        // a process: one left by an earlier test is ended, and started again as the app's start does.
        Branch.getInstance()?.takeIf { it.applicationContext !== app }?.let {
            Branch::class.java.getDeclaredMethod("shutDown").apply { isAccessible = true }.invoke(null)
            Branch.getAutoInstance(app, app.getString(R.string.branch_key))
        }
        Branch.setAPIUrl(linkService)
    }

    /**
     * The app's background work that an earlier test left running (a failed page is retried for 20 s) ends
     * with that test, as it would with the app's process: each test has background threads of its own.
     */
    @Before
    fun newBackgroundThreads() {
        backgroundThreads?.shutdownNow()
        val scheduler = Schedulers.from(Executors.newCachedThreadPool().also { backgroundThreads = it })
        RxJavaPlugins.setIoSchedulerHandler { scheduler }
    }

    /** The device's Play Store billing service (stubs/billing), bound as the system binds it; new for each test. */
    protected lateinit var playStore: BillingService

    @Before
    fun installPlayStore() {
        playStore = BillingService.install(RuntimeEnvironment.getApplication())
    }

    /** Tests begin behind the sign-in: the server issues the customer a token, kept as the app keeps its own. */
    protected fun signIn(email: String = "ada@example.com") {
        val token = server.store.issue(server.store.account(email))
        preferences.privateOAuthToken = OAuthToken(token.access, "bearer", 7200, token.refresh, null)
    }

    /** The client-credential token the app can't get here (README): the server issues it as to the app. */
    protected fun issueAppToken() {
        preferences.publicOAuthToken = OAuthToken(server.store.issue(null).access, "bearer", 7200, null, null)
    }

    /** Signs in (as the gate leaves a user: with the customer's subscription known) and starts the phone app. */
    protected fun launchSignedIn(email: String = "ada@example.com"): HomeActivity {
        signIn(email)
        issueAppToken()
        preferences.userEmail = email
        preferences.userId = server.store.account(email)!!.data.id.toString()
        val home = launchApp() as HomeActivity
        PermissionManager.updatePermissionStatus(home)
        assertTrue(waitUntil { preferences.customer != null })
        return home
    }

    /**
     * Starts the app as the launcher does: its launcher activity, then the screen that one opens; with a
     * [link], as a tapped link does (a VIEW intent, to the activity whose filter takes it). As on Android, an
     * activity that finishes in onCreate is neither started nor resumed.
     */
    protected fun launchApp(link: String? = null): Activity {
        val app = RuntimeEnvironment.getApplication()
        val launch = link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)).setPackage(app.packageName) }
            ?.let { it.setClassName(app, app.packageManager.resolveActivity(it, 0)!!.activityInfo.name) }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).create()
            .apply { if (!get().isFinishing) start().postCreate(null).resume().visible() }.get()
        val home = shadowOf(launcher).nextStartedActivity ?: return launcher
        return Robolectric.buildActivity(Class.forName(home.component!!.className).asSubclass(Activity::class.java), home).setup().get()
    }

    /** Runs the main looper until [check] holds or the time is up, while the app's background work answers. */
    protected fun waitUntil(seconds: Int = 20, check: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            frame()
            if (check()) return true
            Thread.sleep(25)
        }
        return check()
    }

    /**
     * A display's frame: each window's views are traversed, as after an invalidate on a device.
     * Robolectric draws no view, so an invalidate alone never brings a traversal (its pre-draw listeners wait).
     */
    private fun frame() = ReflectionHelpers.getField<List<Any>>(WindowManagerGlobal.getInstance(), "mRoots").toList()
        .forEach { ReflectionHelpers.callInstanceMethod<Any>(it, "scheduleTraversals") }

    /** The texts that an activity's screen shows. */
    protected fun Activity.shownTexts(): List<String> = views(window.decorView)
        .filter { it is TextView && it.isShown && it.text.isNotBlank() }.map { (it as TextView).text.toString() }.toList()

    /** Taps the shown text as a finger would: the click goes to the view under it that takes clicks. */
    protected fun Activity.tap(text: String) = tap(views(window.decorView).first { it is TextView && it.isShown && it.text.toString() == text })

    /** Taps [view] as a finger would: the click goes to it, or to the nearest view around it that takes clicks. */
    protected fun tap(view: View) = generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()

    /** A view and all the views inside it. */
    protected fun views(view: View): Sequence<View> = sequenceOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())

    companion object {
        private var backgroundThreads: ExecutorService? = null
        val server = ApiServer(0, File("stubs/server"))
        val url by lazy { "http://127.0.0.1:${server.start()}" }
        val linkService by lazy {
            HttpsURLConnection.setDefaultSSLSocketFactory(server.tls.socketFactory)
            "https://127.0.0.1:${server.startTls()}/link-service/"
        }
    }
}
