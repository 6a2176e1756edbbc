package tv.vhx.tv.utils

import android.os.Handler
import android.os.Looper
import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.Presenter
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.item.Item
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.util.download.manager.getProductApiClient
import java.util.Date

/**
 * The cards of one item (a collection's items, paged). With [multipleResultsAutoPageSize] the row shows
 * empty cards, as many as a page or the known total, until its first page arrives. Its data source is
 * the collection's items unless a caller sets another.
 */
class ItemArrayAdapter(
    val item: Item,
    multipleResultsAutoPageSize: Boolean,
    itemCardPresenter: Presenter,
    pageSize: Int
) : PagedTypedArrayAdapter<Item>(multipleResultsAutoPageSize, pageSize, itemCardPresenter) {

    /** Set when the row's items changed on the server: the next bind of the row fetches them again. */
    var isOutdated = false

    /** The number of items shown before the "view all" card, once [setupViewAllCard] is called. */
    private var viewAllCardIndex = -1

    init {
        dataSource = { page -> getProductApiClient().collection(item.id).items(page).lastOrError() }
    }

    fun setupViewAllCard(numOfPlaceHolderCards: Int) {
        viewAllCardIndex = numOfPlaceHolderCards
    }

    fun setItems(items: List<Item>) = setItems(items, null)

    override fun setItems(itemList: List<Item>, callback: DiffCallback<Item>?) {
        super.setItems(if (viewAllCardIndex < 0) itemList else itemList.take(viewAllCardIndex) + CardPresenter.ViewAll(), callback)
    }

    override fun get(index: Int): Item {
        if (isOutdated) {
            isOutdated = false
            // Not while the row is being laid out
            Handler(Looper.getMainLooper()).post { refresh() }
        }
        return super.get(index)
    }

    override fun getPlaceHolder(): Item = Placeholder

    private object Placeholder : Item {
        override val id: Long = -1
        override val name: String? = null
        override val description: String? = null
        override val thumbnail: Nothing? = null
        override val createdAt: Date = Date()
        override val updatedAt: Date = Date()
        override val additionalImages: AdditionalImages? = null
    }
}
