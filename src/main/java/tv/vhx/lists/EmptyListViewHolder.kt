package tv.vhx.lists

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.Branded
import tv.vhx.util.ui.theme.ThemeManager

class EmptyListViewHolder(
    view: View,
    private val actionListener: ActionListener
) : RecyclerView.ViewHolder(view) {

    /**
     * Runs again each time the holder is recycled. setOnClickListener replaces the previous
     * listener, so listeners do not pile up.
     */
    fun bind(@DrawableRes iconRes: Int, @StringRes titleRes: Int, isSubscriber: Boolean) {
        val preferences = VHXApplication.preferences
        val isLoggedIn = preferences.isLoggedIn
        // The icon
        itemView.findViewById<ImageView>(R.id.empty_icon).apply {
            this.setImageDrawable(ThemeManager.getTintedDrawable(context, iconRes, ThemeManager.getAttributeColor(context, R.attr.primaryTextColor)))
        }

        // The heading text
        itemView.findViewById<TextView>(R.id.title_text).setText(titleRes)

        // The first button
        itemView.findViewById<TextView>(R.id.start_exploring_button).apply {
            // Hidden for subscribers whatever text is chosen below.
            visibility = if (isSubscriber) View.GONE else View.VISIBLE

            // Determine text for button
            val textResId = if (isLoggedIn) {
                // Whether the user is logged in will determine which text to show on this button:
                // -> CTA for onboarding process ( go to Purchase view )
                when {
                    // Order matters: AVOD wins over pending purchase data, and pending data wins
                    // over free trial.
                    Branded.isAvod -> R.string.subscription_start_create_account_button_avod
                    preferences.pendingSubscriptionPurchaseData != null -> R.string.subscription_resume_registration_button
                    Branded.hasFreeTrial -> R.string.subscription_create_account_button_free_trial
                    else -> R.string.subscription_subscribe_button
                }
            } else {
                // We send non-logged users directly to explore and learn more about the app
                R.string.library_empty_state_explore_button
            }

            text = resources.getString(textResId)

            // The click action follows the chosen text: the explore string goes to explore, and
            // any other string goes to sign up.
            when(textResId){
                R.string.library_empty_state_explore_button -> {
                    // One second (1000 ms). Taps during that window hit a disabled button and do
                    // nothing.
                    val debounceTimeMs = TimeUnit.SECONDS.toMillis(1)
                    setOnClickListener {
                        // Disable button and set it to re-enable after debounce time.
                        isEnabled = false
                        postDelayed(
                                { isEnabled = true }, debounceTimeMs)

                        actionListener.onExploreBtnClicked()
                    }
                }
                else -> {
                    val debounceTimeMs = TimeUnit.SECONDS.toMillis(1)
                    setOnClickListener {
                        // Disable button and set it to re-enable after debounce time.
                        isEnabled = false
                        postDelayed(
                                { isEnabled = true }, debounceTimeMs)

                        actionListener.onSignUpBtnClicked()
                    }
                }
            }

        }

        // The second "sign in" button
        itemView.findViewById<TextView>(R.id.sign_in_no_items_button).apply {
            // Only the text is set here; the next block finds the same view and sets its
            // visibility and click.
            text = if (Branded.signInOnly) {
                resources.getString(R.string.library_empty_state_sign_in_text_sign_in_only)
            } else {
                resources.getString(R.string.library_empty_state_sign_in_text)
            }
        }
        itemView.findViewById<TextView>(R.id.sign_in_no_items_button).apply {
            // Shown only to logged-out users, so the explore branch above and this button appear
            // together.
            visibility = if (isLoggedIn) View.GONE else View.VISIBLE
            val debounceTimeMs = TimeUnit.SECONDS.toMillis(1)
            setOnClickListener {
                // Disable button and set it to re-enable after debounce time.
                isEnabled = false
                postDelayed(
                        { isEnabled = true }, debounceTimeMs)

                actionListener.onSignUpBtnClicked()
            }
        }
    }

    interface ActionListener {
        fun onExploreBtnClicked()
        fun onSignUpBtnClicked()
    }
}
