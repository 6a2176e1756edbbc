/*
 * Hosts the TV home screen: a TvHomeFragment is the content, and further screens are layered over
 * it in the activity's fragment manager by navigateToFragment, one back stack entry each. onCreate
 * starts one-off work (view model refreshes, the Amazon purchase listener, analytics settings, the
 * marketing opt-in default), and its subscriptions sit in compositeDisposable, which onStop
 * clears. Lifecycle events and activity results go to the subscription handler made in onStart.
 * Input is routed by fragment order: the last visible playback fragment sees keys and motion
 * first, and back first reopens the home headers before popping.
 */
package tv.vhx.tv.home

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.amazon.device.iap.PurchasingService

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.extension.addToContainer
import tv.vhx.extension.createSubscriptionHandler
import tv.vhx.inapp.AmazonSubscriptionHandler
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.tv.TvBaseFragment
import tv.vhx.tv.home.explore.TvBrowseViewModel
import tv.vhx.tv.home.library.TvLibraryFragment
import tv.vhx.tv.home.library.TvLibraryViewModel
import tv.vhx.tv.home.search.TvSearchFragment
import tv.vhx.tv.home.search.TvSearchViewModel
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.tv.subscription.TvSubscriptionFragment
import tv.vhx.tv.utils.BaseTvActivity
import tv.vhx.util.Branded
import androidx.lifecycle.ViewModelProviders

class TvHomeActivity : BaseTvActivity() {

    /**
     * Only onCreate fills this and onStop clears it, so after a stop and restart this work is not
     * started again.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Callers use safe calls, so until onStart creates the handler, forwarding to it does nothing.
     */
    var subscriptionHandler: SubscriptionHandler? = null

    /**
     * Null when the content fragment is missing or of another type, which makes navigateToTab
     * return false.
     */
    private fun getHomeFragment(): TvHomeFragment? = contentFragment as? TvHomeFragment

    override fun onStart() {
        super.onStart()
        // The null check keeps one handler across stop and start cycles instead of making a new
        // one each time the activity becomes visible.
        if (subscriptionHandler == null) {
            subscriptionHandler = createSubscriptionHandler()
        }

        // Remove Splash screen.
        dismissSplashScreen()
    }

    override fun instantiateContentFragment(): Fragment = TvHomeFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)

        if (VHXApplication.preferences.firstTimeLaunchingApp()) {
            AnalyticsClient.sendEvent(PlatformEventType.INSTALL)
        }

        // The browse and library models begin loading here, while the search model is only created
        // under this activity's scope.
        val viewModelProvider = ViewModelProviders.of(this)

        viewModelProvider.get(TvBrowseViewModel::class.java).refresh()
        viewModelProvider.get(TvLibraryViewModel::class.java).refresh()
        viewModelProvider.get(TvSearchViewModel::class.java)

        // The listener is registered only for Amazon installs with at least one configured
        // subscription id.
        if (VHXApplication.wasInstalledFromAmazon && Branded.subscriptionIds.isNotEmpty()) {
            PurchasingService.registerListener(applicationContext, AmazonSubscriptionHandler.amazonPurchasingListener)
        }

        AnalyticsClient.updateIntegrationsSettings().forEach { it.addToContainer(compositeDisposable) }

        // The error callback is empty, so on failure nothing is stored and the preference keeps
        // its previous value.
        VimeoOTTApiClient.publicApi
                .getMarketingOpInDefault()
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe({ marketingOptIn ->
                    VHXApplication.preferences.setMarketingOptInDefault(marketingOptIn.default)
                }, {
                })
                .addToContainer(compositeDisposable)
    }

    override fun onResumeFragments() {
        super.onResumeFragments()

        // Make sure focus gets set correctly on the visible fragment.
        val fragment = supportFragmentManager.fragments.lastOrNull { !it.isHidden }
        // With no visible fragment, or one without a view yet, focus is left as it is.
        fragment?.view?.requestFocus()
    }

    override fun onResume() {
        super.onResume()

        subscriptionHandler?.onResume()
        // Removing first keeps one observer for this activity, though onResume may run many times.
        RestClient.getInvalidRefreshTokenLiveData()?.removeObservers(this)
        RestClient.getInvalidRefreshTokenLiveData()?.observe(this, Observer<String> {
            // The emitted value is ignored; the dialog opens only when the stored refresh token
            // equals "invalid_token".
            if (VHXApplication.preferences.getPrivateOAuthToken()?.refreshToken == "invalid_token") {
                val tvFullScreenDialog = TvFullScreenDialog()
                tvFullScreenDialog.header = VHXApplication.getString(R.string.general_errors_generic_title_error)
                tvFullScreenDialog.title = VHXApplication.getString(R.string.general_errors_invalid_token_message_error)
                val signOut = {
                    VHXApplication.signOut()
                    VHXApplication.restart(this)
                }
                // Both dismissing and confirming sign out and restart, so every way of closing the
                // dialog ends the session.
                tvFullScreenDialog.setOnDismissListener { signOut() }
                tvFullScreenDialog.setupConfirmButton(R.string.general_ok_button, signOut)
                tvFullScreenDialog.show(supportFragmentManager)
            }
        })
    }

    override fun onStop() {
        super.onStop()
        compositeDisposable.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        subscriptionHandler?.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        subscriptionHandler?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {

        val fragmentManager = supportFragmentManager

        val topFragment = fragmentManager.fragments.last()

        if (topFragment is TvHomeFragment) {
            // From a content row, back first slides the headers in; only a later back with the
            // headers showing goes further.
            if (!topFragment.isShowingHeaders) {
                topFragment.startHeadersTransition(true)
                return
            }
        }

        // A TvBaseFragment may consume back itself; otherwise the library hook runs and the
        // default handling pops the back stack.
        if (topFragment !is TvBaseFragment || !topFragment.onBackPressed()) {
            // Notify the library fragment when it is the last child of the home fragment.
            getHomeFragment()?.childFragmentManager?.fragments?.last()?.let {
                (it as? TvLibraryFragment)?.onReturn()
            }
            super.onBackPressed()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // topFragment() goes one level down, so a search fragment that is a child of the top
        // fragment is reached.
        val topFragment = topFragment()
        return when {
            // The search fragment handles the key first; a false or null result falls through to
            // the default handling.
            topFragment is TvSearchFragment ->
                (topFragment.onKeyDown(keyCode, event) == true || super.onKeyDown(keyCode, event))
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        val fragment = supportFragmentManager.fragments.lastOrNull { it is TvPlaybackFragment && !it.isHidden } as? TvPlaybackFragment
        return fragment?.onGenericMotionEvent(event) ?: false
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Let the visible playback fragment handle keys first.
        val fragment = supportFragmentManager.fragments.lastOrNull { it is TvPlaybackFragment && !it.isHidden } as? TvPlaybackFragment
        // If the fragment consumes the key, normal dispatch, including onKeyDown above, never
        // runs.
        return (fragment?.dispatchKeyEvent(event) ?: false) || super.dispatchKeyEvent(event)
    }

    private fun topFragment(): Fragment? {
        val topFragment = supportFragmentManager.fragments.lastOrNull() ?: return null
        return topFragment.childFragmentManager.fragments.lastOrNull() ?: topFragment
    }

    /**
     * After a SPLASH_SCREEN_DURATION delay the splash fades over animDuration, finishing at 3000 +
     * 400 = 3400 ms by default, and is then detached; a missing or hidden splash is left alone.
     */
    private fun dismissSplashScreen(animDuration: Long = SPLASH_FADE_DURATION) {
        findViewById<View>(R.id.splashscreen)?.let { splashscreen ->
            if (splashscreen.visibility == View.VISIBLE) {
                val animationLoad = splashscreen.animate()
                animationLoad.alpha(0f)
                animationLoad.duration = animDuration
                animationLoad.startDelay = SPLASH_SCREEN_DURATION
                animationLoad.withEndAction {
                    val parent = splashscreen.parent as? ViewGroup
                    parent?.removeView(splashscreen)
                }
            }
        }
    }

    /**
     * The subscription screen gets a fixed tag, so going there again reuses the existing instance;
     * other fragments get the class name plus "_" and the hash code, so each new instance is added
     * fresh.
     */
    private fun getFragmentTag(fragment: Fragment): String = when (fragment) {
        is TvSubscriptionFragment -> fragment::class.java.name
        else -> fragment::class.java.name + "_" + fragment.hashCode()
    }

    fun navigateToFragment(destination: Fragment,
                           tag: String = getFragmentTag(destination)) {
        // No transaction is begun once the activity is finishing.
        if (!isFinishing) {
            supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(NAV_ANIMATIONS[0], NAV_ANIMATIONS[1], NAV_ANIMATIONS[2], NAV_ANIMATIONS[3])
                // Every visible fragment, the home content included, is hidden so only the
                // destination shows; popping this entry reverses the hide.
                supportFragmentManager.fragments.filter { !it.isHidden }.forEach {
                    hide(it)
                }
                // A fragment already holding the tag is shown again instead of being added twice,
                // and the destination argument then goes unused.
                supportFragmentManager.findFragmentByTag(tag)?.let {
                    show(it)
                } ?: run {
                    add(R.id.main_frame, destination, tag)
                }
                addToBackStack(tag)
                commit()
            }
        }
    }

    fun navigateToTab(tabId: Long): Boolean {
        val fragment = getHomeFragment()
        fragment?.setSelectedTab(tabId)
        return fragment != null
    }

    override val layoutContentId: Int get() = R.layout.activity_tv_main

    companion object {
        /**
         * The order matches setCustomAnimations: enter, exit, pop enter, pop exit.
         */
        val NAV_ANIMATIONS = intArrayOf(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in_fast, R.anim.fade_out_fast)
        var SPLASH_FADE_DURATION: Long = 400
        var SPLASH_SCREEN_DURATION = 3000L
    }
}
