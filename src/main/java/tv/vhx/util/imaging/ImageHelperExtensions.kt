package tv.vhx.util.imaging

import android.widget.ImageView
import androidx.annotation.DrawableRes
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Load image into imageView from the given URL using the ImageHelper utility class
 * @param url String URL of the image we want to load
 * @param placeholder Int resource ID of the placeholder image that should display during the loading process
 */
fun ImageView.loadImage(
    url: String?,
    @DrawableRes placeholder: Int = ThemeManager.getPlaceholderDrawable(this.context)
) {
    // The placeholder default is computed on each call from this view's context, so it follows the
    // current theme.
    ImageHelper.load(this, url, placeholder)
}
