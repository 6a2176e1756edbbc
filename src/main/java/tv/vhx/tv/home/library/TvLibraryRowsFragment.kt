/*
 * Shows a TV library screen with up to three card rows (resume watching, my list, purchases), fed
 * from a view model shared with the activity. When the model reports that its lists are fetched,
 * each row adapter is refilled and rows are added to or removed from the outer adapter. The three
 * row objects are built once per fragment and reused, so insertion and removal match them by
 * identity. Card clicks go to a listener that turns the row id into a parent collection.
 */
package tv.vhx.tv.home.library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.item.Item
import tv.vhx.extension.setPadding
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.tv.DefaultItemViewClickedListener
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.presenter.CardPresenter
import kotlin.math.min
import tv.vhx.tvod.PurchaseManager
import tv.vhx.watching.ResumeManager

class TvLibraryRowsFragment : RowsSupportFragment() {

    private val rowsAdapter: ArrayObjectAdapter by lazy { ArrayObjectAdapter(ListRowPresenter()) }
    private val continueWatchingAdapter = RowAdapter()
    private val myListAdapter = RowAdapter()
    private val purchasesAdapter = RowAdapter()

    /**
     * Must stay below the three adapter fields: createRows reads them during construction and
     * would otherwise get null.
     */
    private val rows: List<ListRow> = createRows()

    private val model: TvLibraryViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model.observeListsFetched(this) {
            synchronized(model) {
                continueWatchingAdapter.setData(model.continueWatching.value ?: emptyList())
                myListAdapter.setData(model.myList.value ?: emptyList())
                purchasesAdapter.setData(model.purchases.value ?: emptyList())

                // Empty rows are hidden; new rows keep the order: resume watching, my list, purchases
                rows.forEach { row ->
                    if (row.adapter.size() == 0) {
                        rowsAdapter.remove(row)
                    } else if (rowsAdapter.indexOf(row) == -1) {
                        if (row.adapter == continueWatchingAdapter) {
                            // Index 0 puts resume watching first, whichever other rows are already
                            // shown.
                            rowsAdapter.add(CONTINUE_WATCHING_POSITION, row)
                        } else if (row.adapter == purchasesAdapter) {
                            rowsAdapter.add(rowsAdapter.size(), row)
                        } else {
                            // If resume watching is absent, indexOf returns -1 and the index is 0,
                            // so outer rows [purchases] become [my list, purchases].
                            val index = rowsAdapter.indexOf(rows[0]) + 1
                            rowsAdapter.add(index, row)
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores the given offset and always aligns the focused row to the grid's low edge.
     */
    override fun setAlignment(windowAlignOffsetFromTop: Int) {
        verticalGridView?.windowAlignment = BaseGridView.WINDOW_ALIGN_LOW_EDGE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)?.apply {
            val topPadding = resources.getDimensionPixelSize(R.dimen.margin_24dp)
            setPadding(top = topPadding)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupEventListeners()
        // rowsAdapter is lazy, so it is created on first use, either here or in the fetch
        // callback.
        adapter = rowsAdapter
    }

    private fun setupEventListeners() {
        onItemViewClickedListener = ItemViewClickedListener()
    }

    private fun createRows(): List<ListRow> {
        val resumeWatchingHeader = HeaderItem(
            ResumeManager.RESUME_COLLECTION_FAKE_ID,
            VHXApplication.getString(R.string.general_section_resume_watching_text)
        )
        val myListHeader = HeaderItem(
            MyListManager.MY_LIST_COLLECTION_FAKE_ID,
            VHXApplication.getString(R.string.general_section_my_list_text)
        )
        val purchasesHeader = HeaderItem(
            PurchaseManager.PURCHASE_COLLECTION_FAKE_ID,
            VHXApplication.getString(R.string.library_tabs_purchases_title_text)
        )
        return listOf(
            ListRow(resumeWatchingHeader, continueWatchingAdapter),
            ListRow(myListHeader, myListAdapter),
            ListRow(purchasesHeader, purchasesAdapter)
        )
    }

    private inner class ItemViewClickedListener : DefaultItemViewClickedListener {

        override fun getActivity(): TvHomeActivity? {
            return this@TvLibraryRowsFragment.activity as? TvHomeActivity
        }

        /**
         * The parent is a Collection built from the row id alone.
         */
        override fun getParent(rowId: Long): Item = tv.vhx.api.models.collection.Collection(rowId)
    }

    class RowAdapter : ObjectAdapter(CardPresenter()) {
        private val dataSet = ArrayList<Item>()

        /**
         * For example, 20 items give 13 slots: positions 0 to 11 show items and 12 shows the
         * view-all card. With exactly 13 items, the 13th item is not shown.
         */
        override fun size(): Int = min(dataSet.size, MAX_SIZE)

        // The last visible slot is a "view all" card
        override fun get(position: Int): Item =
            if (position == 12) CardPresenter.ViewAll() else dataSet[position]

        fun setData(items: Collection<Item>) {
            // Compares by content: an ArrayList equals a List with the same elements in the same
            // order, so an unchanged refetch skips notifyChanged. A collection that is not a List
            // never compares equal.
            if (dataSet != items) {
                dataSet.clear()
                dataSet.addAll(items)
                notifyChanged()
            }
        }

        companion object {
            const val MAX_SIZE = 13
        }
    }

    companion object {
        /**
         * Outer adapter index used when inserting the resume watching row.
         */
        const val CONTINUE_WATCHING_POSITION = 0
    }
}
