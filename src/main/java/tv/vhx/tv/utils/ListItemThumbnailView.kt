/*
 * Shows an item's thumbnail in a list cell, loading the image through Glide with a cross-fade and
 * overlaying a lock, a live badge, a duration label and a watch-progress bar. bind loads the image
 * and turns on the overlays that fit the item. clear hides every overlay and sets a given
 * drawable, while setImageDrawable replaces only the image. bind makes overlays visible but never
 * hides the duration or the progress bar, so a reused view keeps earlier values for them unless
 * clear runs first.
 */
package tv.vhx.tv.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.bumptech.glide.request.transition.DrawableCrossFadeTransition
import com.bumptech.glide.request.transition.TransitionFactory
import com.vimeo.player.vhx.model.VHXVideoInfo
import tv.vhx.R
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.item.isLocked
import tv.vhx.api.models.live.liveInfo
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.formattedDuration
import tv.vhx.api.models.video.playstate.percentageViewed
import tv.vhx.ui.live.LiveBadgeView
import tv.vhx.util.Branded
import tv.vhx.util.imaging.GlideApp

class ListItemThumbnailView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the layout is
     * inflated before the findViewById fields below look up their views.
     */
    init {
        inflate(context, R.layout.view_vhx_list_item_thumbnail, this)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    private val thumbnailImageView: ImageView = findViewById(R.id.item_thumb)
    private val liveBadgeView: LiveBadgeView = findViewById(R.id.live_badge_view)
    private val progressBar: ProgressBar = findViewById(R.id.item_progress)
    private val itemDuration: TextView = findViewById(R.id.item_duration)
    private val lockView: View = findViewById(R.id.lock)

    fun clear(thumbDrawable: Drawable? = null) {
        lockView.visibility = INVISIBLE
        liveBadgeView.visibility = INVISIBLE
        progressBar.visibility = INVISIBLE
        itemDuration.visibility = INVISIBLE
        thumbnailImageView.setImageDrawable(thumbDrawable)
    }

    fun bind(item: Item,
             showProgress: Boolean = false,
             forceCrossFade: Boolean = true) {
        // Loading with the application context ties the request to the application rather than to
        // an activity's lifecycle.
        val glideRequest = GlideApp.with(thumbnailImageView.context.applicationContext)
            .load(item.listThumbnailOrBlank)
            .placeholder(defaultPlaceholder)
        // With forceCrossFade, the factory returns the same fixed transition for every load, so
        // even images from Glide's memory cache fade in. The standard crossfade factory skips the
        // animation for memory-cache loads.
        if (forceCrossFade) {
            glideRequest.transition(DrawableTransitionOptions.with(TransitionFactory<Drawable> { _, _ -> CROSS_FADE_TRANSITION }))
        } else {
            glideRequest.transition(DrawableTransitionOptions.withCrossFade(CROSS_FADE_FACTORY))
        }
        glideRequest.into(thumbnailImageView)

        lockView.visibility = if (item.isLocked) VISIBLE else INVISIBLE

        if (item is Video && item.isLiveStream) {
            liveBadgeView.visibility = VISIBLE
            // The badge shows the live state only while the stream status is STARTED. Any other
            // status, or a missing one, shows it as not live.
            liveBadgeView.isLive = item.liveInfo?.status == VHXVideoInfo.LiveStatus.STARTED
        } else if (item is Video) { // VOD
            liveBadgeView.visibility = INVISIBLE

            // Set duration
            val duration = item.formattedDuration
            if (!duration.isNullOrBlank()) {
                itemDuration.text = duration
                if (itemDuration.visibility != VISIBLE) {
                    itemDuration.visibility = VISIBLE
                }
            }

            // Set progress
            val percentageViewed = item.playState?.percentageViewed ?: 0
            // A missing play state counts as 0, so the bar appears only when progress is requested
            // and part of the video was watched; for example, 40 sets the progress to 40.
            if (showProgress && percentageViewed > 0) {
                progressBar.progress = percentageViewed
                progressBar.visibility = VISIBLE
            }
        }
    }

    fun setImageDrawable(drawable: Drawable?) {
        thumbnailImageView.setImageDrawable(drawable)
    }

    companion object {
        private const val CROSS_FADE_DURATION = 200

        private val CROSS_FADE_FACTORY = DrawableCrossFadeFactory.Builder(CROSS_FADE_DURATION)
            .setCrossFadeEnabled(true)
            .build()

        @JvmField
        val CROSS_FADE_TRANSITION = DrawableCrossFadeTransition(CROSS_FADE_DURATION, false)

        /**
         * Chosen once, on first use, depending on whether the brand has a standard colour.
         */
        private val defaultPlaceholder: Int by lazy {
            if (Branded.hasStandardColor()) {
                R.drawable.placeholder_list_item_branded
            } else {
                R.drawable.placeholder_list_item
            }
        }
    }
}
