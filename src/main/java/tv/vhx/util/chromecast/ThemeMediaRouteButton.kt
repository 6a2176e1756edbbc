/*
 * A media route (cast) button that tints its remote indicator icon with a single color. The
 * drawable passed to setRemoteIndicatorDrawable is kept in cachedDrawable, so the tint can be
 * applied again when tintColor changes and when the view is attached to a window. SRC_IN keeps the
 * icon's shape but replaces its color.
 */
package tv.vhx.util.chromecast

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet

import androidx.mediarouter.app.MediaRouteButton

import tv.vhx.R
import tv.vhx.util.ui.theme.ThemeManager

class ThemeMediaRouteButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.mediaRouteButtonStyle
) : MediaRouteButton(context, attrs, defStyleAttr)  {

    var tintColor: Int = 0
        set(value) {
            field = value
            cachedDrawable?.setColorFilter(value, PorterDuff.Mode.SRC_IN)
        }

    init {
        // The default tint is the action bar menu item color, so the button matches the other
        // toolbar icons.
        tintColor = ThemeManager.getActionBarMenuItemColor(context)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        cachedDrawable?.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
    }

    private var cachedDrawable: Drawable? = null
    override fun setRemoteIndicatorDrawable(d: Drawable) {
        cachedDrawable = d
        d.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
        super.setRemoteIndicatorDrawable(d)
    }
}
