package host

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.test.platform.app.InstrumentationRegistry
import apiserver.ApiServer
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.util.ReflectionHelpers
import playstore.BillingService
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
 *     tap <id name or shown text>     longtap <id name or shown text>     type <id name> <text>
 *     back                            idle [ms]                           png <file>     texts
 *     search <id name> <text>  (types into a search field and submits, as its keyboard's search key does)
 *     key <KEYCODE name> [times]      (key down and up, to the showing dialog, else the activity: D-pad, media keys;
 *                                      an arrow that no view takes moves the focus, as the window's view root does)
 *     scroll <id name or shown text> [up]  (a finger's swipe over the scrolling view holding it: one screen down, or up)
 *     home                            (the Home button: the app's task goes to the background)
 *     launcher                        (a tap on the app's icon: its running task comes back, else the app starts)
 *     open <uri>                      (a tapped link: the launcher gets a VIEW intent for it)
 *     push key=value ...              (a push message, handed to the app's messaging service)
 *
 * An id name is the view on top: of the shown views with that id, the last one drawn. A tap on a list's entry
 * picks it as a finger would; a tap on a shown notification's title sends its intent.
 * Back reaches a showing dialog first. An intent to another app is printed (what the device hands on), and the
 * app's services are bound as Android binds them. After each step it prints the screen's activity and shown texts. -Ddevice=phone (default), tablet or tv
 * picks the screen; -Dserver=<url> points the app's base-URL setting at a running API server, else one
 * is started here; with that one, -Dcustomer=<e-mail> starts signed in as its customer, keeping the e-mail
 * and a token that the server issues, as a sign-in does (the client secret that a password sign-in needs can't be had in this build). It does
 * the host's part, the screen and the fingers, and no more.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {

    private val stack = ArrayList<ActivityController<out Activity>>()
    /** The intent and request code each activity of the stack was started with (-1: not for a result). */
    private val requests = ArrayList<Pair<Intent, Int>>()
    private val top get() = stack.last().get()
    private val app get() = RuntimeEnvironment.getApplication() as VHXApplication
    /** The app's task was left with the Home button: its top activity is stopped, or paused in picture-in-picture. */
    private var away = false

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

        // A TV is a device with the leanback feature (util/Device.kt)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, System.getProperty("device") == "tv")
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        // and no touch screen: its screen is never in touch mode, so the D-pad's focus lands on any focusable view
        InstrumentationRegistry.getInstrumentation().setInTouchMode(System.getProperty("device") != "tv")
        // It is on Wi-Fi (downloads wait for Wi-Fi by default)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // The device's other apps: one that takes shared text, as a phone's messages app does
        val messages = ComponentName("com.example.messages", "com.example.messages.Send")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = messages.packageName
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        })
        shadowOf(app.packageManager).addActivityIfNotPresent(messages).nonLocalizedLabel = "Messages"
        shadowOf(app.packageManager).addIntentFilterForActivity(messages, IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain") })
        // Android binds the app's own services: each one's binder is what its onBind returns
        for (info in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services.orEmpty()) {
            val type = Class.forName(info.name).asSubclass(Service::class.java)
            Robolectric.buildService(type).create().get().onBind(Intent(app, type))
                ?.let { shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, type), ComponentName(app, type), it) }
        }
        // The device's Play Store billing service (stubs/billing), found and bound as the system binds it
        BillingService.install(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        start(launch)
        show("start")

        val steps = System.getProperty("steps")?.let { File(it).readLines() } ?: generateSequence(::readLine).toList()
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val (command, argument) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (command) {
                "tap" -> view(argument)?.let(::tap) ?: notification(argument)?.let { start(shadowOf(it.contentIntent).savedIntent) } ?: find(argument)
                "longtap" -> generateSequence(find(argument)) { it.parent as? View }.first { it.isLongClickable }.performLongClick()
                "type" -> argument.split(' ', limit = 2).let { views(find(it[0])).filterIsInstance<EditText>().first().setText(it.getOrElse(1) { "" }) }
                "search" -> argument.split(' ', limit = 2).let { (find(it[0]) as SearchView).setQuery(it.getOrElse(1) { "" }, true) }
                "back" -> if (stack.isNotEmpty()) dialog()?.onBackPressed() ?: top.onBackPressed()
                "key" -> argument.split(' ').let { words ->
                    val code = KeyEvent.keyCodeFromString(words[0])
                    repeat(words.getOrNull(1)?.toInt() ?: 1) {
                        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                            val handled = dialog()?.dispatchKeyEvent(KeyEvent(action, code)) ?: top.dispatchKeyEvent(KeyEvent(action, code))
                            if (!handled && action == KeyEvent.ACTION_DOWN) ARROWS[code]?.let(::moveFocus)
                            idle(100)
                        }
                    }
                }
                "scroll" -> scroll(argument.removeSuffix(" up"), argument.endsWith(" up"))
                "home" -> leave()
                "launcher" -> if (stack.isEmpty()) start(launch) else front()
                "open" -> start(Intent(Intent.ACTION_VIEW, Uri.parse(argument)).addCategory(Intent.CATEGORY_BROWSABLE))
                "push" -> push(Regex("""(\S+?)=(.*?)(?=\s+\S+=|$)""").findAll(argument).associate { it.groupValues[1] to it.groupValues[2] })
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

    /**
     * Starts an activity as the system would, and follows what it starts and finishes: an intent that no
     * activity here takes (the app's, or a stand-in's of the device) goes to another app (printed), and one to a running singleTask activity
     * goes to its onNewIntent.
     */
    private fun start(intent: Intent, requestCode: Int = -1) {
        front()
        val component = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.let { ComponentName(it.packageName, it.name) }
        if (component == null || runCatching { Class.forName(component.className) }.isFailure) return println("[to another app] ${describe(intent)}").also { if (stack.isNotEmpty()) follow() }
        val running = stack.indexOfLast { !it.get().isFinishing && it.get().javaClass.name == component.className }
        if (running >= 0 && app.packageManager.getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            if (running == stack.size - 1) stack.last().pause().newIntent(intent).resume()
            else {
                while (stack.size > running + 1) close()
                stack.last().restart().newIntent(intent).resume()
            }
        } else {
            stack.lastOrNull()?.pause()?.stop()
            requests.add(intent to requestCode)
            // as on Android, an activity that finishes in onCreate is neither started nor resumed
            stack.add(Robolectric.buildActivity(Class.forName(component.className).asSubclass(Activity::class.java), Intent(intent).setComponent(component))
                .create().apply { if (!get().isFinishing) start().postCreate(null).resume().visible() })
        }
        follow()
    }

    private fun follow() {
        shadowOf(top).nextStartedActivityForResult?.let { shadowOf(top).nextStartedActivity; return start(it.intent, it.requestCode) }
        if (top.isFinishing) {
            val finished = shadowOf(top)
            val (request, requestCode) = requests.last()
            close()
            if (stack.isEmpty()) return
            stack.last().restart()
            // the result goes back to the activity that asked for it, as the system hands it on
            // (or through an intent sender, as the billing library's proxy asks)
            if (requestCode >= 0) shadowOf(top).receiveResult(request, finished.resultCode, finished.resultIntent)
            else shadowOf(top).lastIntentSenderRequest?.let { shadowOf(top).callOnActivityResult(it.requestCode, finished.resultCode, finished.resultIntent) }
            stack.last().resume()
            follow()
        }
        // as on Android, an activity that finished under the one on top is destroyed
        for (i in stack.size - 2 downTo 0) if (stack[i].get().isFinishing) {
            requests.removeAt(i)
            stack.removeAt(i).destroy()
        }
    }

    private fun close() {
        requests.removeAt(requests.size - 1)
        stack.removeAt(stack.size - 1).pause().stop().destroy()
    }

    /**
     * A tap as a finger gives it: on a list's entry it picks the entry, else the click goes to the view under
     * the finger that takes clicks (a shown one inside the named view, else the one it lies in).
     */
    private fun tap(view: View) {
        for (child in generateSequence(view) { it.parent as? View }) {
            val list = child.parent as? AdapterView<*> ?: continue
            return list.getPositionForView(child).let { list.performItemClick(child, it, list.getItemIdAtPosition(it)) }.let { }
        }
        (views(view).firstOrNull { it.isClickable && it.isShown } ?: generateSequence(view) { it.parent as? View }.first { it.isClickable }).performClick()
    }

    /** What the window's view root does with an arrow key that no view took: the focus moves to the next focusable view that way. */
    private fun moveFocus(direction: Int) {
        val root = screen() as ViewGroup
        val focused = root.findFocus() ?: return root.restoreDefaultFocus().let { }
        val next = focused.focusSearch(direction)
        if (next != null && next != focused) {
            val rect = Rect().also { focused.getFocusedRect(it) }
            root.offsetDescendantRectToMyCoords(focused, rect)
            root.offsetRectIntoDescendantCoords(next, rect)
            if (next.requestFocus(direction, rect)) return
        }
        root.dispatchUnhandledMove(focused, direction)
    }

    /** A finger's swipe over the scrolling view that holds the named view (or is it): one screen down, or up. */
    private fun scroll(name: String, up: Boolean) {
        val list = generateSequence(find(name)) { it.parent as? View }.firstOrNull { it.canScrollVertically(1) || it.canScrollVertically(-1) }
            ?: return println("nothing to scroll at '$name'")
        val distance = if (up) -list.height else list.height
        if (list is AbsListView) list.scrollListBy(distance) else list.scrollBy(0, distance)
    }

    /** The Home button: the top activity gets the user-leave hint, then pauses and, unless it entered picture-in-picture, stops. */
    private fun leave() {
        if (stack.isEmpty() || away) return
        stack.last().userLeaving().pause()
        if (top.isInPictureInPictureMode) top.onPictureInPictureModeChanged(true, top.resources.configuration) else stack.last().stop()
        away = true
    }

    /** The app's task comes to the front again: a picture-in-picture window is expanded, a stopped activity restarts. */
    private fun front() {
        if (!away) return
        away = false
        if (stack.isEmpty()) return
        if (top.isInPictureInPictureMode) {
            ReflectionHelpers.setField(shadowOf(top), "isInPictureInPictureMode", false)
            top.onPictureInPictureModeChanged(false, top.resources.configuration)
        } else stack.last().restart()
        stack.last().resume()
    }

    /** Hands a push message to the app's messaging service, as the push service delivers it. */
    private fun push(data: Map<String, String>) {
        val info = app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)!!.serviceInfo
        val service = Robolectric.buildService(Class.forName(info.name).asSubclass(FirebaseMessagingService::class.java)).create().get()
        service.onMessageReceived(RemoteMessage.Builder("${app.packageName}@push").setData(data).build())
    }

    private fun notification(title: String) = (shadowOf(app.getSystemService(NotificationManager::class.java)) as ShadowNotificationManager)
        .allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().equals(title, true) }

    /** What an intent to another app carries: its action, data and texts. */
    private fun describe(intent: Intent): String = listOfNotNull(
        intent.action, intent.dataString,
        *intent.extras?.keySet().orEmpty().mapNotNull { key -> intent.extras!!.get(key)?.let { if (it is Intent) describe(it) else "$key=$it" } }.toTypedArray()
    ).joinToString(" ")

    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Runs the main looper for the given time while the app's background work answers. */
    private fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // A display's frame: each window's views are traversed, as after an invalidate on a device
            // (Robolectric draws no view, so an invalidate alone never brings a traversal).
            ReflectionHelpers.getField<List<Any>>(WindowManagerGlobal.getInstance(), "mRoots").toList()
                .forEach { ReflectionHelpers.callInstanceMethod<Any>(it, "scheduleTraversals") }
            Thread.sleep(25)
            if (stack.isNotEmpty()) follow()
        }
    }

    private fun screen(): View = dialog()?.window?.decorView ?: top.window.decorView

    private fun find(name: String): View = view(name) ?: error("no view '$name' on ${top.javaClass.simpleName}")

    private fun view(name: String): View? {
        val id = top.resources.getIdentifier(name, "id", top.packageName)
        return (if (id != 0) views(screen()).lastOrNull { it.id == id && it.isShown } ?: screen().findViewById<View>(id) else null)
            ?: views(screen()).firstOrNull { it is TextView && it.isShown && it.text.toString().equals(name, true) }
    }

    private fun views(view: View): Sequence<View> = sequenceOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())

    private fun show(step: String) {
        if (stack.isEmpty()) return println("[$step] the app has closed")
        val texts = views(screen()).filter { it is TextView && it.isShown && it.text.isNotBlank() }.map { (it as TextView).text }
        // where the focus is, as a TV's highlight shows it
        val focus = screen().findFocus()?.let { views(it).firstOrNull { it is TextView && it.isShown && it.text.isNotBlank() } as? TextView }
        val state = if (!away) "" else if (top.isInPictureInPictureMode) " (in picture-in-picture)" else " (in the background, under the device's home screen)"
        println("[$step] ${top.javaClass.simpleName}$state: ${texts.joinToString(" | ")}" + (focus?.let { " (focus: ${it.text})" } ?: ""))
    }

    private companion object {
        val ARROWS = mapOf(KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)
        val DEVICES = mapOf(
            "phone" to "w411dp-h891dp-port-xxhdpi",
            "tablet" to "sw800dp-w1280dp-h800dp-land-xhdpi",
            "tv" to "w960dp-h540dp-land-television-xhdpi"
        )
    }
}
