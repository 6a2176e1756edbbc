/*
 * Extension helpers for activities: a lazy view binder built on findViewById, a subscription
 * handler chosen by install source, and theme setup that also adds status-bar flags to the
 * window's decor view.
 */
package tv.vhx.extension

import android.app.Activity
import android.view.View
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import tv.vhx.VHXApplication
import tv.vhx.inapp.AmazonSubscriptionHandler
import tv.vhx.inapp.GoogleSubscriptionHandler
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.util.ui.theme.ThemeManager

fun <T : View> Activity.lazyBind(@IdRes resourceId: Int) =
    LazyBinder<T>({ findViewById<View?>(it) }, resourceId)

fun FragmentActivity.createSubscriptionHandler(): SubscriptionHandler =
    if (VHXApplication.wasInstalledFromAmazon)
        AmazonSubscriptionHandler(this)
    else
        GoogleSubscriptionHandler(this)

fun AppCompatActivity.applyTheme() {
    setTheme(ThemeManager.getThemeBasedOnLuminosity())
    window.decorView.apply {
        // The flags are ORed into the current value, so system UI flags already set on the decor
        // view stay in place.
        systemUiVisibility = systemUiVisibility or ThemeManager.getThemeStatusBarFlags(this@applyTheme)
    }
}
