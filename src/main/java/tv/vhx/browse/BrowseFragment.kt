/*
 * Shows the browse screen: a RecyclerView of item rows backed by a BrowseAdapter, with
 * pull-to-refresh, a toolbar, a notification cell and an occasional tip view. Lifecycle callbacks
 * (resume, pause, foreground, background, configuration and auth changes) are passed on to the
 * adapter, which is told to re-lay out or rebind when the orientation or login state differs from
 * the values cached in lastOrientation and isLoggedInStatus. Selections reported by the adapter
 * become navigation: a VideoDetailFragment or CollectionFragment is handed to the home activity
 * with either a shared cell view or slide animations. Entering the foreground may show a purchases
 * or theme tip after a delay, chosen from purchase status and preferences.
 */
package tv.vhx.browse

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.BuildConfig
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedManager
import tv.vhx.browse.BrowseAdapter.BrowseItemSelectedResult
import tv.vhx.collection.CollectionFragment
import tv.vhx.extension.debugLog
import tv.vhx.extension.fadeInStartAction
import tv.vhx.extension.lazyBind
import tv.vhx.notifications.NotificationCell
import tv.vhx.extension.removeFromParent
import tv.vhx.home.HomeTabBarFragment
import tv.vhx.tvod.PurchaseManager
import tv.vhx.ui.TipView
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.Device
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment
import tv.vhx.util.ui.theme.ChangeThemeActivity
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.VideoDetailFragment

/**
 * The BrowseFragment displays several lists of items.  It is shown within the HomeActivity.
 * Its main content is a vertically-scrolling list of horizontally-scrolling item rows.
 */

class BrowseFragment : NoNetworkOverlayBaseFragment(), AuthenticationObserver {

    companion object {
        /**
         * The two pre-fetch counts are applied in initViews to the list's LinearLayoutManager,
         * picked by Device.getType().
         */
        private const val INITIAL_PRE_FETCH_PHONE = 4
        private const val INITIAL_PRE_FETCH_TABLET = 5
        const val TRANSITION_NAME = "transition_name"
        const val TRANSITION_DELAY = 50L
        const val TRANSITION_DURATION = 250L
    }

    /**
     * Read once when the fragment is built; its color goes to the video detail screen and it is
     * passed to the BrowseAdapter.
     */
    private val product = BrandedManager.getBrandedProduct()

    private val toolbar: Toolbar? by lazyBind(R.id.browse_toolbar)
    private val list: RecyclerView? by lazyBind(R.id.browse_list)

    /**
     * Read from the list each time, so it is null whenever the view or its adapter is absent, and
     * every adapter call in this class is skipped silently in that state.
     */
    private val adapter: BrowseAdapter?
        get() = list?.adapter as? BrowseAdapter

    internal val swipeRefreshLayout: SwipeRefreshLayout? by lazyBind(R.id.refresh_layout)
    /**
     * The lazy block runs once, so whatever it returns on first access (from
     * checkForNotification), including null, is kept for the fragment's lifetime.
     */
    private val notificationCell by lazy { view?.findViewById<FrameLayout>(R.id.browse_notification_container)?.let { NotificationCell(it) } }

    /**
     * Holds the tip currently shown, so showTipViewIfNeeded can skip while one is visible and
     * onEnteredBackground can remove it.
     */
    internal var tipView: TipView? = null

    /**
     * Returns null unless browsing is enabled or the user is logged in; for example, logged out
     * with browsing disabled gives null, otherwise Screen.BROWSE.
     */
    override val screen: Screen?
        get() {
            val screen = Screen.BROWSE
            var loggedIn = VHXApplication.preferences.isBrowsingEnabled
            loggedIn = loggedIn || VHXApplication.preferences.isLoggedIn
            return if (!loggedIn) null else screen
        }

    /**
     * Starts at 0, which is Configuration.ORIENTATION_UNDEFINED, so the first onResume sees a
     * mismatch with a portrait or landscape device and asks the adapter to re-lay out.
     */
    private var lastOrientation: Int = 0
    /**
     * Null until onViewCreated; compared with the stored preference in onResume and
     * onEnteredForeground so that a login or logout rebinds the rows once.
     */
    private var isLoggedInStatus: Boolean? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflate(inflater, R.layout.fragment_browse, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews must run first: it installs the adapter, and without it the fetch started by
        // initBrowse has no adapter and does nothing.
        initViews()
        initBrowse()

        // Snapshot taken after setup, so the next resume only rebinds if the login state has
        // changed since.
        isLoggedInStatus = VHXApplication.preferences.isLoggedIn
    }

    override fun onResume() {
        // Has the device been rotated?
        if (lastOrientation != resources.configuration.orientation) {
            // Compared against the orientation saved on the last pause or resume, before
            // lastOrientation is overwritten below.
            adapter?.notifyConfigurationChanged()
        }

        // Has the user logged in or out?
        if (isLoggedInStatus != VHXApplication.preferences.isLoggedIn) {
            isLoggedInStatus = VHXApplication.preferences.isLoggedIn
            adapter?.notifyDataSetChanged()
        }

        lastOrientation = resources.configuration.orientation

        // The adapter resumes before super.onResume(); its dynamic rows are only refreshed while
        // the fragment is visible.
        adapter?.resume()

        super.onResume()

        if (isVisible) {
            adapter?.updateDynamicRows()
        }

        checkForNotification()
    }

    override fun onPause() {
        super.onPause()

        adapter?.pause()

        lastOrientation = resources.configuration.orientation
    }

    override fun onDestroy() {
        super.onDestroy()

        adapter?.dispose()
    }

    /**
     * The layout listener stays registered until a layout pass moves the right edge; passes with
     * the same right edge leave it in place, and the first width change triggers one re-layout and
     * removes the listener.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Allow the new configuration to fully render before proceeding
        view?.addOnLayoutChangeListener(object: View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                val widthChanged = right != oldRight
                if (widthChanged) {
                    adapter?.notifyConfigurationChanged()
                    v.removeOnLayoutChangeListener(this)
                }
            }
        })
    }

    override fun onNetworkRetry() {
        super.onNetworkRetry()

        initBrowse()
    }

    /**
     * Like onResume, but also resets the bottom padding and asks the adapter to refresh if its
     * list never loaded.
     */
    override fun onEnteredForeground() {
        super.onEnteredForeground()

        updateRecyclerViewPadding()

        adapter?.let {
            it.resume()
            it.updateDynamicRows()
            if (isLoggedInStatus != VHXApplication.preferences.isLoggedIn) {
                isLoggedInStatus = VHXApplication.preferences.isLoggedIn
                it.notifyDataSetChanged()
            }
            it.refreshIfListDidNotLoad()
        }

        checkForNotification()

        // Show the tip view after a delay of 1 second.
        view?.postDelayed(
            {
                // The tip runs one second later, when the fragment may have lost its context;
                // without one it is skipped.
                context?.let { context ->
                    showTipViewIfNeeded(context)
                }
            },
            1000L
        )
    }

    override fun onTabBarHeightChanged() {
        super.onTabBarHeightChanged()
        updateRecyclerViewPadding()
    }

    /**
     * Pauses the adapter and removes any tip, so a later foreground can show a fresh one.
     */
    override fun onEnteredBackground() {
        super.onEnteredBackground()

        adapter?.pause()
        tipView?.removeFromParent()
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        // Any auth change rebinds all rows; isLoggedInStatus is left alone here.
        adapter?.notifyDataSetChanged()
    }

    private fun fetchBrowse() {
        // Used both for the initial load and for pull-to-refresh; the spinner is cleared in the
        // items-available callback set in initViews.
        adapter?.refreshItems()
    }

    private fun initViews() {
        list?.apply {
            // The layout manager is cast without a safe cast, so the list's layout must supply a
            // LinearLayoutManager or this throws ClassCastException.
            setHasFixedSize(true)

            (layoutManager as LinearLayoutManager).initialPrefetchItemCount =
                when(Device.getType()) {
                    Device.Type.TABLET -> INITIAL_PRE_FETCH_TABLET
                    else -> INITIAL_PRE_FETCH_PHONE
                }

            updateRecyclerViewPadding()

            val browseAdapter = createAdapter()
            // When rows arrive, the no-network overlay is hidden and the refresh spinner stopped;
            // the spinner change is posted to run on a later pass of the view's message queue.
            browseAdapter.setOnItemsAvailable {
                hideNoNetworkOverlay()
                swipeRefreshLayout?.post {
                    swipeRefreshLayout?.isRefreshing = false
                }
            }
            adapter = browseAdapter
        }

        swipeRefreshLayout?.apply {
            // The user must drag 300 pixels before a refresh fires.
            setDistanceToTriggerSync(300)
            setOnRefreshListener {
                fetchBrowse()
            }
        }

        setupToolbar()
    }

    private fun setupToolbar(): Toolbar? {
        return toolbar?.apply {
            // Menu inflation and cast button setup share one try block, so a failure is only
            // logged and the QA-server setup below still runs.
            try {
                // Handle menu item clicks
                setOnMenuItemClickListener {
                    onToolbarOptionsItemSelected(it)
                }
                // Inflate the menu items from XML
                inflateMenu(R.menu.menu_collection)
                menu?.let {
                    val homeActivity = homeActivity
                    homeActivity?.setUpMediaRouteButton(it, R.id.action_cast)
                }
            } catch (e: Exception) {
                debugLog("Error while setting up Media Route Button: ${e.message}")
            }

            // QA-server builds show the version code and put a settings icon in the toolbar that
            // opens ChangeThemeActivity for a result.
            if (VHXApplication.isUsingQaServer) {
                view?.findViewById<TextView>(R.id.build_number)?.apply {
                    text = BuildConfig.VERSION_CODE.toString()
                    visibility = View.VISIBLE
                }

                setNavigationIcon(ThemeManager.getAttributeDrawable(context, R.attr.actionBarSettingsDrawable))
                setNavigationOnClickListener {
                    activity?.let { activity ->
                        activity.startActivityForResult(
                            Intent(activity, ChangeThemeActivity::class.java),
                            2811
                        )
                    }
                }
            }
        }
    }

    private fun createAdapter(): BrowseAdapter {

        val adapter = BrowseAdapter(product).apply {

            // Maps each adapter result: Selected navigates, NetworkError shows the overlay,
            // ForbiddenAction opens the subscription gate, and anything else is ignored.
            setOnBrowseItemSelectedListener { result ->
                when (result) {

                    is BrowseItemSelectedResult.Selected -> {

                        // Get the item's row from the adapter
                        val item = this@BrowseFragment.adapter?.getItemAt(result.rowIndex) ?: return@setOnBrowseItemSelectedListener

                        // Set the target item
                        val target: Item? = when {
                            // For any row layout other than the feature layout
                            !item.useFeatureLayout -> {
                                // Only pick a target within the first 20 items of the row;
                                // otherwise navigate with no target item.
                                if (result.itemIndex in 0 until SEE_MORE_LIMIT) {
                                    // The index wraps around the row's item count; for example,
                                    // itemIndex 7 in a row of 5 items selects item 2.
                                    item.getItemAt(result.itemIndex % item.itemCount)
                                } else {
                                    null
                                }
                            }
                            // For a feature layout row
                            else -> {
                                // Feature rows have no index limit and always wrap, so a target is
                                // always chosen.
                                item.getItemAt(result.itemIndex % item.itemCount)
                            }
                        }

                        // Navigate to the item's fragment
                        navigateToFragment(result.view, target, item.collection.id, result.enterFullScreen)
                    }

                    is BrowseItemSelectedResult.NetworkError -> {
                        // Show the no-network error overlay
                        showErrorScreen()
                    }

                    is BrowseItemSelectedResult.ForbiddenAction -> {
                        // A forbidden selection opens the subscription gate instead of navigating.
                        homeActivity?.launchSubscriptionGate()
                    }

                    else -> { /* Do nothing */ }
                }
            }
        }

        return adapter
    }

    /**
     * Dismisses the splash screen when browsing is allowed and loads the browse rows.
     */

    private fun initBrowse() {

        // The splash only closes when browsing is permitted, but rows are fetched either way.
        if (VHXApplication.preferences.isLoggedIn || VHXApplication.preferences.isBrowsingEnabled) {
            homeActivity?.dismissSplashScreen()
        }

        fetchBrowse()
    }

    private fun showErrorScreen() {
        showNoNetworkOverlay()
    }

    /**
     * Constructs a fragment for the given Item and replaces the existing fragment with it.
     */

    private fun navigateToFragment(
            view: View,
            item: Item?,
            targetCollectionId: Long,
            enterFullScreen: Boolean
    ) {
        val collection: Collection? = item as? Collection
        // A Video opens its detail screen, a Collection opens that collection, and a null target
        // opens the collection by targetCollectionId.
        val targetFragment: ModalBaseFragment = when (item) {
            is Video -> {
                VideoDetailFragment.newInstance(item.id, targetCollectionId, enterFullScreen).apply {
                    // Pass the brand color to the video detail screen.
                    arguments?.putInt("VideoDetail.color", product.color)
                }
            }
            is Collection -> {
                CollectionFragment.newInstance(item)
            }
            else -> {
                CollectionFragment.newInstance(targetCollectionId, null, true)
            }
        }

        // Find the collection cell for the shared-element transition; when it is found,
        // clear the exit and reenter transitions.

        var cell: View? = view.findViewById(R.id.browse_cell_collection)
        // Category collections get no shared cell, so the exit and reenter transitions stay as
        // they are.
        if (collection?.type === CollectionType.CATEGORY) {
            // Do not animate if this is a category selection.
            cell = null
        }
        if (cell != null) {
            exitTransition = null
            reenterTransition = null
        }

        // Use the slide animations when there is no item or the item is a generic collection.
        val collectionId = item?.id ?: targetCollectionId
        // The back-stack tag is the target's id, or the row's collection id without a target; for
        // example, a null item with targetCollectionId 42 gives tag "42".
        val tag = collectionId.toString()
        val anims = intArrayOf(R.anim.slide_right, R.anim.fade_out, R.anim.fade_in, R.anim.slide_left)
        // Slide animations are used only for a null target or a GENERIC collection; videos and
        // other collections get null here.
        val useAnims = if (item == null || ((item as? Collection)?.type === CollectionType.GENERIC)) anims else null

        // Show the video or collection
        homeActivity?.navigateToFragment(targetFragment, tag, cell, useAnims)
    }

    private fun updateRecyclerViewPadding() {
        list?.apply {
            // The bottom padding matches the tab bar height, falling back to the action bar height
            // when there is no home activity, so the last row can scroll clear of the bar.
            val h = homeActivity?.tabBarHeight ?: Device.getActionBarHeight()
            setPadding(paddingLeft, paddingTop, paddingRight, h)
        }
    }

    override fun onBackPressed(): Boolean {
        // Always returns false; this fragment does not consume the back press.
        return false
    }

    /**
     * Called from both onResume and onEnteredForeground, so the notification cell is checked on
     * each return to the screen.
     */
    fun checkForNotification() {
        // Marks browse as loaded on the adapter, then shows a due notification cell (update, push, review).
        adapter?.setBrowseHasLoaded(true)
        notificationCell?.showIfNeeded()
    }

    /**
     * The purchases tip wins when its preference is set and the user has purchases; otherwise the
     * theme tip shows if its preference is set, and a failed purchase lookup also falls back to
     * the theme tip.
     */
    private fun showTipViewIfNeeded(context: Context) {
        val container = homeActivity?.findViewById<FrameLayout>(R.id.tab_content_container)

        fun showPurchasesTipView() {
            tipView = TipView.newPurchaseInstance(context) {
                homeActivity?.selectTab(HomeTabBarFragment.HomeTabBarItem.LISTS)
            }.apply {
                // Added fully transparent, then faded in to full opacity over 300 ms once shown in
                // the tab content container.
                alpha = 0.0f
            }
            tipView?.showIn(container)?.let {
                it.animate().alpha(1f).setDuration(300).withStartAction(
                    fadeInStartAction(it)
                ).withEndAction {
                }.start()
            }
        }

        fun showSwitchThemeTip() {
            // The tip offers the other theme: LightAppTheme when the current choice is anything
            // else, AppTheme when it is LightAppTheme.
            val alternateTheme = when (VHXApplication.preferences.chosenTheme) {
                R.style.LightAppTheme -> {
                    R.style.AppTheme
                }
                else -> {
                    R.style.LightAppTheme
                }
            }

            tipView = TipView.newThemeInstance(context, alternateTheme) {
                // Toggle the light theme and restart to apply it
                VHXApplication.preferences.useLightTheme = VHXApplication.preferences.useLightTheme.not()
                // Restarting the app from the home activity applies the toggled theme.
                homeActivity?.let { VHXApplication.restart(it) }
            }.apply {
                alpha = 0.0f
            }
            tipView?.showIn(container)?.let {
                it.animate().alpha(1f).setDuration(300).withStartAction(
                    fadeInStartAction(it)
                ).withEndAction {
                }.start()
            }
        }

        // Skipped while a tip is already on screen; a null tipView counts as not shown.
        if (tipView?.isShown != true) {
            // The purchase check runs asynchronously and its result is observed on the main
            // thread, where the tip views are created and added.
            PurchaseManager.hasPurchases()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onSuccess = { purchases: Boolean ->
                    if (VHXApplication.preferences.showPurchasesTip && purchases) {
                        showPurchasesTipView()
                    } else {
                        if (VHXApplication.preferences.showSwitchThemeTip) {
                            showSwitchThemeTip()
                        }
                    }
                },
                    onError = {
                        if (VHXApplication.preferences.showSwitchThemeTip) {
                            showSwitchThemeTip()
                        }
                    }
                )
        }
    }
}
