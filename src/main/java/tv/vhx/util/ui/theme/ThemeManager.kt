/*
 * Derives themes and colors from branded colors, user preferences and theme attributes. Most
 * decisions go through getLuminanceType, which splits a color into LIGHT or DARK at a fixed
 * luminance threshold. Those results pick the app and TV themes, contrasting text, divider and
 * button colors, and system bar flags. Attribute lookups read one styled attribute from a
 * context's theme and return the given fallback when the context is null or the attribute is
 * unset. The placeholder id is cached in this object after the first lookup, so the first caller's
 * theme decides it for all later calls.
 */
package tv.vhx.util.ui.theme

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.util.TypedValue
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import tv.vhx.Preferences
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.Branded

/**
 * Object to get certain theme attributes as their colored value rather than reference
 */
object ThemeManager {

    /**
     * getLuminanceType returns this value: DARK for luminance up to the threshold and LIGHT above
     * it.
     */
    enum class LuminanceType {
        LIGHT, DARK
    }

    /** Based on luminosity, determines which theme to use */
    fun getThemeBasedOnLuminosity(): Int {
        val chosenTheme = VHXApplication.preferences.chosenTheme

        // On the QA server, a theme picked by hand overrides the luminance rules. NO_THEME means
        // none was picked, so the rules below apply.
        if (VHXApplication.isUsingQaServer && chosenTheme != Preferences.NO_THEME) {
            return chosenTheme
        }

        val useLightTheme = VHXApplication.preferences.useLightTheme
        // The accent button color decides whether a light-accent variant is used.
        val onAccentColorType = getLuminanceType(Branded.iasButtonColor)
        val isActionBarColorLight = getLuminanceType(Branded.actionBarColor) == LuminanceType.LIGHT

        // Branches are checked in order, and the light-theme ones come first. For example, with
        // useLightTheme false, a light accent and a dark action bar, the checks fall through to
        // LightAccentDarkActionBarTheme.
        return when {
            useLightTheme && onAccentColorType == LuminanceType.LIGHT && isActionBarColorLight -> R.style.LightAccentLightActionBarLightAppTheme
            useLightTheme && onAccentColorType == LuminanceType.LIGHT -> R.style.LightAccentDarkActionBarLightAppTheme
            useLightTheme && isActionBarColorLight -> R.style.DarkAccentLightActionBarLightAppTheme
            useLightTheme -> R.style.LightAppTheme
            onAccentColorType == LuminanceType.LIGHT && isActionBarColorLight -> R.style.LightAccentLightActionBarTheme
            onAccentColorType == LuminanceType.LIGHT -> R.style.LightAccentDarkActionBarTheme
            isActionBarColorLight -> R.style.DarkAccentLightActionBarTheme
            else -> R.style.AppTheme
        }
    }

    /** Based on color luminosity, determines which tv browse theme to use */
    @StyleRes
    fun getTvBrowseThemeBasedOnLuminosity() : Int {
        val textColor = Branded.tvSidebarTextColor

        // Pure black or pure white sidebar text fixes the theme directly. Any other text color
        // falls back to the sidebar color's luminance, and a sidebar that is not LIGHT gives the
        // dark TV theme.
        val isDarkTheme = when {
            textColor == Color.BLACK -> false
            textColor == Color.WHITE -> true
            else -> getLuminanceType(Branded.sidebarColor) != LuminanceType.LIGHT
        }

        return if(isDarkTheme) {
            R.style.TvAppTheme
        } else {
            R.style.TvAppTheme_Light
        }
    }

    /** @return Action bar color from the theme, or the branded action bar color otherwise */
    fun getActionBarColor(context: Context): Int = getAttributeColor(context, R.attr.colorPrimary, Branded.actionBarColor)

    /** @return Status bar color from the theme, or the branded status bar color otherwise */
    fun getStatusBarColor(context: Context): Int = getAttributeColor(context, R.attr.colorPrimaryDark, Branded.statusBarColor)

    /**
     * Uses the theme's continueWatchingProgressColor, or the branded color when the theme leaves
     * it unset.
     */
    fun getContinueWatchingColor(context: Context): Int = getAttributeColor(context, R.attr.continueWatchingProgressColor, Branded.continueWatchingColor)

    /** @return Action bar tint color associated with the theme */
    fun getActionBarTintColor(context: Context): Int = getAttributeColor(context, R.attr.actionBarTintColor, Color.WHITE)

    fun getTintedDrawable(context: Context?, @DrawableRes drawableResourceId: Int, @ColorInt color: Int): Drawable? {
        // A null context gives null. SRC_IN keeps the drawable's alpha and replaces its color with
        // the given one.
        val drawable = context?.let { ContextCompat.getDrawable(it, drawableResourceId) }

        drawable?.setColorFilter(color, PorterDuff.Mode.SRC_IN)

        return drawable
    }

    /** @return drawable with its colors shifted by the accent color */
    fun getMaskDrawableOnAccentColor(context: Context, @DrawableRes drawableResourceId: Int): Drawable? {
        val drawable = ContextCompat.getDrawable(context, drawableResourceId)

        drawable?.colorFilter = ColorMatrixColorFilter(getMaskAccentColorMatrix(context))

        return drawable
    }

    private fun getMaskAccentColorMatrix(context: Context): ColorMatrix {
        val accentColor = Branded.iasButtonColor

        // This is an identity matrix plus offsets: R, G and B each gain the accent's 0–255 channel
        // and are clamped, and alpha is left alone. For example, accent (200, 40, 40) turns a
        // black pixel into (200, 40, 40), while white stays white.
        return ColorMatrix(floatArrayOf(
                1f, 0f, 0f, 0f, Color.red(accentColor).toFloat(),
                0f, 1f, 0f, 0f, Color.green(accentColor).toFloat(),
                0f, 0f, 1f, 0f, Color.blue(accentColor).toFloat(),
                0f, 0f, 0f, 1f, 0f)
        )
    }

    fun getAttributeDimension(context: Context?, attributeDimenId: Int, defaultDimenValue: Int = 0): Int {
        var tmpValue = defaultDimenValue
        val value = TypedValue()
        // The style resource passed here is value.data from a new TypedValue, which is 0. The
        // TypedArray is recycled once its value has been read.
        context?.obtainStyledAttributes(value.data, intArrayOf(attributeDimenId))?.let {
            // getResourceId yields the referenced dimension resource id, not a pixel size, so the
            // caller still has to resolve it.
            tmpValue = it.getResourceId(0, defaultDimenValue)
            it.recycle()
        }

        return tmpValue
    }

    fun getAttributeDrawable(context: Context?, attributeDrawableId: Int, defaultDrawableResourceID: Int = 0): Int {
        var tmpValue = defaultDrawableResourceID
        val value = TypedValue()
        context?.obtainStyledAttributes(value.data, intArrayOf(attributeDrawableId))?.let {
            // Returns a drawable resource id for the caller to load, or the default when the
            // attribute is unset or the context is null.
            tmpValue = it.getResourceId(0, defaultDrawableResourceID)
            it.recycle()
        }

        return tmpValue
    }

    fun getAttributeColor(context: Context?, attributeColorId: Int, fallbackColor: Int = 0): Int {
        var tmpValue = fallbackColor
        val value = TypedValue()
        context?.obtainStyledAttributes(value.data, intArrayOf(attributeColorId))?.let {
            // getColor resolves the attribute to a color value, following color references, and
            // returns fallbackColor when the attribute is unset.
            tmpValue = it.getColor(0, fallbackColor)
            it.recycle()
        }

        return tmpValue
    }

    @ColorInt
    fun getContrastedColor(@ColorInt backgroundColor: Int): Int {
        val onBackgroundColorType = getLuminanceType(backgroundColor)

        return when(onBackgroundColorType) {
            // A LIGHT background picks light_theme_primary_text_color; a DARK one picks the dark
            // theme's primary text color.
            LuminanceType.LIGHT -> VHXApplication.getColor(R.color.light_theme_primary_text_color)
            else -> VHXApplication.getColor(R.color.dark_theme_primary_text_color)
        }
    }

    /**
     * Same result as getContrastedColor for the given background.
     */
    @ColorInt
    fun getTextColor(@ColorInt backgroundColor: Int): Int  = getContrastedColor(backgroundColor)

    /** @return Text color best suited for menu items on the actionbar based on the action bar background color */
    @ColorInt
    fun getActionBarMenuItemColor(context: Context): Int = getContrastedColor(getActionBarColor(context))

    @ColorInt
    fun getDividerColor(@ColorInt backgroundColor: Int): Int {
        val onBackgroundColorType = getLuminanceType(backgroundColor)

        return when(onBackgroundColorType) {
            // Uses the same luminance split as getContrastedColor, but picks divider colors.
            LuminanceType.LIGHT -> VHXApplication.getColor(R.color.light_divider_color)
            else -> VHXApplication.getColor(R.color.dark_divider_color)
        }
    }

    /**
     * Stays null until the first getPlaceholderDrawable call and is never reset afterwards.
     */
    private var defaultPlaceholder : Int? = null

    /** @return placeholder drawable of the theme, dark theme placeholder drawable otherwise; cached after the first lookup */
    fun getPlaceholderDrawable(context: Context?): Int {
        // If the first call has a null context, getAttributeDrawable returns
        // dark_theme_placeholder, and that value is cached for every later call.
        return defaultPlaceholder
                ?: getAttributeDrawable(context, R.attr.placeholderDrawable, R.drawable.dark_theme_placeholder).also { defaultPlaceholder = it }
    }

    /** @return avatar mask drawable of the theme (dark theme one otherwise) tinted with the accent color */
    fun getAvatarMaskDrawable(context: Context?): Drawable? {
        // A null context gives null. Otherwise the theme's avatar mask id, or the dark default, is
        // loaded and shifted toward the accent color.
        return context?.run {
            val defaultDrawableResourceId = R.drawable.dark_theme_avatar_background
            val avatarMaskDrawable = getAttributeDrawable(context, R.attr.avatarMaskDrawable, defaultDrawableResourceId)

            getMaskDrawableOnAccentColor(context, avatarMaskDrawable)
        }
    }

    fun getButtonTextColor(@ColorInt selectedBackgroundColor: Int) : ColorStateList {
        // On a light background, focused text uses the light theme's primary text color and
        // enabled text the dark theme's. A ColorStateList takes the first row that matches, so the
        // focused row must come before the enabled one. A dark background has a single enabled row
        // with the dark theme text color.
        return when (getLuminanceType(selectedBackgroundColor)) {
            LuminanceType.LIGHT -> ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf(android.R.attr.state_enabled)),
                    intArrayOf(VHXApplication.getColor(R.color.light_theme_primary_text_color),
                               VHXApplication.getColor(R.color.dark_theme_primary_text_color)))
            else -> ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled)), IntArray(1){VHXApplication.getColor(R.color.dark_theme_primary_text_color)})
        }
    }

    fun getThemeStatusBarFlags(context: Context): Int {
        var systemUiFlags = 0

        // The light navigation bar flag needs API 26 (O) and the light status bar flag needs API
        // 23 (M), hence the version checks. A status bar color that is not LIGHT leaves the flags
        // at 0.
        if (SDK_INT >= Build.VERSION_CODES.O && getLuminanceType(getStatusBarColor(context)) == LuminanceType.LIGHT) {
            // tabBarBackgroundColor falls back to 0, which has zero luminance and counts as DARK.
            // A theme without that attribute therefore gets only the light status bar flag.
            systemUiFlags = if (getLuminanceType(getAttributeColor(context, R.attr.tabBarBackgroundColor)) == LuminanceType.LIGHT) {
                // Status bar is light and tabBar is light
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            } else {
                // Status bar is light and tabBar is dark
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        } else if (SDK_INT >= Build.VERSION_CODES.M && getLuminanceType(getStatusBarColor(context)) == LuminanceType.LIGHT) {
            // Status bar is light
            systemUiFlags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        return systemUiFlags
    }

    /** @return [LuminanceType.LIGHT] if specified background color is light colored,
     * [LuminanceType.DARK] otherwise
     */
    private fun getLuminanceType(@ColorInt luminanceSource: Int): LuminanceType {
        // Relative luminance up to 0.5882 counts as DARK. For example, pure red at about 0.2126 is
        // DARK, while yellow at about 0.9278 is LIGHT.
        val threshold = .5882
        val luminance = ColorUtils.calculateLuminance(luminanceSource)
        return if (luminance >= 0 && luminance <= threshold) LuminanceType.DARK else LuminanceType.LIGHT
    }
}
