package tv.vhx.util.imaging

import android.widget.ImageView
import androidx.annotation.DrawableRes
import tv.vhx.util.ui.theme.ThemeManager

object ImageHelper {

    /** Loads the image at [url] into [imageView], showing [placeholder] while loading and when there is none. */
    fun load(
        imageView: ImageView?,
        url: String?,
        @DrawableRes placeholder: Int = ThemeManager.getPlaceholderDrawable(imageView?.context)
    ) {
        imageView ?: return
        GlideApp.with(imageView.context.applicationContext)
            .load(url?.takeIf { it.isNotBlank() })
            .placeholder(placeholder)
            .error(placeholder)
            .centerCrop()
            .into(imageView)
    }

    /** Loads [url] blurred, for a background: decoded tiny, the view's scaling blurs it. */
    fun loadBlurred(imageView: ImageView, url: String?) {
        GlideApp.with(imageView.context.applicationContext).load(url?.takeIf { it.isNotBlank() }).override(24, 24).centerCrop().into(imageView)
    }

    fun loadAvatar(imageView: ImageView, url: String) {
        GlideApp.with(imageView.context.applicationContext).load(url).circleCrop().into(imageView)
    }
}
