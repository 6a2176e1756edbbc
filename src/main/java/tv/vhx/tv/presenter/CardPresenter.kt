/*
 * Supplies Leanback rows with ListItemCardView cards. Each card gets a transparent resting
 * background and the branded button color when selected. Each bound object picks one of three card
 * states: the ViewAll marker, a regular Item, or anything else as a placeholder. Unbinding empties
 * the card before it is reused.
 */
package tv.vhx.tv.presenter

import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import tv.vhx.VHXApplication
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.item.Item
import tv.vhx.util.Branded
import java.util.Date

open class CardPresenter(
    private val showParent: Boolean = false,
    private val showProgress: Boolean = true,
    private val forceCrossFade: Boolean = true
) : Presenter() {

    /**
     * Marker entry with fixed blank fields, used to show a view-all card in place of content.
     */
    class ViewAll: Item {
        override val id: Long = 0
        override val name: Nothing? = null
        override val description: Nothing? = null
        override val updatedAt: Date = Date()
        override val createdAt: Date = Date()
        override val thumbnail: Nothing? = null
        override val additionalImages: AdditionalImages? = null
    }

    /**
     * Resolved once per presenter, when the first card is created.
     */
    private val defaultBackgroundColor by lazy {
        ContextCompat.getColor(VHXApplication.context, android.R.color.transparent)
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val selectedBackgroundColor = Branded.iasButtonColor

        val cardView = ListItemCardView(parent.context)
        cardView.setCardBackgroundColors(defaultBackgroundColor, selectedBackgroundColor)

        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val cardView = viewHolder.view as? ListItemCardView ?: return

        // ViewAll is itself an Item, so its branch must come before the Item branch or it would be
        // bound as content.
        when (item) {
            is ViewAll -> {
                cardView.bindViewAll()
            }
            is Item -> {
                cardView.bind(item, showParent, showProgress, forceCrossFade)
            }
            else -> {
                cardView.bindEmpty()
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        // Clearing with no drawable drops text and thumbnail so a recycled card shows nothing
        // stale.
        viewHolder.view.let {
            (it as ListItemCardView).clear()
        }
    }
}
