/*
 * Converts dp to pixels and derives screen sizes and browse-cell widths from the given context's
 * display metrics. Every function is static for Java callers.
 */
package tv.vhx.util

import android.content.Context
import android.util.TypedValue
import tv.vhx.R

object SizeHelper {

    /**
     * Fractional pixels are truncated, e.g. 3dp at density 2.625 is 7.875, returned as 7.
     */
    @JvmStatic
    fun getPixels(context: Context, dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

    @JvmStatic
    fun isTablet(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600

    @JvmStatic
    fun getBiggerScreenDimension(context: Context): Int =
        context.resources.displayMetrics.let { maxOf(it.widthPixels, it.heightPixels) }

    /**
     * A null context gives 0.
     */
    @JvmStatic
    fun getSmallerScreenDimension(context: Context?): Int =
        context?.resources?.displayMetrics?.let { minOf(it.widthPixels, it.heightPixels) } ?: 0

    /**
     * Browse cells show a bit more than 2 (phone) or 3 (tablet) items across the current screen width.
     */
    @JvmStatic
    fun getBrowseItemWidth(context: Context): Int {
        val width = context.resources.displayMetrics.widthPixels
        val padding = context.resources.getDimensionPixelSize(if (isTablet(context)) R.dimen.tablet_browse_padding else R.dimen.phone_browse_padding)
        val visibleItems = if (isTablet(context)) 3.3f else 2.2f
        // The padding is subtracted before dividing; e.g. a 1080px phone with 40px padding gives
        // 1040 / 2.2 = 472.7, returned as 472.
        return ((width - padding) / visibleItems).toInt()
    }
}
