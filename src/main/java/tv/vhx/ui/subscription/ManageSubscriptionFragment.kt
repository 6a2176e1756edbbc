/*
 * Shows how the stored customer can manage the subscription matching Branded.id, choosing by the
 * product's platform string. API or WEB opens Branded.website. ANDROID shows a platform message
 * and opens the Play subscriptions page. Any other platform shows the message and hides the
 * button. With no customer or no matching product the inflated view is left untouched, but the
 * screen analytics event is still sent.
 */
package tv.vhx.ui.subscription

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.Product
import tv.vhx.extension.lazyBind
import tv.vhx.util.Branded
import java.util.concurrent.TimeUnit

class ManageSubscriptionFragment : Fragment() {

    companion object {
        /**
         * Play Store account page opened only for subscriptions on the ANDROID platform.
         */
        const val GOOGLE_PLAY_SUBS_URI = "https://play.google.com/store/account/subscriptions"
    }

    /**
     * lazyBind yields nullable views, so each use below is wrapped in let and a missing view just
     * skips that step.
     */
    private val manageSubscriptionButton: View? by lazyBind(R.id.manage_subscription_button)
    private val manageSubscriptionMessage: TextView? by lazyBind(R.id.manage_subscription_message)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_manage_subscriptions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val customer = VHXApplication.preferences.customer
        customer?.let {

            val product = customer.getSubscriptionFor(Branded.id)
            product?.let {

                // Compares raw strings against each enum's platform field. A WEB product sets only
                // the button and leaves the message text as inflated.
                when(product.platform) {
                    Product.SubscriptionPlatform.API.platform,
                    Product.SubscriptionPlatform.WEB.platform -> {
                        manageSubscriptionButton?.let {
                            setupClickToOpen(it, Branded.website)
                        }
                    }
                    Product.SubscriptionPlatform.ANDROID.platform -> {
                        manageSubscriptionMessage?.let {
                            setupTextForPlaform(it, product.platform)
                        }
                        manageSubscriptionButton?.let {
                            setupClickToOpen(it, GOOGLE_PLAY_SUBS_URI)
                        }
                    }
                    else -> {
                        manageSubscriptionMessage?.let {
                            // A null platform is shown as an empty string rather than the word
                            // null.
                            setupTextForPlaform(it, product.platform ?: "")
                        }
                        manageSubscriptionButton?.let {
                            // INVISIBLE keeps the button's layout space, unlike GONE.
                            it.visibility = View.INVISIBLE
                        }
                    }
                }
            }
        }

        AnalyticsClient.sendScreenEvent(Screen.SETTINGS_MANAGE_SUBSCRIPTION)
    }

    private fun setupTextForPlaform(textView: TextView, platform: String?) {
        // The platform string fills the placeholder in the localized message format.
        textView.text = String.format(getString(R.string.settings_manage_subscription_platforms_message_text), platform)
    }

    private fun setupClickToOpen(view: View, uri: String) {
        // One second, which is 1000 ms.
        val DELAY_MILLIS = TimeUnit.SECONDS.toMillis(1)

        view.setOnClickListener(object: View.OnClickListener {

            override fun onClick(v: View?) {
                // Disable briefly to ignore repeated taps
                view.isEnabled = false

                // Posted to the view's own message queue, which re-enables the button one second
                // after the tap.
                view.postDelayed(object: Runnable {
                    override fun run() {
                        view.isEnabled = true
                    }
                }, DELAY_MILLIS)

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

                // startActivity throws ActivityNotFoundException if no installed app handles the
                // URI.
                startActivity(intent)
            }
        })
    }
}
