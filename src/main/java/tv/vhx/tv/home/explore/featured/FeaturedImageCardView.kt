package tv.vhx.tv.home.explore.featured

import android.content.Context
import android.widget.FrameLayout
import tv.vhx.R

/** A large featured card: a background image with its title, subtitle, description, live badge and lock. */
class FeaturedImageCardView(context: Context) : FrameLayout(context) {

    init {
        inflate(context, R.layout.view_tv_featured_card, this)
        isFocusable = true
    }
}
