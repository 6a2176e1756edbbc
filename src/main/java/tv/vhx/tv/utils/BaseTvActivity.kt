/*
 * Hosts a TV screen's content fragment, supplied by a subclass, in the frame of a themed base
 * layout, and puts a subscription gate over it when the user has neither enabled browsing nor
 * signed in. onCreate applies the theme, seeds authenticationLiveData from the stored login state,
 * inflates the layout and then commits the content fragment, which may in turn launch the gate.
 * Later, updatePermission re-reads login and permission state and pushes a new value to
 * authenticationLiveData only when one of them changed.
 */
package tv.vhx.tv.utils

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.permission.PermissionManager
import tv.vhx.tv.subscription.TvSubscriptionFragment
import tv.vhx.util.Branded
import tv.vhx.util.ui.theme.ThemeManager

abstract class BaseTvActivity : AppCompatActivity() {

    /**
     * Observers get the login state seeded in onCreate, and after that only the changes reported
     * by updatePermission.
     */
    val authenticationLiveData = MutableLiveData<Boolean>()
    val contentFragment: Fragment? get() = supportFragmentManager.findFragmentByTag(CONTENT_FRAGMENT_TAG)
    private var isAuthenticated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so that the inflated layout picks it up.
        setTheme(ThemeManager.getTvBrowseThemeBasedOnLuminosity())
        isAuthenticated = VHXApplication.preferences.isLoggedIn
        authenticationLiveData.value = isAuthenticated
        setContentView(layoutContentId)
        if (VHXApplication.isUsingQaServer) {
            val serverInfo = findViewById<AppCompatTextView>(R.id.serverInfo)
            serverInfo.visibility = View.VISIBLE
            serverInfo.text = String.format(getString(R.string.tv_qa_server_info), VHXApplication.preferences.baseUrl)
        }
        commitContentFragment()
        if (Branded.hideWelcomeGate) {
            VHXApplication.preferences.isBrowsingEnabled = true
        }
    }

    open val layoutContentId: Int
        get() = R.layout.activity_tv_base

    abstract fun instantiateContentFragment(): Fragment

    private fun commitContentFragment() {
        // The tag lookup finds a content fragment that the fragment manager restored after
        // recreation, so a second one is never added on top of it.
        if (contentFragment == null) {
            val transaction = supportFragmentManager.beginTransaction()
            supportFragmentManager.findFragmentByTag(ERROR_FRAGMENT_TAG)?.let {
                transaction.remove(it)
            }
            transaction.add(R.id.main_frame, instantiateContentFragment(), CONTENT_FRAGMENT_TAG)
            // commitNow adds the content fragment synchronously, so it is already in the fragment
            // list that the gate hides straight after.
            transaction.commitNow()
            if (!Branded.hideWelcomeGate) {
                launchSubscriptionGateIfNeeded()
            }
        }
    }

    private fun launchSubscriptionGateIfNeeded() {
        if (!VHXApplication.preferences.isBrowsingEnabled && !VHXApplication.preferences.isLoggedIn) {
            val transaction = supportFragmentManager.beginTransaction()
            val subscriptionFragment = TvSubscriptionFragment.newInstance(
                TvSubscriptionFragment.LaunchMode.START
            )

            // Hide all visible fragments before launching the subscription gate
            supportFragmentManager.fragments
                .filter { !it.isHidden }
                .forEach { transaction.hide(it) }

            transaction.add(R.id.main_frame, subscriptionFragment, TvSubscriptionFragment::class.java.name)
            // Because the transaction is on the back stack, Back pops it, which removes the gate
            // and shows again the fragments it hid.
            transaction.addToBackStack(TvSubscriptionFragment::class.java.name)
            transaction.commit()
        }
    }

    fun signOut() {
        VHXApplication.signOut()
        VHXApplication.restart(this)
    }

    fun updatePermission() {
        val isNowAuthenticated = VHXApplication.preferences.isLoggedIn
        // Login and permission state are captured before the asynchronous update so the callback
        // can compare old values with new ones. postValue, unlike setting value, may be called
        // from a background thread.
        val hadPermission = PermissionManager.hasPermission()

        PermissionManager.updatePermissionStatus(this) {
            if (isAuthenticated != isNowAuthenticated || hadPermission != it) {
                isAuthenticated = isNowAuthenticated
                authenticationLiveData.postValue(isAuthenticated)
            }
        }
    }

    companion object {
        private const val ERROR_FRAGMENT_TAG = "BaseTvActivity.ErrorFragment"
        private const val CONTENT_FRAGMENT_TAG = "BaseTvActivity.ContentFragment"
    }
}
