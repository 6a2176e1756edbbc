package tv.vhx.home

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.mediarouter.media.MediaRouteSelector
import com.google.android.gms.cast.CastMediaControlIntent
import io.branch.referral.Branch
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.BaseFragment
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VimeoOttPlayerActivity
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.branded.BrandedManager
import tv.vhx.browse.BrowseFragment
import tv.vhx.collection.CollectionFragment
import tv.vhx.dialog.LoadingDialog
import tv.vhx.extension.applyTheme
import tv.vhx.extension.createSubscriptionHandler
import tv.vhx.firebase.parseNotificationData
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.lists.ListsFragment
import tv.vhx.permission.PermissionManager
import tv.vhx.profile.ProfileFragment
import tv.vhx.search.SearchFragment
import tv.vhx.ui.subscription.LaunchOptions
import tv.vhx.ui.subscription.SubscriptionActivity
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.Branded
import tv.vhx.util.chromecast.ThemeMediaRouteButton

/**
 * The home screen on phones (and, through HomeTabletActivity, tablets): the tabs with their screens, the
 * screens opened on top of them, the splash, deep links, the welcome gate and the player.
 */
open class HomeActivity : VimeoOttPlayerActivity() {

    companion object {
        const val SPLASH_SCREEN_DURATION = 1500
        private const val EXTRA_FROM_SIGN_OUT = "fromSignOut"
        private const val EXTRA_LAUNCH_VIDEO = "LaunchVideoExtra"
        private const val EXTRA_LAUNCH_COLLECTION = "LaunchCollectionExtra"
        private const val STATE_CURRENT_TAB = "HomeActivity.currentTab"
    }

    /** The screen of each tab; a tab whose screen is not in the app is hidden. */
    private val tabScreens: Map<HomeTabBarItem, () -> Fragment> = mapOf(
        HomeTabBarItem.BROWSE to { BrowseFragment() },
        HomeTabBarItem.SEARCH to { SearchFragment() },
        HomeTabBarItem.LISTS to { ListsFragment() },
        HomeTabBarItem.PROFILE to { ProfileFragment() }
    )

    var branchSessionStarted = false

    /** Whether a user is signed in; emits on every change. */
    val authenticationLiveData = MutableLiveData<Boolean>()

    var currentTab = HomeTabBarItem.BROWSE
        private set

    private val disposables = CompositeDisposable()
    private var loadingDialog: LoadingDialog? = null
    private var tabBarFragment: HomeTabBarFragment? = null
    private var lastTabBarHeight = 0

    val tabBarHeight: Int?
        get() = tabBarFragment?.view?.height?.takeIf { it > 0 }

    /** The store's subscription handler, for the sign-in steps shown in this activity (the profile tab). */
    val subscriptionHandler: SubscriptionHandler? by lazy { createSubscriptionHandler() }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        tabBarFragment = (supportFragmentManager.findFragmentById(R.id.home_tab_bar) as? HomeTabBarFragment)?.apply {
            onTabSelected = { selectTab(it) }
            HomeTabBarItem.values().forEach { setTabVisible(it, tabScreens.containsKey(it)) }
            view?.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
                if (view.height != lastTabBarHeight) {
                    lastTabBarHeight = view.height
                    contentFragments.filterIsInstance<BaseFragment>().forEach { it.onTabBarHeightChanged() }
                }
            }
        }

        authenticationLiveData.value = VHXApplication.preferences.isLoggedIn

        if (savedInstanceState == null) {
            selectTab(HomeTabBarItem.BROWSE)
            if (intent.getBooleanExtra(EXTRA_FROM_SIGN_OUT, false)) hideSplashScreen()
            handleLaunchExtras(intent)
        } else {
            currentTab = HomeTabBarItem.values()[savedInstanceState.getInt(STATE_CURRENT_TAB, 0)]
            tabBarFragment?.select(currentTab)
            hideSplashScreen()
        }
    }

    override fun onStart() {
        super.onStart()
        if (!branchSessionStarted) {
            initBranchSession(reInit = false)
        }
    }

    override fun onResume() {
        super.onResume()
        // A sign-in or sign-out made on another screen is passed on when coming back.
        val isLoggedIn = VHXApplication.preferences.isLoggedIn
        if (authenticationLiveData.value != isLoggedIn) {
            onAuthenticationChanged(isLoggedIn)
        }
        // The subscription is looked up again, as on TV: the screens' locks follow a changed answer.
        val hadPermission = PermissionManager.hasPermission()
        PermissionManager.updatePermissionStatus(this) { hasPermission ->
            runOnUiThread { if (hasPermission != hadPermission && !isDestroyed) onAuthenticationChanged(VHXApplication.preferences.isLoggedIn) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.data != null) initBranchSession(reInit = true)
        handleLaunchExtras(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_CURRENT_TAB, currentTab.ordinal)
    }

    override fun onDestroy() {
        disposables.dispose()
        hideLoadingDialog()
        super.onDestroy()
    }

    override fun onBackPressed() {
        if ((topFragment as? BaseFragment)?.onBackPressed() == true) return
        when {
            supportFragmentManager.backStackEntryCount > 0 -> supportFragmentManager.popBackStack()
            currentTab != HomeTabBarItem.BROWSE -> selectTab(HomeTabBarItem.BROWSE)
            else -> super.onBackPressed()
        }
    }

    // MARK: Branch and launch extras

    private fun initBranchSession(reInit: Boolean) {
        val listener = BranchInitListener(this)
        if (Branch.getInstance() == null) {
            // No Branch session in this build: go on as with a launch that carried no link.
            listener.onInitFinished(null, null)
            return
        }
        Branch.sessionBuilder(this).withCallback(listener).withData(intent?.data).apply {
            if (reInit) reInit() else init()
        }
    }

    /** Opens the video or collection that a push notification (its data as the tray gives it) or a finished download names. */
    private fun handleLaunchExtras(intent: Intent) {
        intent.extras?.let { intent.replaceExtras(it.parseNotificationData()) }
        val videoId = intent.getLongExtra(EXTRA_LAUNCH_VIDEO, -1L)
        val collectionId = intent.getLongExtra(EXTRA_LAUNCH_COLLECTION, -1L)
        intent.removeExtra(EXTRA_LAUNCH_VIDEO)
        intent.removeExtra(EXTRA_LAUNCH_COLLECTION)
        when {
            collectionId > 0 -> { showLoadingDialog(); fetchAndOpenCollection(collectionId) }
            videoId > 0 -> { showLoadingDialog(); fetchAndOpenVideo(videoId) }
        }
    }

    fun fetchAndOpenVideo(videoId: Long) {
        VimeoOTTApiClient.product(BrandedManager.getBrandedProduct()).video(videoId).get()
            .map(FetchVideoDetailFunction(videoId))
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { hideLoadingDialog() }
            .subscribe({ navigateToFragment(it, videoId.toString()) }, { VHXApplication.showToast(R.string.general_no_connection_error) })
            .addTo(disposables)
    }

    fun fetchAndOpenCollection(collectionId: Long) {
        VimeoOTTApiClient.product(BrandedManager.getBrandedProduct()).collection(collectionId).get()
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { hideLoadingDialog() }
            .subscribe({ navigateToFragment(CollectionFragment.newInstance(it), collectionId.toString()) },
                { VHXApplication.showToast(R.string.general_no_connection_error) })
            .addTo(disposables)
    }

    // MARK: Splash, gate and authentication

    fun dismissSplashScreen() {
        findViewById<View>(R.id.splash_screen)?.takeIf { it.visibility == View.VISIBLE }?.let { splash ->
            splash.animate().alpha(0f).setDuration(300).withEndAction { splash.visibility = View.GONE }.start()
        }
    }

    private fun hideSplashScreen() {
        findViewById<View>(R.id.splash_screen)?.visibility = View.GONE
    }

    /** After the splash: a signed-out user meets the welcome gate unless browsing is enabled. */
    fun launchSubscriptionGateIfNeeded() {
        val preferences = VHXApplication.preferences
        if (preferences.isLoggedIn || preferences.isBrowsingEnabled || Branded.hideWelcomeGate) {
            dismissSplashScreen()
        } else {
            launchSubscriptionGate()
        }
    }

    /** Opens the welcome gate (sign in, sign up, subscribe); a passed gate comes back through onActivityResult. */
    fun launchSubscriptionGate(options: LaunchOptions = LaunchOptions()) {
        dismissSplashScreen()
        startActivityForResult(SubscriptionActivity.newIntent(this, options), SubscriptionActivity.REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SubscriptionActivity.REQUEST_CODE && resultCode == RESULT_OK) onSubscribeSuccess()
    }

    /** Called by the gate once the user has signed in or subscribed: the screen tapped from stays open, else Browse shows. */
    fun onSubscribeSuccess() {
        onAuthenticationChanged(VHXApplication.preferences.isLoggedIn)
        if (supportFragmentManager.backStackEntryCount == 0) selectTab(HomeTabBarItem.BROWSE)
    }

    fun signOutPressed() {
        VHXApplication.signOut()
        VHXApplication.restart(this)
    }

    private fun onAuthenticationChanged(isLoggedIn: Boolean) {
        authenticationLiveData.value = isLoggedIn
        supportFragmentManager.fragments.filterIsInstance<AuthenticationObserver>()
            .forEach { it.onAuthenticateStateChanged(isLoggedIn) }
    }

    fun showLoadingDialog() {
        hideLoadingDialog()
        loadingDialog = LoadingDialog.show(this)
    }

    private fun hideLoadingDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    // MARK: Tabs and navigation

    /** The fragments of the content area, bottom first. */
    private val contentFragments: List<Fragment>
        get() = supportFragmentManager.fragments.filter { it.id == R.id.tab_content_container && it.isAdded && !it.isRemoving }

    private val topFragment: Fragment?
        get() = contentFragments.lastOrNull { !it.isHidden }

    fun isFragmentVisible(fragment: Fragment) = topFragment == fragment

    /** The visible fragment under [fragment], which a modal blurs. */
    fun findFragmentBehind(fragment: Fragment): Fragment? {
        val fragments = contentFragments
        val index = fragments.indexOf(fragment)
        return if (index > 0) fragments.subList(0, index).lastOrNull { !it.isHidden } else null
    }

    fun selectTab(item: HomeTabBarItem) {
        val screen = tabScreens[item] ?: return
        clearNavigationStack()
        val fragmentManager = supportFragmentManager
        fragmentManager.beginTransaction().apply {
            HomeTabBarItem.values().filter { it != item }.forEach { other ->
                fragmentManager.findFragmentByTag(other.name)?.let { hide(it) }
            }
            fragmentManager.findFragmentByTag(item.name)?.let { show(it) }
                ?: add(R.id.tab_content_container, screen(), item.name)
        }.commitNow()
        currentTab = item
        tabBarFragment?.select(item)
    }

    /**
     * Shows [fragment] on top of the current screen, which Back brings back. A modal keeps the screen under
     * it visible (it blurs it); any other fragment hides it. [sharedElement] moves into the new screen's view
     * named [BaseFragment.SHARED_ELEMENT_NAME]; [anims] are enter, exit, pop enter and pop exit animations.
     */
    fun navigateToFragment(fragment: Fragment, tag: String? = null, sharedElement: View? = null, anims: IntArray? = null) {
        if (supportFragmentManager.isStateSaved) return
        val top = topFragment
        supportFragmentManager.beginTransaction().apply {
            setReorderingAllowed(true)
            anims?.let { setCustomAnimations(it[0], it[1], it[2], it[3]) }
            sharedElement?.let { view ->
                if (ViewCompat.getTransitionName(view) == null) ViewCompat.setTransitionName(view, BaseFragment.SHARED_ELEMENT_NAME)
                addSharedElement(view, BaseFragment.SHARED_ELEMENT_NAME)
            }
            if (fragment !is ModalBaseFragment) top?.let { hide(it) }
            add(R.id.tab_content_container, fragment, tag)
            addToBackStack(tag)
        }.commit()
    }

    /** Closes every screen opened on top of the tabs. */
    fun clearNavigationStack() {
        if (!supportFragmentManager.isStateSaved && supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    /** Shows the cast button in [menu] (hidden when the brand disables casting). */
    fun setUpMediaRouteButton(menu: Menu, itemId: Int) {
        val item = menu.findItem(itemId) ?: return
        item.isVisible = !Branded.disableChromeCast
        if (item.isVisible) {
            item.actionView = ThemeMediaRouteButton(this).apply {
                routeSelector = MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast(getString(R.string.chromecast_receiver_id)))
                    .build()
            }
        }
    }
}
