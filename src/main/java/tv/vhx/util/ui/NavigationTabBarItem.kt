/*
 * Inflates one tab view for a MenuItem into a container, copying the item's icon and title and
 * applying optional tint and text colors. The isSelected property stores its flag on the inflated
 * view itself, and unselected tabs dim their title to 0.4 alpha.
 */
package tv.vhx.util.ui

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import tv.vhx.R

class NavigationTabBarItem constructor(
    container: ViewGroup,
    val menuItem: MenuItem,
    @LayoutRes layoutId: Int,
    private val accentColor: Int? = null,
    @ColorInt
    menuTintColor: Int? = null,
    @ColorInt
    textColor: Int? = null) {

    val view: View
    val icon: ImageView
    val title: TextView
    val notificationBadge: View

    var isSelected: Boolean
        get() = view.isSelected
        set(isSelected) {
            view.isSelected =  isSelected
            // Without accentColor the icon keeps its menuTintColor filter and full alpha, and only
            // the title dims.
            if (accentColor != null) {
                if (isSelected) {
                    icon.setColorFilter(accentColor)
                    icon.alpha = 1f
                } else if (!isSelected) {
                    icon.clearColorFilter()
                    icon.alpha = 0.4f
                }
            }

            title.apply {
                if (isSelected) {
                    alpha = 1f
                } else {
                    alpha = .4f
                }
            }
        }

    init {
        // Inflating without attaching and then calling addView appends the tab at the end, so tabs
        // appear in construction order.
        view = LayoutInflater.from(container.context).inflate(layoutId, container, false)
        container.addView(view)

        icon = view.findViewById(R.id.icon)
        title = view.findViewById(R.id.title)
        notificationBadge = view.findViewById(R.id.notification_badge)

        icon.setImageDrawable(this.menuItem.icon)
        menuTintColor?.let { icon.setColorFilter(it) }
        title.text = this.menuItem.title

        if (textColor != null) {
            title.setTextColor(textColor)
        }
    }
}
