/*
 * Shows the home tab bar and reports taps on it as HomeTabBarItem values through onTabSelected,
 * which the host sets. Each tab's notification badge follows its own NotificationBadgeManager
 * stream from onViewCreated until onDestroyView. select and setTabVisible act on the bar view, so
 * they do nothing until the view exists.
 */
package tv.vhx.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.util.ui.NavigationTabBarView

/**
 * The bottom tab bar of the HomeActivity, one tab per [HomeTabBarItem], with the notification badges of
 * [NotificationBadgeManager].
 */
class HomeTabBarFragment : Fragment() {

    enum class HomeTabBarItem(@IdRes val menuItemId: Int) {
        BROWSE(R.id.tab_browse),
        SEARCH(R.id.tab_search),
        LISTS(R.id.tab_lists),
        PROFILE(R.id.tab_profile);

        companion object {
            /**
             * Returns null for an id that no item carries, so a tap on such a menu item is
             * dropped.
             */
            fun fromMenuItemId(menuItemId: Int) = values().firstOrNull { it.menuItemId == menuItemId }
        }
    }

    var onTabSelected: ((HomeTabBarItem) -> Unit)? = null

    private val disposables = CompositeDisposable()

    /**
     * Null before onCreateView and after the view is destroyed; it is also null if the layout root
     * is not a NavigationTabBarView.
     */
    val tabBar: NavigationTabBarView?
        get() = view as? NavigationTabBarView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_home_tab_bar, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Unlike tabBar, this cast throws if the inflated root is some other view.
        val tabBar = view as NavigationTabBarView
        tabBar.onNavigationTabSelected = { menuItem ->
            HomeTabBarItem.fromMenuItemId(menuItem.itemId)?.let { onTabSelected?.invoke(it) }
        }
        HomeTabBarItem.values().forEach { item ->
            NotificationBadgeManager.getBadgeObservable(item)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { show -> tabBar.setNotificationBadgeVisibility(item.menuItemId, show) }
                .addTo(disposables)
        }
    }

    override fun onDestroyView() {
        // clear rather than dispose keeps the container usable, so a recreated view can subscribe
        // again.
        disposables.clear()
        super.onDestroyView()
    }

    /** Marks the tab as selected without reporting it through [onTabSelected]. */
    fun select(item: HomeTabBarItem) {
        tabBar?.selectMenuItem(item.menuItemId)
    }

    fun setTabVisible(item: HomeTabBarItem, visible: Boolean) {
        if (visible) tabBar?.showMenuItem(item.menuItemId) else tabBar?.hideMenuItem(item.menuItemId)
    }
}
