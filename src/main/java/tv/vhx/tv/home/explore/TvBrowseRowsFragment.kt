/*
 * Shows the rows of the activity's shared TvBrowseAdapter and drives their loading as the user
 * moves through them. Each row selection may fetch the next page of rows, and it asks the adapter
 * for item content up to a look-ahead bound. As the tracker's provider, the fragment supplies the
 * rows, judges which are outdated and redraws them. That check runs off the main thread on each
 * resume while the user is logged in.
 */
package tv.vhx.tv.home.explore

import android.os.Bundle
import android.view.View

import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlin.math.min

import tv.vhx.VHXApplication
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video
import tv.vhx.tv.DefaultItemViewClickedListener
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.utils.ItemArrayAdapter
import tv.vhx.util.OutdatedDataTracker

class TvBrowseRowsFragment
    : RowsSupportFragment(),
    OutdatedDataTracker.Provider<ListRow> {

    companion object {
        private const val VISIBLE_THRESHOLD = 5
        private val liveActiveStates = listOf("started", "pending", "disconnected")
    }

    private val outdatedDataTracker = OutdatedDataTracker(provider = this)
    var disposables: Disposable? = null

    var browseAdapter: TvBrowseAdapter
        get() = adapter as TvBrowseAdapter
        set(value) {
            adapter = value
        }

    override fun setAlignment(windowAlignOffsetFromTop: Int) {
        // The given offset is ignored and both-edge alignment is applied; nothing happens while
        // the grid view is null.
        verticalGridView?.windowAlignment = VerticalGridView.WINDOW_ALIGN_BOTH_EDGE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter lives in an activity-scoped view model, so rows and fetch progress outlive
        // this fragment's view.
        activity?.let { activity ->
            ViewModelProviders.of(activity).get(TvBrowseViewModel::class.java).let { model ->
                browseAdapter = model.adapter
                (activity as? TvHomeActivity)?.authenticationLiveData?.observe(viewLifecycleOwner, Observer {
                    // Any change in authentication redraws every row in place.
                    browseAdapter.notifyItemRangeChanged(0, browseAdapter.size())
                })
            }
        }

        setupEventListeners()
    }

    override fun onResume() {
        super.onResume()

        if (VHXApplication.preferences.isLoggedIn) {
            // The check runs on the computation scheduler, and the handle is kept so onStop can
            // cancel it.
            disposables = Schedulers.computation().scheduleDirect {
                outdatedDataTracker.outdate()
            }
        } else {
            // When logged out, the shared outdated id set is emptied.
            OutdatedDataTracker.getOutdatedItemsIdSet().clear()
        }
    }

    override fun onStop() {
        super.onStop()
        disposables?.dispose()
    }

    override val dataSource get() = browseAdapter.items


    override fun isItemOutdated(item: ListRow): Boolean {
        val row = (item.adapter as ItemArrayAdapter).items
        return row.any {
            // A row is outdated if any of its items is in the shared outdated set, or is a video
            // whose live status is started, pending or disconnected.
            OutdatedDataTracker.getOutdatedItemsIdSet().contains(it.id) || liveActiveStates.contains((it as? Video)?.liveStatus)
        }
    }

    override fun notifyItemOutdated(position: Int, item: ListRow) {
        (browseAdapter.get(position).adapter as? ItemArrayAdapter)?.let { adapter ->
            adapter.isOutdated = true
        }

        browseAdapter.notifyItemRangeChanged(position, 1)
    }

    private fun setupEventListeners() {

        setOnItemViewClickedListener(ItemViewClickedListener())

        setOnItemViewSelectedListener(OnItemViewSelectedListener { _, _, _, row ->

            val rowIndex = browseAdapter.indexOf(row)


            browseAdapter.run {

                // Load next page if within half page size of end of grid
                if (hasNextPage() && ((size() - (rowIndex + 1) <= pageSize / 2))) {

                    // Example: with a page size of 10 and 20 rows loaded, selecting row 15 leaves
                    // 4 rows below it, which is at most 5, so the next page is requested.
                    fetchNextPage()
                }

                // The look-ahead is 10 rows from the first row and 5 from any other, capped by the
                // total: row 0 gives 10 and row 3 gives 8. Loads start at
                // lastRowContentFetchedIndex, and the adapter queues indexes that are past the
                // rows inserted so far.
                val lastVisibleRow = min(rowIndex + (if (rowIndex != 0) 1 else 2) * VISIBLE_THRESHOLD, totalItems)

                (lastRowContentFetchedIndex until lastVisibleRow)
                        .forEach { loadContentForRowAt(it) }
            }
        })
    }

    private inner class ItemViewClickedListener : DefaultItemViewClickedListener {
        override fun getActivity(): TvHomeActivity? = this@TvBrowseRowsFragment.activity as? TvHomeActivity

        override fun onItemClicked(
                itemViewHolder: Presenter.ViewHolder,
                item: Any?,
                rowViewHolder: RowPresenter.ViewHolder?,
                row: Row?
        ) {
            super.onItemClicked(itemViewHolder, item, rowViewHolder, row)
        }

        // Returns the item backing the row with the given id
        override fun getParent(rowId: Long): Item? {
            // Returns null if no row has that id or if the row's adapter isn't an
            // ItemArrayAdapter.
            return browseAdapter.items.firstOrNull { it.id == rowId }
                    ?.let { listRow -> (listRow.adapter as? ItemArrayAdapter)?.item }
        }
    }

}
