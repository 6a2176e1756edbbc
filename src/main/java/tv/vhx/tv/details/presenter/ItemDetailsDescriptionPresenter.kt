/*
 * Fills the details description card with an item's title, an optional series title, a
 * comma-joined metadata subtitle and a plain-text description. Binding writes text and visibility
 * from the item, and setMetadata builds the subtitle from season, episode, genres, rating and
 * release year. The view holder watches title layout changes and runs a one-shot pre-draw pass.
 * That pass hides the description when the title fills its line limit, or caps the description at
 * three lines and lets it open a dialog.
 */
package tv.vhx.tv.details.presenter

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.leanback.widget.Presenter

import java.util.ArrayList
import java.util.Calendar

import tv.vhx.R
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.descriptionPlainText
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.video.Metadata
import tv.vhx.api.models.video.Video
import tv.vhx.extension.inflate
import tv.vhx.tv.details.TvItemDescriptionDialog

/**
 * A presenter that shows an item's title, metadata and description in the details view.
 */
class ItemDetailsDescriptionPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        // The layout is inflated only when a parent is given; with a null parent the holder gets a
        // null view and every text field is null.
        return DetailsDescriptionViewHolder(parent?.inflate(R.layout.tv_details_description))
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        // Any other holder or item type leaves the views as they were.
        if (viewHolder != null &&
                item != null &&
                viewHolder is DetailsDescriptionViewHolder &&
                item is Item) {

            with(item) {
                viewHolder.title?.text = name

                // A null or blank description hides the body so it takes no space.
                if (descriptionPlainText.isNullOrBlank()) {
                    viewHolder.body?.visibility = View.GONE
                } else {
                    viewHolder.body?.text = descriptionPlainText
                    viewHolder.body?.visibility = View.VISIBLE
                }

                setMetadata(viewHolder, this)
            }
        }
    }

    private fun setMetadata(viewHolder: DetailsDescriptionViewHolder, item: Item) {
        // Items that are not a MetadataHolder return here, leaving the subtitle and series title
        // untouched.
        if (item !is MetadataHolder) return

        val list = ArrayList<String>()
        if (item is Video) {
            // Videos are limited to a single-line title.
            viewHolder.title?.maxLines = 1

            val metadata: Metadata.General? = item.metadata
            metadata?.let {
                it.seriesName.let { seriesName ->
                    if (seriesName.isNullOrBlank()) viewHolder.seriesTitle?.visibility = View.GONE
                    else viewHolder.seriesTitle?.text = it.seriesName
                }

                val context = viewHolder.view.context

                // Each number becomes its label, a space and the number; for example, season 2
                // adds the season label text followed by " 2".
                val season = it.seasonNumber
                if (season != null) {
                    list.add(context.getString(R.string.general_item_detail_season_text).plus(" ").plus(season))
                }
                val episode = it.episodeNumber
                if (episode != null) {
                    list.add(context.getString(R.string.general_item_detail_episode_text).plus(" ").plus(episode))
                }
            }
        } else {
            viewHolder.seriesTitle?.visibility = View.GONE
        }

        item.let {
            it.genres?.let { genres ->
                if (!genres.isNullOrEmpty()) {
                    // All genres form one entry, each name with its first letter capitalized and a
                    // null name as an empty string; for example, drama and comedy give "Drama,
                    // Comedy".
                    list.add(genres.joinToString(transform = { it.name?.capitalize().orEmpty() }))
                }
            }

            it.ratings?.let { ratings ->
                val rating = ratings.find { localized -> localized.location.equals("us", true) } ?: ratings.lastOrNull()
                rating?.rating?.let {
                    if (it.isNotBlank()) {
                        list.add(it)
                    }
                }
            }

            it.releaseDates?.let { releaseDates ->
                val date = releaseDates.find { localized -> localized.location.equals("us", true) } ?: releaseDates.lastOrNull()
                date?.date?.let {
                    val calendar = Calendar.getInstance()
                    calendar.time = it
                    list.add(calendar.get(Calendar.YEAR).toString())
                }
            }
        }

        // Entries are joined with ", ", for example "Drama, PG, 2019"; with no entries the
        // subtitle is hidden.
        if (list.isNotEmpty()) {
            viewHolder.subtitle?.text = list.joinToString()
            viewHolder.subtitle?.visibility = View.VISIBLE

        } else {
            viewHolder.subtitle?.visibility = View.GONE
        }
    }

    override fun onUnbindViewHolder(holder: ViewHolder?) {}

    class DetailsDescriptionViewHolder(view: View?) : ViewHolder(view) {

        val seriesTitle: TextView? = view?.findViewById(R.id.seriesTitle)
        val title: TextView? = view?.findViewById(R.id.title)
        val subtitle: TextView? = view?.findViewById(R.id.subtitle)
        val body: TextView? = view?.findViewById(R.id.body)
        private var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null

        init {
            // Every title layout pass re-arms the pre-draw check, since the title's line count can
            // change after new text is bound.
            title?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    addPreDrawListener()
                }
            })
        }
        private fun addPreDrawListener() {
            // At most one pre-draw listener is registered at a time.
            if (preDrawListener != null) {
                return
            }
            preDrawListener = object : ViewTreeObserver.OnPreDrawListener {
                /**
                 * Callback which hide description to give more space to the title when it has more than one line
                 * If description has three or more lines then convert description in focusable and show popup on click
                 */
                override fun onPreDraw(): Boolean {
                    // When the title wraps to more than one line and reaches its maxLines, the
                    // body is hidden and this frame is cancelled by returning false, so the next
                    // pass measures without it.
                    if (title != null && title.lineCount > 1 && title.lineCount == title.maxLines &&
                            body != null && body.visibility == View.VISIBLE) {
                        body.visibility = View.GONE
                        return false
                    }
                    // The body is already capped, so the check ends and drawing goes ahead.
                    if (body?.maxLines == 3) {
                        removePreDrawListener()
                        return true
                    } else {
                        removePreDrawListener()
                        body?.let {
                            // Line count is read before the three-line cap, so a body of three or
                            // more lines becomes focusable and, on click, shows its full text in a
                            // dialog.
                            it.isFocusable = it.lineCount >= 3
                            it.maxLines = 3
                            if (it.isFocusable) {
                                it.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(view: View?) {
                                        TvItemDescriptionDialog(it.context, it.text.toString()).show()
                                    }
                                })
                            }
                        }
                    }
                    // Skips this frame so the new maxLines takes effect before drawing.
                    return false
                }
            }
            view?.viewTreeObserver?.addOnPreDrawListener(preDrawListener)
        }
        /**
         * Clearing the field lets addPreDrawListener register again after the next title layout
         * change.
         */
        private fun removePreDrawListener() {
            if (preDrawListener != null) {
                view?.viewTreeObserver?.removeOnPreDrawListener(preDrawListener)
                preDrawListener = null
            }
        }
    }
}
