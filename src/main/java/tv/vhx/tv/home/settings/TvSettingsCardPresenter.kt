/*
 * Presents settings actions as TvSettingsCardView cards. Each item is cast to
 * TvSettingsGridFragment.Action, and its drawable becomes the icon and its title the text. While a
 * user is logged in, the authentication action instead shows the sign-out text with the user's
 * email on a smaller second line. Unbinding clears the icon drawable.
 */
package tv.vhx.tv.home.settings

import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter

import tv.vhx.R
import tv.vhx.VHXApplication

class TvSettingsCardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val context = parent.context
        return ViewHolder(TvSettingsCardView(context))
    }

    override fun onBindViewHolder(holder: Presenter.ViewHolder, item: Any?) {
        // A null item is not bound, so the view keeps whatever it showed before.
        if (item != null) {
            (holder as ViewHolder).bind(item)
        }
    }

    override fun onUnbindViewHolder(holder: Presenter.ViewHolder?) {
        (holder as ViewHolder).unbind()
    }

    class ViewHolder(view: View) : Presenter.ViewHolder(view) {
        companion object {
            const val EMAIL_SIZE_FACTOR = 0.8
        }

        /**
         * Builds the sign-out text plus a newline plus the email, and shrinks only the email part
         * to 80% of the title's current text size; for example, a 30px title gives a 24px email.
         * The span begins at the first place the email occurs in the combined string and uses
         * flags 0.
         */
        private fun getEmailSpanString(email: String): SpannableString {
            val string = "${view.context.getString(R.string.settings_option_sign_out_text)}\n${email}"
            val targetSize = (view.findViewById<AppCompatTextView>(R.id.settingsCardTitle).textSize * EMAIL_SIZE_FACTOR).toInt()
            val beginEmailAt = string.indexOf(email)
            return SpannableString(string).apply {
                setSpan(
                    AbsoluteSizeSpan(targetSize),
                    beginEmailAt,
                    beginEmailAt + email.length,
                    0
                )
            }
        }

        fun bind(action: Any) {
            view.apply {
                // Casts the item in place, so any item that is not an Action throws
                // ClassCastException here.
                action as TvSettingsGridFragment.Action
                findViewById<AppCompatImageView>(R.id.settingsCardIcon).setImageDrawable(ContextCompat.getDrawable(context, action.drawableRes))
                // The email variant is used only when both hold: the user is logged in and the
                // action is the Authentication action.
                if (VHXApplication.preferences.isLoggedIn && action is TvSettingsGridFragment.Action.Authentication) {
                    findViewById<AppCompatTextView>(R.id.settingsCardTitle).text = getEmailSpanString(VHXApplication.preferences.userEmail)
                } else {
                    findViewById<AppCompatTextView>(R.id.settingsCardTitle).text = action.title
                }
            }
        }

        fun unbind() {
            view.findViewById<AppCompatImageView>(R.id.settingsCardIcon).setImageDrawable(null)
        }
    }
}
