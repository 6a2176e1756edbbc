package host

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import apiserver.ApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import tv.vhx.Preferences
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.authentication.OAuthToken
import java.io.File
import java.time.Duration

/**
 * The start: Robolectric is the device. This runs the app as Android would (the manifest's application,
 * then its launcher activity) and plays the steps it reads, one a line, from the file -Dsteps=... or
 * else from standard input:
 *
 *     tap <id name or shown text>     type <id name> <text>     back
 *     idle [ms]                       png <file>                texts
 *     search <id name> <text>  (types into a search field and submits, as its keyboard's search key does)
 *
 * After each step it prints the screen's activity and shown texts. -Ddevice=phone (default), tablet or tv
 * picks the screen; -Dserver=<url> points the app's base-URL setting at a running API server, else one
 * is started here; with that one, -Dcustomer=<e-mail> starts signed in as its customer, keeping the e-mail
 * and a token that the server issues, as a sign-in does (the client secret that a password sign-in needs can't be had in this build). It does
 * the host's part, the screen and the fingers, and no more.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {

    private val stack = ArrayList<ActivityController<out Activity>>()
    private val top get() = stack.last().get()

    @Test
    fun run() {
        RuntimeEnvironment.setQualifiers(DEVICES.getValue(System.getProperty("device") ?: "phone"))
        val local = ApiServer(0, File("stubs/server"))
        val server = System.getProperty("server") ?: "http://127.0.0.1:${local.start()}"
        val preferences = Preferences.with(RuntimeEnvironment.getApplication())
        preferences.setBaseUrl(server)
        System.getProperty("customer")?.let { email ->
            val token = local.store.issue(local.store.account(email))
            preferences.userEmail = email
            preferences.privateOAuthToken = OAuthToken(token.access, "bearer", 7200, token.refresh, null)
            preferences.userId = local.store.account(email)!!.data.id.toString()
            // and the client-credential token, which the app can't get here without its client secret
            preferences.publicOAuthToken = OAuthToken(local.store.issue(null).access, "bearer", 7200, null, null)
        }
        RestClient.reset()
        // The link SDK reaches the link service's stand-in in the API server, over https: this device trusts its certificate
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(local.tls.socketFactory)
        io.branch.referral.Branch.setAPIUrl("https://127.0.0.1:${local.startTls()}/link-service/")

        val app = RuntimeEnvironment.getApplication() as VHXApplication
        // A TV is a device with the leanback feature (util/Device.kt)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, System.getProperty("device") == "tv")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        start(launch)
        show("start")

        val steps = System.getProperty("steps")?.let { File(it).readLines() } ?: generateSequence(::readLine).toList()
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val (command, argument) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (command) {
                "tap" -> find(argument).let { view -> generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick() }
                "type" -> argument.split(' ', limit = 2).let { (find(it[0]) as EditText).setText(it.getOrElse(1) { "" }) }
                "search" -> argument.split(' ', limit = 2).let { (find(it[0]) as SearchView).setQuery(it.getOrElse(1) { "" }, true) }
                "back" -> top.onBackPressed()
                "idle" -> idle(argument.toLongOrNull() ?: 2000)
                "png" -> screen().let { root ->
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    File(argument).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                "texts" -> Unit
                else -> println("unknown step: $line")
            }
            idle(300)
            show(line)
        }
    }

    /** Starts an activity as the system would, and follows what it starts and finishes. */
    private fun start(intent: Intent) {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        stack.lastOrNull()?.pause()?.stop()
        // as on Android, an activity that finishes in onCreate is neither started nor resumed
        stack.add(Robolectric.buildActivity(type, intent).create().apply { if (!get().isFinishing) start().postCreate(null).resume().visible() })
        follow()
    }

    private fun follow() {
        shadowOf(top).nextStartedActivity?.let { return start(it) }
        if (top.isFinishing) {
            stack.removeAt(stack.size - 1).pause().stop().destroy()
            if (stack.isEmpty()) return
            stack.last().restart().resume()
            follow()
        }
    }

    /** Runs the main looper for the given time while the app's background work answers. */
    private fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(25)
            if (stack.isNotEmpty()) follow()
        }
    }

    private fun screen(): View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        ?: top.window.decorView

    private fun find(name: String): View {
        val id = top.resources.getIdentifier(name, "id", top.packageName)
        return (if (id != 0) screen().findViewById<View>(id) else null)
            ?: views(screen()).firstOrNull { it is TextView && it.isShown && it.text.toString().equals(name, true) }
            ?: error("no view '$name' on ${top.javaClass.simpleName}")
    }

    private fun views(view: View): Sequence<View> = sequenceOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())

    private fun show(step: String) {
        if (stack.isEmpty()) return println("[$step] the app has closed")
        val texts = views(screen()).filter { it is TextView && it.isShown && it.text.isNotBlank() }.map { (it as TextView).text }
        println("[$step] ${top.javaClass.simpleName}: ${texts.joinToString(" | ")}")
    }

    private companion object {
        val DEVICES = mapOf(
            "phone" to "w411dp-h891dp-port-xxhdpi",
            "tablet" to "sw800dp-w1280dp-h800dp-land-xhdpi",
            "tv" to "w960dp-h540dp-land-television-xhdpi"
        )
    }
}
