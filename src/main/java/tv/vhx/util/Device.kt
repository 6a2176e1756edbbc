/*
 * Reports the device kind and screen metrics from the application context, recomputing each value
 * on every read instead of caching it. Each property and its matching function return the same
 * value. The JvmName annotations rename the property getters so they don't clash with getType()
 * and isFireTv().
 */
package tv.vhx.util

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.util.TypedValue
import tv.vhx.VHXApplication

/**
 * What kind of device the app runs on, and its screen. Kotlin callers use both the property and
 * the getter forms, so both are here.
 */
object Device {

    enum class Type { PHONE, TABLET, TV }

    private val context: Context
        get() = VHXApplication.context

    /**
     * TV is checked first: a television UI mode or the Leanback feature is enough, so a
     * large-screen TV is never reported as a tablet.
     */
    @get:JvmName("type")
    val type: Type
        get() = when {
            (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) -> Type.TV
            // 600dp smallest width is the tablet threshold, the same test as SizeHelper.isTablet;
            // e.g. 411dp gives PHONE and 800dp gives TABLET.
            context.resources.configuration.smallestScreenWidthDp >= 600 -> Type.TABLET
            else -> Type.PHONE
        }

    fun getType(): Type = type

    @get:JvmName("fireTv")
    val isFireTv: Boolean
        get() = context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")

    fun isFireTv(): Boolean = isFireTv

    fun getActionBarHeight(): Int {
        val value = TypedValue()
        // If the theme defines no actionBarSize, the height is 0.
        return if (context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
        } else 0
    }

    /**
     * This doesn't depend on orientation: 1080x1920 and 1920x1080 both give 1920.
     */
    val largerScreenDimension: Int
        get() = context.resources.displayMetrics.let { maxOf(it.widthPixels, it.heightPixels) }

    val smallerScreenDimension: Int
        get() = context.resources.displayMetrics.let { minOf(it.widthPixels, it.heightPixels) }

    val orientation: Int
        get() = context.resources.configuration.orientation
}
