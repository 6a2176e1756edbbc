package tv.vhx.tv.category

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import tv.vhx.EspressoIdlingResource
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.tv.DefaultItemViewClickedListener
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.utils.ItemArrayAdapter
import tv.vhx.tv.utils.TvCustomTopPaddingGridPresenter
import tv.vhx.util.download.manager.getProductApiClient

class TvCategoryGridFragment: VerticalGridSupportFragment() {

    private lateinit var model: TvCategoryViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This fragment must be a child of TvCategoryFragment, because the view model comes from
        // that parent.
        val parentFragment = parentFragment as? TvCategoryFragment
            ?: throw Exception("The parent fragment must be a ${TvCategoryFragment::class.java.name}")

        model = ViewModelProviders.of(parentFragment).get(TvCategoryViewModel::class.java)

        // The entrance transition is only prepared on first creation; it starts when the first
        // adapter arrives.
        if (savedInstanceState == null) {
            prepareEntranceTransition()
        }

        setupFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        model.item.observe(viewLifecycleOwner, object : Observer<Item> {
            override fun onChanged(item: Item?) {
                item?.let {
                    setupCollectionUi(it)
                }
            }
        })

        // Espresso treats the app as busy until the grid adapter is delivered below.
        EspressoIdlingResource.increment()

        model.gridAdapter.observe(viewLifecycleOwner, Observer { gridAdapter ->
            adapter = gridAdapter
            startEntranceTransition()
            EspressoIdlingResource.decrement()
        })

        val activity = activity as? TvHomeActivity
        activity?.authenticationLiveData?.observe(viewLifecycleOwner, object: Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                // Refresh the grid items when the authentication state changes.
                adapter?.notifyItemRangeChanged(0, adapter.size())
            }
        })
    }

    companion object {
        private const val VISIBLE_THRESHOLD = 8
    }

    private fun setupFragment() {
        gridPresenter = TvCustomTopPaddingGridPresenter()

        onItemViewClickedListener = itemClickListener

        // When the user navigates through the grid, tries to fetch more items before main adapter ends reaching its end.
        setOnItemViewSelectedListener { _, item, _, _ ->
            if (item !is Item) { return@setOnItemViewSelectedListener }

            // When the user is here (near the end of the adapter - bottom wise) ...
            // Send request to bring the next items, this will help to reduce loading at the end as user scrolls.
            val adapter = adapter as? ItemArrayAdapter
            adapter?.let {
                // Example with 4 columns and 100 items: totalRows is 25. Selecting index 70 gives
                // row 17, leaving 8 rows, so a page is requested. Integer division drops a partial
                // last row. fetchNextPage runs on every selection inside the threshold, not just
                // once.
                val numberOfColumns = gridPresenter.numberOfColumns
                val currentPosition = it.items.indexOf(item)
                val currentRow = currentPosition / numberOfColumns
                val totalRows = it.size() / numberOfColumns
                val remainingRows = totalRows - currentRow
                if (remainingRows <= VISIBLE_THRESHOLD) {
                    model.fetchNextPage()
                }
            }

            // For items on My List, if a user removes an item from their list,
            // wait half of a second after the animation (probably happened)
            // and remove it from adapter!
            val value = model.item.value
            // This is the My List id, the same id the parent maps to the MY_LIST screen. The item is
            // removed from the shared adapter 500 ms later.
            if (value?.id == MyListManager.MY_LIST_COLLECTION_FAKE_ID &&
                !getProductApiClient().myListManager.isOnMyList(item)) {
                view?.postDelayed(Runnable {
                    val gridAdapter = model.gridAdapter.value
                    gridAdapter?.remove(item)
                }, 500)
            }
        }
    }

    private fun setupCollectionUi(item: Item) {
        title = item.name
        // For a Collection, files are subtracted from the item count. Other types fall back to the
        // adapter's totalItems, or to the current size when there is no adapter yet.
        val total = when (item) {
            is Collection -> item.itemsCount - item.filesCount
            is Purchase -> item.videosCount
            else -> {
                val gridAdapter = model.gridAdapter.value
                gridAdapter?.totalItems ?: adapter.size()
            }
        }
        // Only exactly 1 takes the singular form; 0 uses the plural.
        val itemsString = if (total != 1) {
            getString(R.string.general_item_detail_item_plural_text)
        } else {
            getString(R.string.general_item_detail_item_text)
        }

        titleView?.findViewById<TextView>(R.id.subtitle_text)?.let {
            it.text = "$total $itemsString"
        }
    }

    private val itemClickListener = object : DefaultItemViewClickedListener {
        override fun getActivity(): TvHomeActivity? {
            return this@TvCategoryGridFragment.activity as? TvHomeActivity
        }

        override fun getParent(rowId: Long): Item? {
            return model.item.value
        }

        override fun onItemClicked(itemViewHolder: Presenter.ViewHolder, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
            super.onItemClicked(itemViewHolder, item, rowViewHolder, row)
        }
    }
}
