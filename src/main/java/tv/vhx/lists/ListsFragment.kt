/*
 * Hosts the library's tab pager and chooses which tab it opens on. When the view is created, the
 * pager gets a new ListsPagerAdapter and two counts, offline videos and purchases, are loaded off
 * the main thread. Once both counts arrive, the fragment picks the start tab, then wires the tab
 * strip. Foreground, background and tab-change events are passed to the adapter with the affected
 * page index, and each such change also sends an analytics screen event. The pending count query
 * is disposed with the view.
 */
package tv.vhx.lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.extension.lazyBind
import tv.vhx.extension.setPadding
import tv.vhx.home.NotificationBadgeManager
import tv.vhx.permission.PermissionManager
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.Device
import tv.vhx.util.download.ConnectivityHelper

class ListsFragment : BaseFragment(), AuthenticationObserver {

    companion object {
        /**
         * Pages within three positions of the current page stay created instead of being rebuilt
         * on each swipe.
         */
        private const val OFFSCREEN_PAGE_LIMIT = 3
    }

    private val viewPager: ViewPager? by lazyBind(R.id.lists_view_pager)

    private var offlinePageDisposable: Disposable? = null

    /**
     * Gives -1 while the pager view is not bound.
     */
    val selectedTabIndex: Int
        get() = viewPager?.currentItem ?: -1

    /**
     * The adapter lives on the pager itself, so setting it while the pager is null is silently
     * dropped and reading it gives null.
     */
    private var listsPagerAdapter: ListsPagerAdapter?
        get() = viewPager?.adapter as? ListsPagerAdapter
        set(value) {
            viewPager?.adapter = value
        }

    /**
     * The adapter calls this when its page count changes. If the current page no longer exists,
     * for example page 2 when the count drops to 2, the pager moves to the offline tab. Otherwise,
     * if the purchases tab exists and the user lacks permission, the pager is moved to purchases.
     */
    private val onPageCountChanged: ((Int) -> Unit) = { count: Int ->
        viewPager?.also { pager ->
            if (pager.currentItem >= count) {
                pager.currentItem = ListsPagerAdapter.Tab.OFFLINE.index
            } else {
                val isYourPurchasesTab = count > ListsPagerAdapter.Tab.PURCHASES.index
                val hasPermission = PermissionManager.hasPermission()
                if (isYourPurchasesTab && !hasPermission) {
                    pager.currentItem = ListsPagerAdapter.Tab.PURCHASES.index
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // With this entry removed, the fragment manager has no saved child fragments to restore,
        // so the pages come only from the adapter built in onViewCreated.
        savedInstanceState?.remove("android:support:fragments")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflate(inflater, R.layout.fragment_lists, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewPager?.setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT)

        listsPagerAdapter = ListsPagerAdapter(
            childFragmentManager,
            onPageCountChanged
        )

        // zipWith waits for both counts before choosing. For example, 2 offline videos with no
        // network gives OFFLINE. 0 offline videos and 3 purchases without permission gives
        // PURCHASES. Anything else gives MY_LIST.
        offlinePageDisposable = VimeoOTTApiClient.offlineContentApi.countOfflineVideos()
            .zipWith(
                VimeoOTTApiClient.PurchaseApiClient.getPurchasesCount(),
                BiFunction { offlineVideos: Int, purchasedVideos: Int ->
                    when {
                        offlineVideos > 0 && !ConnectivityHelper.hasNetworkAccess -> {
                            // Go to offline page because the user has offline items and no network access
                            ListsPagerAdapter.Tab.OFFLINE
                        }
                        purchasedVideos > 0 && !PermissionManager.hasPermission() -> {
                            // Go to the purchases page because the user has items in the purchases section and no permission for more
                            ListsPagerAdapter.Tab.PURCHASES
                        }
                        else -> {
                            // The default page is My List
                            ListsPagerAdapter.Tab.MY_LIST
                        }
                    }
                }
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The jump is immediate, with no scroll animation.
                viewPager?.setCurrentItem(it.index, false)

                // This event is sent by hand because the tab listener is only added afterwards in
                // setupTabLayout, so it does not fire for this first selection.
                screenForTab(it.index)?.also {
                    AnalyticsClient.sendScreenEvent(it)
                }

                // The error handler also wires the tabs, so a failed count query leaves the pager
                // on its default page but still usable.
                setupTabLayout()
            }, { setupTabLayout() })
    }

    override fun onResume() {
        super.onResume()
        listsPagerAdapter?.reloadPurchasesTab()

        // The library badge is cleared 300 ms later on the UI handler, not at once.
        VHXApplication.uiHandler.postDelayed({
            NotificationBadgeManager.updateShowBadgeForLibrary(false)
        }, 300)

        updateBottomPadding()
    }

    override fun onEnteredForeground() {
        super.onEnteredForeground()
        viewPager?.also {
            listsPagerAdapter?.notifyEnteredOnForeground(it.currentItem)

            screenForTab(it.currentItem)?.also {
                AnalyticsClient.sendScreenEvent(it)
            }
        }

        // The purchases tab is reloaded only when it is not the tab being shown.
        if (viewPager?.currentItem != ListsPagerAdapter.Tab.PURCHASES.index) {
            listsPagerAdapter?.reloadPurchasesTab()
        }

        VHXApplication.uiHandler.postDelayed({
            NotificationBadgeManager.updateShowBadgeForLibrary(false)
        }, 300)

        updateBottomPadding()
    }

    override fun onEnteredBackground() {
        super.onEnteredBackground()
        viewPager?.also {
            listsPagerAdapter?.notifyEnteredOnBackground(it.currentItem)
        }
    }

    override fun onBackPressed(): Boolean = false

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing here drops a pending count query, so its callbacks never touch the pager after
        // its view is destroyed.
        offlinePageDisposable?.dispose()
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        // Rebuilding the pages lets the adapter change its tabs to match the new login state.
        listsPagerAdapter?.notifyDataSetChanged()
    }

    /**
     * Indexes that match no known tab give null, and callers then send no event.
     */
    private fun screenForTab(tabIndex: Int): Screen? {
        return when (tabIndex) {
            ListsPagerAdapter.Tab.MY_LIST.index -> Screen.MY_LIST
            ListsPagerAdapter.Tab.OFFLINE.index -> Screen.OFFLINE_VIDEOS
            ListsPagerAdapter.Tab.PURCHASES.index -> Screen.PURCHASES
            else -> null
        }
    }

    private fun setupTabLayout() {
        (findViewById(R.id.action_bar_tab_layout) as TabLayout?)?.also { tabLayout ->
            tabLayout.setupWithViewPager(viewPager)
            // The listener pairs each background notice for the tab being left with a foreground
            // notice and screen event for the tab being entered.
            tabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab) {
                    // Do nothing
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                    listsPagerAdapter?.notifyEnteredOnBackground(tab.position)
                }

                override fun onTabSelected(tab: TabLayout.Tab) {
                    listsPagerAdapter?.notifyEnteredOnForeground(tab.position)

                    screenForTab(tab.position)?.also {
                        AnalyticsClient.sendScreenEvent(it)
                    }
                }
            })
        }
    }

    private fun updateBottomPadding() {
        // The home activity's tab bar height is used when it is known. Otherwise the action bar
        // height is used, so the last rows are not hidden behind the bar.
        val paddingBottom = homeActivity?.tabBarHeight ?: Device.getActionBarHeight()
        viewPager?.setPadding(null, null, null, paddingBottom)
    }

}
