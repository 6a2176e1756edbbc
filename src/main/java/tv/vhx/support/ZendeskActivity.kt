/*
 * Hosts HelpCenterFragment in a themed activity. It initializes Zendesk and Support only if
 * Zendesk is not yet initialized, then sets the Zendesk identity from the app's login state. The
 * companion's lastIdentity is shared across instances, so setIdentity runs only when the identity
 * differs from the last one set. Back presses pop the fragment back stack before leaving the
 * activity.
 */
package tv.vhx.support

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.disposables.CompositeDisposable
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.applyTheme
import zendesk.core.AnonymousIdentity
import zendesk.core.Identity
import zendesk.core.Zendesk
import zendesk.support.Support

@Suppress("LeakingThis")
open class ZendeskActivity : AppCompatActivity() {

    /**
     * Equality from the data class compares name and email, and that is what decides whether
     * setOnZendesk calls setIdentity again.
     */
    data class ZendeskIdentity(val name: String?, val email: String?) {
        /**
         * A null email counts as anonymous even when a name is present.
         */
        fun isAnonymous() = email == null

        private fun buildIdentity(): Identity {
            return if (isAnonymous()) {
                AnonymousIdentity()
            } else {
                AnonymousIdentity.Builder()
                    .withNameIdentifier(name)
                    .withEmailIdentifier(email)
                    .build()
            }
        }

        fun setOnZendesk() {
            // A logged-in user who reopens the activity with the same name and email skips
            // setIdentity.
            if (this != lastIdentity) {
                Zendesk.INSTANCE.setIdentity(buildIdentity())
                lastIdentity = this
            }
        }
    }

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        applyTheme()
        setContentView(R.layout.activity_support_contact)

        if (!Zendesk.INSTANCE.isInitialized) {
            val zendeskUrl = getString(R.string.zendesk_help_center_url)
            val appId = getString(R.string.zendesk_app_id)
            val clientId = getString(R.string.zendesk_oauth_client_id)
            Zendesk.INSTANCE.init(this, zendeskUrl, appId, clientId)
            Support.INSTANCE.init(Zendesk.INSTANCE)
        }

        if (VHXApplication.preferences.isLoggedIn) {
            ZendeskIdentity(VHXApplication.preferences.userName, VHXApplication.preferences.userEmail).setOnZendesk()
        } else {
            // While logged out, the anonymous identity is set only if nothing was set yet or the
            // last identity was a named one.
            if (lastIdentity == null || lastIdentity?.isAnonymous() != true) {
                ZendeskIdentity(null, null).setOnZendesk()
            }
        }

        // Start the help center fragment
        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the existing fragment, so adding one
            // again would stack a duplicate.
            supportFragmentManager.beginTransaction()
                .add(com.zendesk.sdk.R.id.container, HelpCenterFragment())
                .commit()
        }
    }

    // Allows backward navigation
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        supportFragmentManager.also {
            // Fragment entries are popped one per press, and the activity finishes only when the
            // back stack is empty.
            if (it.backStackEntryCount > 0) {
                it.popBackStack()
            } else {
                super.onBackPressed()
            }
        }
    }

    companion object {
        internal var lastIdentity: ZendeskIdentity? = null
    }

}
