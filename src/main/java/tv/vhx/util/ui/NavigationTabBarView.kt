/*
 * Renders a horizontal bar of tabs built from a menu resource, with optional separator views
 * between them. Construction reads the XML attributes, inflates the menu into a MenuBuilder and
 * turns each menu item into a NavigationTabBarItem, keeping tabs and separators in two parallel
 * lists that later calls search by menu item id. A tap selects that tab, clears the others and
 * passes the item to onNavigationTabSelected. showMenuItem and hideMenuItem toggle a tab together
 * with one neighbouring separator, and setNotificationBadgeVisibility fades a tab's badge.
 */
package tv.vhx.util.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.view.isVisible

import tv.vhx.R
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Default passed to getColor for a colour attribute left out of the XML; such attributes are
 * detected with hasValue and replaced below.
 */
private const val UNDEFINED = -1

/**
 * Lists the builder's items in index order, so tabs appear in the order the menu resource declares
 * them.
 */
val MenuBuilder.menuItems: List<MenuItem>
    get() = (0 until size()).map { getItem(it) }

class NavigationTabBarView : LinearLayout {

    constructor(context: Context) : super(context) {
        initView(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initView(attrs)
    }

    var accentColor: Int? = null
    lateinit var menu: MenuBuilder
        private set
    var menuTextColor: Int? = null
    var menuTintColor: Int? = null
    var onNavigationTabSelected: ((MenuItem) -> Unit)? = null

    /**
     * itemLayout and separatorLayout only take effect in setupMenu during construction; a
     * separatorLayout of -1 or 0 means no separators are inflated.
     */
    var itemLayout = R.layout.navigation_tab_bar_item_layout
    var separatorLayout = -1

    private var menuResourceId = -1
    private val tabBarItems: MutableList<NavigationTabBarItem> = ArrayList()
    private val separators: MutableList<View> = ArrayList()

    /**
     * Kotlin runs the property initializers before any secondary constructor body, so the defaults
     * above are already set here. With a null attrs, as from the code-only constructor,
     * menuResourceId stays -1 and the colours stay null, so setupMenu builds an empty menu and no
     * tabs.
     */
    private fun initView(attrs: AttributeSet?) {
        if (attrs != null) {
            val attributes = context.obtainStyledAttributes(attrs, R.styleable.NavigationTabBarView, 0, 0)
            menuResourceId = attributes.getResourceId(R.styleable.NavigationTabBarView_menu, menuResourceId)
            itemLayout = attributes.getResourceId(R.styleable.NavigationTabBarView_itemLayout, itemLayout)
            separatorLayout = attributes.getResourceId(R.styleable.NavigationTabBarView_separatorLayout, separatorLayout)
            // getColor needs a default, so UNDEFINED is stored first and the hasValue checks below
            // replace it when the attribute is absent: accentColor becomes null, while tint and
            // text colours fall back to ThemeManager.getTextColor of the theme's
            // tabBarBackgroundColor.
            accentColor = attributes.getColor(R.styleable.NavigationTabBarView_accentColor, UNDEFINED)
            menuTintColor = attributes.getColor(R.styleable.NavigationTabBarView_menuTintColor, UNDEFINED)
            menuTextColor = attributes.getColor(R.styleable.NavigationTabBarView_menuTextColor, UNDEFINED)

            if (!attributes.hasValue(R.styleable.NavigationTabBarView_accentColor)) {
                accentColor = null
            }

            if (!attributes.hasValue(R.styleable.NavigationTabBarView_menuTintColor)) {
                menuTintColor = ThemeManager.getTextColor(
                        ThemeManager.getAttributeColor(context, R.attr.tabBarBackgroundColor)
                )
            }

            if (!attributes.hasValue(R.styleable.NavigationTabBarView_menuTextColor)) {
                menuTextColor = ThemeManager.getTextColor(
                        ThemeManager.getAttributeColor(context, R.attr.tabBarBackgroundColor)
                )
            }

            attributes.recycle()
        }

        setupMenu()
    }

    private fun setupMenu() {
        menu = MenuBuilder(context)
        if (menuResourceId != -1) {
            MenuInflater(context).inflate(menuResourceId, menu)
        }

        val inflater = LayoutInflater.from(context)
        // Separator i sits between tab i and tab i+1, so three tabs give two separators;
        // findAttachedSeparator relies on this pairing.
        menu.menuItems.forEach { menuItem ->

            // Add separator if we are after first view. Because we don't like separator at the beginning, do we?
            if (tabBarItems.isNotEmpty() && separatorLayout > 0) {
                val separator = inflater.inflate(separatorLayout, this, false)

                separator.setBackgroundColor(
                        ThemeManager.getDividerColor(
                                ThemeManager.getAttributeColor(context, R.attr.tabBarBackgroundColor)
                        )
                )
                addView(separator)
                separators.add(separator)
            }

            val tabBarItem = NavigationTabBarItem(
                    container = this,
                    menuItem = menuItem,
                    layoutId = itemLayout,
                    accentColor = accentColor,
                    menuTintColor = menuTintColor,
                    textColor = menuTextColor
            )

            // Disable the tab briefly after a click to ignore repeated taps
            val itemView = tabBarItem.view
            // The 400 ms disable applies to this tab's view only; other tabs stay clickable, and
            // onMenuSelected runs at once on the first tap.
            itemView.setOnClickListener {
                itemView.isEnabled = false
                itemView.postDelayed({ itemView.isEnabled = true }, 400)
                onMenuSelected(tabBarItem.menuItem)
            }
            tabBarItems.add(tabBarItem)
        }
    }

    /**
     * Returns the separator to toggle with a tab: the one before it, or the one after it for the
     * first tab. With tabs A, B, C and separators s0, s1, A gives s0, B gives s0 and C gives s1;
     * an unknown id gives index -1, hence null, and getOrNull yields null when no separators
     * exist.
     */
    private fun findAttachedSeparator(menuItemId: Int): View? {
        val foundIndex = when (val index = tabBarItems.indexOfFirst { it.menuItem.itemId == menuItemId }) {
            // If the first element was removed, use the first separator
            0 -> 0
            // In any other case use previous separator as it is there.
            is Int -> if (index > 0) index - 1 else null
            else -> null
        }
        return if (foundIndex != null) separators.getOrNull(foundIndex) else null
    }

    private fun onMenuSelected(menuItem: MenuItem) {
        tabBarItems.forEach { it.isSelected = it.menuItem.itemId == menuItem.itemId }
        onNavigationTabSelected?.invoke(menuItem)
    }

    /**
     * Unlike a tap, this updates selection without calling onNavigationTabSelected; an unknown id
     * leaves every tab unselected.
     */
    fun selectMenuItem(menuItemId: Int) {
        tabBarItems.forEach { it.isSelected = it.menuItem.itemId == menuItemId }
    }

    fun showMenuItem(menuItemId: Int) {
        tabBarItems.firstOrNull { it.menuItem.itemId == menuItemId }?.view?.isVisible = true
        findAttachedSeparator(menuItemId)?.isVisible = true
    }

    fun hideMenuItem(menuItemId: Int) {
        tabBarItems.firstOrNull { it.menuItem.itemId == menuItemId }?.view?.isVisible = false
        findAttachedSeparator(menuItemId)?.isVisible = false
    }

    fun setNotificationBadgeVisibility(menuItemId: Int, visible: Boolean) {
        tabBarItems.firstOrNull { it.menuItem.itemId == menuItemId }?.let { tabBarItem ->
            if (visible) {
                // Showing sets the badge VISIBLE when the fade starts, so a GONE badge still fades
                // in over 300 ms; hiding sets GONE only after alpha reaches 0.
                tabBarItem.notificationBadge.animate()
                        .alpha(1f)
                        .setDuration(300)
                        .withStartAction { tabBarItem.notificationBadge.visibility = View.VISIBLE }
                        .withEndAction { tabBarItem.notificationBadge.alpha = 1f }
                        .start()
            } else {
                tabBarItem.notificationBadge.animate()
                        .alpha(0f)
                        .setDuration(300)
                        .withEndAction { tabBarItem.notificationBadge.visibility = View.GONE }
                        .start()
            }
        }
    }
}
