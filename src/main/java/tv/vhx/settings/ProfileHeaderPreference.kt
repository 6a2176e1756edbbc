/*
 * Draws the profile header row in settings from the app-wide user preferences: a blurred
 * background image, an avatar with initials, a name and an email. Binding reads those values fresh
 * each time, and refreshUserInfo only marks the row changed so the list rebinds it. When no user
 * is logged in, the name and email are cleared and hidden.
 */
package tv.vhx.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.ui.AvatarView
import tv.vhx.util.imaging.ImageHelper

class ProfileHeaderPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : Preference(context, attrs, defStyleAttr) {

    init {
        // setupUserInfo uses each view lookup without a null check, so this layout must contain
        // all five ids.
        layoutResource = R.layout.profile_header_layout
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        holder?.itemView?.let {
            setupUserInfo(it)
        }
    }

    fun refreshUserInfo() {
        // Marks the row changed so it is bound again, and the bind rereads the current user data
        // in setupUserInfo.
        notifyChanged()
    }

    private fun setupUserInfo(itemView: View) {
        itemView.findViewById<ImageView>(R.id.profile_header_background).run {
            // The same thumbnail feeds both the blurred background and the avatar.
            ImageHelper.loadBlurred(this, VHXApplication.preferences.thumbnail)
        }

        val userPicture = itemView.findViewById<AvatarView>(R.id.profile_user_picture)
        userPicture.loadAvatarFromUrl(VHXApplication.preferences.thumbnail)
        val userName = itemView.findViewById<TextView>(R.id.profile_user_name)
        val userEmail = itemView.findViewById<TextView>(R.id.profile_user_email)
        if (VHXApplication.preferences.isLoggedIn) {
            // Initials come from validUserName, while the shown name is userName.
            userPicture.setInitialsFromString(VHXApplication.preferences.validUserName)
            userName.text = VHXApplication.preferences.userName
            // A null or empty name hides the name line; the email line is shown whenever the user
            // is logged in.
            userName.visibility = if (VHXApplication.preferences.userName.isNullOrEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }
            userEmail.text = VHXApplication.preferences.userEmail
            userEmail.visibility = View.VISIBLE
        } else {
            // When logged out, the name and email are cleared and hidden, and the initials are reset.
            userPicture.setInitialsFromString("")
            userName.text = null
            userName.visibility = View.GONE
            userEmail.text = null
            userEmail.visibility = View.GONE
        }
    }
}
