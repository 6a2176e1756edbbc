/*
 * Shows Items as featured cards in a Leanback row. The presenter wraps each FeaturedImageCardView
 * in a FeaturedViewHolder and sends every bind to either bind or unbind. bind either stretches the
 * background through a shared full-image constraint set, or fills the subtitle, description and
 * live badge from Video or Collection data. It then loads the background image with Glide and sets
 * the lock icon. unbind restores the shared default constraints and clears every field, so a
 * recycled card shows nothing stale. Both constraint sets sit in one companion object shared by
 * every holder.
 */
package tv.vhx.tv.home.explore.featured

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.leanback.widget.Presenter

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.vimeo.player.vhx.model.VHXVideoInfo

import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.formattedCount
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.live.LiveInfo
import tv.vhx.api.models.live.liveInfo
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.formattedDurationSuffixed
import tv.vhx.permission.PermissionManager
import tv.vhx.ui.live.LiveBadgeView
import tv.vhx.util.imaging.GlideApp

class FeaturedCardPresenter : Presenter() {

    companion object {
        private const val CROSS_FADE_DURATION = 200

        /**
         * Cross-fading lets the previous drawable fade out while the new one fades in over the
         * same 200 ms, instead of the new image simply being drawn on top.
         */
        private val CROSS_FADE_FACTORY = DrawableCrossFadeFactory.Builder(CROSS_FADE_DURATION)
            .setCrossFadeEnabled(true)
            .build()
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        return FeaturedViewHolder(FeaturedImageCardView(parent.context))
    }

    /**
     * A non-Item value, null included, blanks the card instead of leaving the old content. Both
     * casts rely on the holder having been made by onCreateViewHolder.
     */
    override fun onBindViewHolder(holder: ViewHolder, item: Any?) {
        if (item is Item) {
            (holder as FeaturedViewHolder).bind(item)
        }
        else {
            (holder as FeaturedViewHolder).unbind()
        }
    }

    override fun onUnbindViewHolder(holder: ViewHolder) {
        (holder as? FeaturedViewHolder)?.unbind()
    }

    class FeaturedViewHolder(view: FeaturedImageCardView) : ViewHolder(view) {

        companion object {
            /**
             * This starts empty and is filled by each holder's init, so every card is assumed to
             * share one container layout.
             */
            val defaultConstraintSet by lazy {
                ConstraintSet()
            }

            /**
             * This copies defaultConstraintSet the first time it is read. That read only happens
             * in bind, after at least one init has filled the default set. It widens the image to
             * MATCH_PARENT and hides the gradient.
             */
            val fullImageConstraintSet by lazy {
                ConstraintSet().apply {
                    clone(defaultConstraintSet)

                    constrainWidth(R.id.backgroundImage, ViewGroup.LayoutParams.MATCH_PARENT)
                    setVisibility(R.id.backgroundImageGradient, View.INVISIBLE)
                }
            }
        }

        init {
            // Each new holder re-clones its container into the shared set, overwriting whatever
            // the previous holder stored.
            defaultConstraintSet.clone(view.findViewById<ConstraintLayout>(R.id.container))
        }

        fun bind(item: Item) {
            view.findViewById<AppCompatTextView>(R.id.title).text = item.name

            // If we have an explicit featured image, update constraints to allow it to take up the complete featured card area
            val fullCellImage = item.additionalImages?.aspectRatio16by6?.large
            // On this path the subtitle, description and live badge are not set here, so they keep
            // the values unbind left.
            if (fullCellImage != null) {
                fullImageConstraintSet.applyTo(view.findViewById(R.id.container))
            }
            else {
                // Item types other than Video and Collection get only the title, image and lock.
                when (item) {
                    is Video -> {
                        bindVideo(item)
                    }
                    is Collection -> {
                        bindCollection(item)
                    }
                }
            }

            // post defers the load until after bind returns. The request uses the application
            // context, not the view's Activity. It loads the 16:6 image if present, otherwise the
            // large thumbnail.
            view.post {
                val glide = GlideApp.with(view.findViewById<AppCompatImageView>(R.id.backgroundImage).context.applicationContext)
                glide.load(fullCellImage ?: item.thumbnail?.large)
                    .placeholder(R.drawable.black_placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade(CROSS_FADE_FACTORY))
                    .into(view.findViewById(R.id.backgroundImage))
            }

            // Permissions
            val isExplicitlyLocked = fullCellImage == null && !PermissionManager.hasPermission(item)
            // Example: an item with no 16:6 image and no permission shows the lock. The same item
            // with a 16:6 image never shows it.
            view.findViewById<ImageView>(R.id.lock).visibility =
                if (isExplicitlyLocked) View.VISIBLE else View.INVISIBLE
        }

        fun unbind() {
            defaultConstraintSet.applyTo(view.findViewById(R.id.container))

            view.findViewById<AppCompatImageView>(R.id.backgroundImage).setImageDrawable(null)
            view.findViewById<AppCompatTextView>(R.id.title).text = ""
            view.findViewById<AppCompatTextView>(R.id.subtitle).text = ""
            view.findViewById<AppCompatTextView>(R.id.description).text = ""
            view.findViewById<LiveBadgeView>(R.id.liveBadge).visibility = View.INVISIBLE
            view.findViewById<ImageView>(R.id.lock).visibility = View.INVISIBLE
        }

        private fun bindVideo(video: Video) {
            // VOD shows its duration, an ended stream shows the live description, and any other
            // live state gets null, which clears the text.
            view.findViewById<AppCompatTextView>(R.id.subtitle).text =
                if (!video.isLiveStream) {
                    // VOD - display video duration
                    video.formattedDurationSuffixed
                }
                else if (video.liveInfo?.status == VHXVideoInfo.LiveStatus.ENDED) {
                    // Ended Livestream - display description
                    video.liveInfo?.description
                }
                else {
                    null
                }

            view.findViewById<AppCompatTextView>(R.id.description).text =
                video.shortDescription

            setupLiveInfo(video.liveInfo)
        }

        private fun bindCollection(collection: Collection) {
            view.findViewById<AppCompatTextView>(R.id.subtitle).text = collection.formattedCount

            // Collections carry no live info, so the badge stays hidden.
            view.findViewById<LiveBadgeView>(R.id.liveBadge).visibility = View.INVISIBLE
        }

        private fun setupLiveInfo(liveInfo: LiveInfo?) {
            if (liveInfo != null) {
                view.findViewById<LiveBadgeView>(R.id.liveBadge).apply {
                    visibility = View.VISIBLE

                    // STARTED and DISCONNECTED both count as live; any other status shows the
                    // badge in its not-live form.
                    isLive = liveInfo.status in setOf(VHXVideoInfo.LiveStatus.STARTED, VHXVideoInfo.LiveStatus.DISCONNECTED)

                    // An ended stream shows the localized ended text; every other status shows the
                    // live description.
                    label = when (liveInfo.status) {
                        VHXVideoInfo.LiveStatus.ENDED -> view.context.getString(R.string.video_player_live_event_ended_text)
                        else -> liveInfo.description
                    }
                }
            }
            else {
                view.findViewById<LiveBadgeView>(R.id.liveBadge).visibility = View.INVISIBLE
            }
        }
    }
}
