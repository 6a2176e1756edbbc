/*
 * Draws a Leanback card with a thumbnail, title, subtitle, file-format label and view-more label
 * over a content panel whose background and text color follow selection. setCardBackgroundColors
 * stores drawables and text colors for both states, and setSelected swaps between them. bind fills
 * the card by Item subtype. bindViewAll, bindEmpty and clear reset the text and give the thumbnail
 * a shared drawable or none.
 */
package tv.vhx.tv.presenter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.leanback.widget.BaseCardView
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.formattedCount
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.live.liveInfo
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.formattedDurationSuffixed
import tv.vhx.api.models.video.getParentName
import tv.vhx.extension.debugLog
import tv.vhx.tv.utils.ListItemThumbnailView
import tv.vhx.util.ui.theme.ThemeManager

class ListItemCardView : BaseCardView {

    private val thumbnailView: ListItemThumbnailView
    private val fileFormatTextView: TextView
    private val titleTextView: TextView
    private val viewMoreTextView: TextView
    private val subtitleTextView: TextView
    private val cardContent: View

    /**
     * Null until setCardBackgroundColors runs; before then updateCardBackgroundColor sets a null
     * background and skips text coloring.
     */
    private var defaultBackgroundColorDrawable: ColorDrawable? = null
    private var selectedBackgroundColorDrawable: ColorDrawable? = null
    private var defaultTextColors: ColorStateList? = null
    private var selectedTextColors: ColorStateList? = null

    companion object {
        /**
         * Shared by every card and created on first use from the application context, so all
         * placeholders reuse one drawable.
         */
        val placeholderDrawable by lazy { createPlaceholderDrawable() }
        val viewAllDrawable by lazy { createViewAllDrawable() }

        private fun createPlaceholderDrawable(): Drawable = ColorDrawable(ContextCompat.getColor(VHXApplication.context, R.color.tv_card_placeholder))

        private fun createViewAllDrawable(): Drawable = ColorDrawable(ContextCompat.getColor(VHXApplication.context, R.color.tv_card_placeholder_branded))
    }

    constructor(context: Context): super(context) {
        // The overlay layout is inflated into this card, so the lookups below find its children.
        View.inflate(context, R.layout.view_tv_list_item_card_overlay, this)
        isFocusable = true
        isFocusableInTouchMode = true
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))

        thumbnailView = findViewById(R.id.card_thumb)
        fileFormatTextView = findViewById(R.id.card_file_format)
        titleTextView = findViewById(R.id.card_title)
        viewMoreTextView = findViewById(R.id.card_view_more_text)
        subtitleTextView = findViewById(R.id.card_description)
        cardContent = findViewById(R.id.card_content)
    }

    /**
     * Same setup as the single-argument constructor, for inflation from XML with attributes.
     */
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        View.inflate(context, R.layout.view_tv_list_item_card_overlay, this)
        isFocusable = true
        isFocusableInTouchMode = true
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))

        thumbnailView = findViewById(R.id.card_thumb)
        fileFormatTextView = findViewById(R.id.card_file_format)
        titleTextView = findViewById(R.id.card_title)
        viewMoreTextView = findViewById(R.id.card_view_more_text)
        subtitleTextView = findViewById(R.id.card_description)
        cardContent = findViewById(R.id.card_content)
    }

    /**
     * Each selection change re-applies the matching background and text colors.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)

        updateCardBackgroundColor()
    }

    private fun updateCardBackgroundColor() {
        try {
            // Picks the pair for the current state: when selected, the content panel gets the
            // branded drawable and the text uses the color ThemeManager derived for it.
            val (backgroundColor, textColor) = if (isSelected) {
                selectedBackgroundColorDrawable to selectedTextColors
            } else {
                defaultBackgroundColorDrawable to defaultTextColors
            }

            cardContent.background = backgroundColor
            // Text colors stay unchanged while none have been stored.
            textColor?.let { color ->
                titleTextView.setTextColor(color)
                subtitleTextView.setTextColor(color)
                viewMoreTextView.setTextColor(color)
            }
        } catch (e: Exception) {
            debugLog("Error updating card background color", e)
        }
    }

    /**
     * Resets the text fields and hides the format label while keeping its layout space; the
     * thumbnail gets the given drawable, or none when null.
     */
    private fun clear(thumbDrawable: Drawable?) {
        titleTextView.text = null
        subtitleTextView.text = null
        fileFormatTextView.text = null
        fileFormatTextView.visibility = INVISIBLE

        thumbnailView.clear(thumbDrawable)
    }

    fun bind(listItem: Item, showParent: Boolean = false, showProgress: Boolean = true, forceCrossFade: Boolean = false) {
        thumbnailView.bind(listItem, showProgress, forceCrossFade)
        titleTextView.text = listItem.name

        // A recycled card may still show the view-more label from bindViewAll, so it is hidden
        // here.
        if (viewMoreTextView.isVisible) {
            viewMoreTextView.isInvisible = true
        }

        // Item subtypes not listed keep the subtitle and format label the card last showed.
        when (listItem) {
            is Collection -> {
                fileFormatTextView.isInvisible = true
                subtitleTextView.text = listItem.formattedCount
            }
            is Video -> {
                fileFormatTextView.isInvisible = true
                // Live streams take priority over showParent; otherwise the raw formatted duration
                // is used when no suffixed form exists.
                subtitleTextView.text = when {
                    listItem.isLiveStream -> {
                        listItem.liveInfo?.description
                    }
                    showParent -> {
                        listItem.getParentName()
                    }
                    else -> {
                        listItem.formattedDurationSuffixed ?: listItem.duration.formatted
                    }
                }
            }
            is Purchase -> {
                fileFormatTextView.isInvisible = true
                subtitleTextView.text = ""
            }
            is ExtraFile -> {
                // The format label is forced visible only when there is no thumbnail image;
                // otherwise it keeps its previous visibility while its text still updates.
                if (listItem.listThumbnailOrBlank.isBlank()) {
                    fileFormatTextView.isVisible = true
                }
                fileFormatTextView.text = ".${listItem.format}"
                subtitleTextView.text = listItem.description
            }
        }
    }

    /**
     * Clears with the branded drawable, then reveals the view-more label, which bind hides again.
     */
    fun bindViewAll() {
        clear(viewAllDrawable)
        viewMoreTextView.isVisible = true
    }

    fun bindEmpty() {
        clear(placeholderDrawable)
    }

    fun clear() {
        clear(null)
    }

    /**
     * Text colors are derived from each background through ThemeManager, and the current state is
     * applied at once so an already selected card updates.
     */
    fun setCardBackgroundColors(defaultColor: Int, selectedColor: Int) {
        defaultBackgroundColorDrawable = ColorDrawable(defaultColor)
        selectedBackgroundColorDrawable = ColorDrawable(selectedColor)

        defaultTextColors = ColorStateList.valueOf(ThemeManager.getTextColor(defaultColor))
        selectedTextColors = ColorStateList.valueOf(ThemeManager.getTextColor(selectedColor))

        updateCardBackgroundColor()
    }
}
