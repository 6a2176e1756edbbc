/*
 * Runs one-time process startup and exposes process-wide helpers through its companion object.
 * onCreate stores the instance, then init enables vector resources, creates the database, starts
 * analytics, sets up the player client from any stored OAuth token, checks the store version,
 * refreshes preferences, sends the push token, starts the download manager and installs a global
 * RxJava error handler. Companion members that read context, preferences or res depend on
 * instance, so using them before onCreate throws UninitializedPropertyAccessException. Sign-out
 * clears API, cache, preference and local storage state, and restart then relaunches the app from
 * an activity.
 */
package tv.vhx

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.multidex.MultiDexApplication

import com.vimeo.player.vhx.VHXClient

import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

import java.io.IOException
import java.net.SocketException
import java.util.Locale

import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.VimeoOttDatabase
import tv.vhx.api.client.remote.interceptors.VimeoOttHeadersInterceptor
import tv.vhx.firebase.VHXFirebaseMessagingService
import tv.vhx.support.ZendeskActivity
import tv.vhx.support.ZendeskTabletActivity
import tv.vhx.util.Device
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.manager.productApiClient
import tv.vhx.util.versioning.AppVersionChecker

class VHXApplication : MultiDexApplication() {

    companion object {

        /**
         * Guards init so its setup steps run at most once, even if onCreate is entered again.
         */
        private var initialized = false

        /**
         * True when the build type name contains "universal", for example a type named
         * "releaseUniversal".
         */
        val isUniversal: Boolean = BuildConfig.BUILD_TYPE.contains("universal")

        lateinit var database: VimeoOttDatabase

        private lateinit var instance: VHXApplication // Keep around as it's used to obtain application context

        val context: Context
            get() = instance.applicationContext

        /**
         * Resolved through Preferences.with(context) on every read; nothing is cached in this
         * class.
         */
        val preferences: Preferences
            get() = Preferences.with(context)

        // Kotlin callers also read it as a function (settings); a property can't be called so.
        @JvmName("preferencesOf") fun getPreferences(): Preferences = preferences

        val isUsingQaServer: Boolean
            get() {
                val baseUrl = preferences.baseUrl
                return baseUrl.matches("https://api.vhxqa[0-9]+\\.com".toRegex())
            }

        fun getColor(resId: Int): Int {
            return ContextCompat.getColor(context, resId)
        }

        fun getInt(resId: Int): Int {
            return res.getInteger(resId)
        }

        fun getBoolean(resId: Int): Boolean {
            return res.getBoolean(resId)
        }

        fun getString(resId: Int): String {
            return res.getString(resId)
        }

        /**
         * The quantity comes first here but second in Resources.getQuantityString, and it only
         * picks the plural form without filling in any format arguments.
         */
        fun getQuantityString(quantity: Int, pluralsResId: Int): String {
            return res.getQuantityString(pluralsResId, quantity)
        }

        fun getQuantityString(formatResId: Int, quantity: Int, pluralsResId: Int): String {
            // The format resource gets two arguments, the number and the plural word, so a format
            // "%1$d %2$s" with quantity 3 yields the number followed by the "other" plural text.
            return res.getString(formatResId, quantity, res.getQuantityString(pluralsResId, quantity))
        }

        fun getQuantityString(format: String, quantity: Int, pluralsResId: Int): String {
            // Locale.US keeps digits and separators in one form whatever the device locale is.
            return String.format(Locale.US, format, quantity, res.getQuantityString(pluralsResId, quantity))
        }

        fun signOut() {

            // Read before clearAll wipes it, so it can be written back as previousEmail
            // afterwards.
            val userEmail = preferences.userEmail

            RestClient.reset()
            productApiClient.myListManager.clearCache()
            preferences.clearAll()
            VimeoOTTApiClient.clearLocalStorage(false)
            // Set after clearAll and clearLocalStorage, so neither step can leave a customer
            // behind.
            preferences.customer = null
            preferences.previousEmail = userEmail

            // Sent again after sign-out so the backend gets the push registration token for the
            // signed-out state.
            VHXFirebaseMessagingService.sendRegistrationTokenToBackend()

            AnalyticsClient.reset()
        }

        /**
         * The launch intent gets FLAG_ACTIVITY_CLEAR_TOP and a "fromSignOut" extra set to true, so
         * the launcher activity can tell that it was reopened after sign-out.
         */
        fun restart(fromActivity: Activity) {
            var intent: Intent? = fromActivity.packageManager
                    .getLaunchIntentForPackage(fromActivity.packageName)
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("fromSignOut", true)
            }

            // kill it!
            fromActivity.finish()

            // finally restart
            fromActivity.startActivity(intent)
        }

        /**
         * Posted to the main-looper handler, so it can be called from any thread.
         */
        fun showToast(message: String) {
            uiHandlerInstance.post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
        }

        fun showToast(messageRes: Int) {
            uiHandlerInstance.post { Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show() }
        }

        val uiHandler: Handler
            get() = uiHandlerInstance

        /**
         * Opens the phone support screen when Device reports a phone and the tablet screen
         * otherwise; any exception from the launch is swallowed, so a failed start leaves the user
         * where they were.
         */
        fun openZendeskActivityOrEmail(context: Context) {
            try {
                context.startActivity(
                        if (Device.getType() == Device.Type.PHONE) {
                            Intent(context, ZendeskActivity::class.java)
                        } else {
                            Intent(context, ZendeskTabletActivity::class.java)
                        }
                )
            } catch (e: java.lang.Exception) {}
        }

        fun openAppPageOnGooglePlay() {
            val uri = Uri.parse("market://details?id=" + context.packageName)
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            }
            // NEW_TASK is required because startActivity is called on the application context and
            // not on an activity.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                    Intent.FLAG_ACTIVITY_NEW_TASK)

            // If no app handles the market scheme, the same listing opens as a web URL instead.
            try {
                context.startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                // started from the application context, so it needs a new task
                context.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + context.packageName))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        val versionName: String
            get() {
                // Drops everything from the first dash onward, so "5.2.1-beta" becomes "5.2.1"; a
                // dash at index 0 leaves the name as it is.
                var versionName = BuildConfig.VERSION_NAME
                val indexOfDash = versionName.indexOf("-")
                if (indexOfDash > 0) {
                    versionName = versionName.substring(0, indexOfDash)
                }
                return versionName
            }

        private val uiHandlerInstance = Handler(Looper.getMainLooper())

        /**
         * Worked out once on first access: true if the installer package name starts with
         * "com.amazon" or the device is a Fire TV.
         */
        val wasInstalledFromAmazon: Boolean by lazy {
            val packageManager = context.packageManager
            val installerPackageName = packageManager.getInstallerPackageName(context.packageName)
            installerPackageName != null && installerPackageName.startsWith("com.amazon") || Device.isFireTv()
        }

        /**
         * Shown only in debug builds and posted to the main thread like showToast.
         */
        fun debugToast(message: String, duration: Int = Toast.LENGTH_SHORT) {
            if (BuildConfig.DEBUG) {
                uiHandlerInstance.post { Toast.makeText(context, message, duration).show() }
            }
        }

        /**
         * The Resources object is fetched on first use and then reused, so it needs instance to be
         * set first.
         */
        private val resLazy = lazy { context.resources }

        val res: Resources
            get() = resLazy.value

        /**
         * Keeps the full version name, dash suffix included, for example "v5.2.1-beta (123)",
         * unlike versionName.
         */
        val version: String
            get() = "v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
    }

    override fun onCreate() {
        super.onCreate()
        // Must come before init because the setup steps read preferences and context through the
        // companion.
        instance = this
        init()
    }

    private fun init() {
        if (!initialized) {
            initialized = true


            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

            database = VimeoOttDatabase.create()

            AnalyticsClient.initLibraries()


            // Initialize the player client with the stored token, if there is one
            preferences.priorityOAuthToken?.let {

                // Runs only when a stored token exists; the refresher calls
                // RestClient.refreshToken with that stored token and gives the player only the new
                // access token.
                VHXClient.initWithAccessToken(
                        it.accessToken,
                        preferences.baseUrl,
                        object : VHXClient.TokenRefresher {
                            override fun refreshToken(): String {
                                val refreshedToken = RestClient.refreshToken(applicationContext, it)
                                return refreshedToken.accessToken
                            }
                        },
                        VimeoOttHeadersInterceptor.xOttHeaderValue)

                VHXClient.getInstance().userAgent = VimeoOttHeadersInterceptor.vimeoOttUserAgent
                // The user agent and user id are set on the shared client after the init call.
                VHXClient.getInstance().vhxUserId = preferences.userId
            }

            AppVersionChecker.checkStoreAppVersion()

            preferences.updatePreferenceValues()

            VHXFirebaseMessagingService.sendRegistrationTokenToBackend()

            DLManager.onCreate()


            // Installed last, so errors RxJava cannot deliver during the earlier startup steps are
            // not handled here.
            setupReactiveExtensions()
        }
    }

    override fun onTerminate() {
        super.onTerminate()

        DLManager.onTerminate()
    }

    private fun setupReactiveExtensions() {
        // Receives errors that RxJava cannot deliver to a subscriber; each one is logged before
        // any filtering.
        RxJavaPlugins.setErrorHandler { throwable ->
            // Log all exceptions
            AnalyticsClient.logException(throwable)

            var e = throwable

            // first, unwrap it
            if (e is UndeliverableException) {
                // Keeps the wrapper when it has no cause, so e is never null.
                e = e.cause ?: e
            }

            // next, do not print IO/Socket exceptions
            if (e is IOException || e is SocketException || e is InterruptedException) {
                // fine, irrelevant network problem or API that throws on cancellation
                return@setErrorHandler
            }

            // last, log and print duplicate
            AnalyticsClient.logException(e)
            e.printStackTrace()
        }
    }
}
