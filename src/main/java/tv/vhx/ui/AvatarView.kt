/*
 * Shows an avatar image and an initials text fallback drawn over the theme's avatar mask.
 * Inflating view_avatar into this layout in init supplies both child views, which the public
 * methods then fill.
 */
package tv.vhx.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import java.util.Locale
import tv.vhx.R
import tv.vhx.util.imaging.ImageHelper
import tv.vhx.util.ui.theme.ThemeManager

class AvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    RelativeLayout(context, attrs, defStyleAttr) {

    private val avatarImageView: ImageView
    private val avatarTextView: TextView

    init {

        LayoutInflater.from(context).inflate(R.layout.view_avatar, this, true)

        avatarImageView = findViewById(R.id.avatar_image_view)
        avatarTextView = findViewById(R.id.avatar_text_view)
        avatarTextView.background = ThemeManager.getAvatarMaskDrawable(context)
    }

    fun setInitialsFromString(target: String) {
        // Splits at the first space only, so "ab cd ef" gives "ab" and "cd ef", producing "AC"; an
        // empty part adds nothing.
        avatarTextView.text = target.split(' ', limit = 2).fold(
                initial = "",
                operation = { acc, initial -> acc + (initial.firstOrNull() ?: "") }).uppercase(Locale.getDefault())
    }

    /**
     * Returns null without loading anything when the URL is null.
     */
    fun loadAvatarFromUrl(urlString: String?): Unit? {
        return urlString?.let { ImageHelper.loadAvatar(avatarImageView, urlString) }
    }
}
