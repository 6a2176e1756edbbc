/*
 * Shows a vertical grid of item cards, paged in from a PagedDataSource passed through the
 * arguments, and loads more as the selection nears the end. The entrance transition prepared in
 * onCreate starts when items arrive, or when loading finishes with nothing to show. Screen
 * analytics go out on resume and whenever the hidden fragment is shown again, built from the
 * screen name and optional ids saved by newInstance. Auth changes in a TvHomeActivity host re-bind
 * every card.
 */
package tv.vhx.tv.details

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.Observer
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.item.Item
import tv.vhx.tv.DefaultItemViewClickedListener
import tv.vhx.tv.data.PagedDataSource
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.utils.PagedTypedArrayAdapter
import tv.vhx.tv.utils.TvCustomTopPaddingGridPresenter
import tv.vhx.util.NetworkState

class TvItemsGridFragment : VerticalGridSupportFragment() {

    companion object {
        private const val ARG_DATA_SOURCE = "arg_data_source"
        private const val ARG_TITLE = "arg_title"
        /**
         * Number of rows from the end at which the next page is requested.
         */
        private const val VISIBLE_THRESHOLD = 8
        private const val ARG_PARENT_COLLECTION_ID = "arg_parent_collection_id"
        private const val ARG_SCREEN = "arg_screen"
        private const val ARG_VIDEO_ID = "arg_video_id"

        /**
         * Null ids are left out of the bundle, so sendScreenEvent reads them back as 0. A null
         * screen leaves ARG_SCREEN unset, and a non-null screen is stored by its enum name.
         */
        fun newInstance(
            title: String,
            dataSource: PagedDataSource,
            screen: Screen? = Screen.NONE,
            parentCollectionId: Long? = null,
            videoId: Long? = null
        ): TvItemsGridFragment {
            val f = TvItemsGridFragment()
            val args = bundleOf(
                ARG_DATA_SOURCE to dataSource,
                ARG_TITLE to title
            )
            parentCollectionId?.let {
                args.putLong(ARG_PARENT_COLLECTION_ID, it)
            }
            videoId?.let {
                args.putLong(ARG_VIDEO_ID, it)
            }
            screen?.let {
                args.putString(ARG_SCREEN, it.name)
            }
            f.arguments = args
            return f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The transition is prepared only on first creation. It is started when items are
        // inserted or the list is replaced, or when loading ends with no items.
        if (savedInstanceState == null) {
            prepareEntranceTransition()
        }
        setupFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        title = requireArguments().getString(ARG_TITLE)

        val defaultPageSize = VimeoOTTApiClient.settings.collectionsPageSize
        val adapter = object : PagedTypedArrayAdapter<Item>(
            false,
            defaultPageSize,
            CardPresenter()
        ) {
            init {
                // Without a parcelled data source no page loader is set.
                requireArguments().getParcelable<PagedDataSource>(ARG_DATA_SOURCE)?.let {
                    setDataSource { page -> it.getPage(page) }
                }
                registerObserver(object : ObjectAdapter.DataObserver() {
                    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                        startEntranceTransition()
                    }

                    // The first page replaces the whole list, which notifies a change
                    override fun onChanged() {
                        if (size() > 0) startEntranceTransition()
                    }
                })
                // Runs after the observer is registered, so the first page's notification reaches
                // it.
                refresh()
            }

            override fun getPlaceHolder(): Nothing {
                throw Exception("Placeholders shouldn't be used here")
            }
        }
        adapter.networkState.observe(viewLifecycleOwner, Observer {
            // An empty result sends no insert and no non-empty change, so without this check the
            // prepared transition would never start.
            if (it == NetworkState.LOADED && adapter.totalItems == 0) {
                startEntranceTransition()
            }
        })
        setAdapter(adapter)
        (activity as? TvHomeActivity)?.authenticationLiveData?.observe(viewLifecycleOwner, Observer {
            // Uses the adapter currently set on the fragment and notifies its full range, so every
            // card binds again after authentication changes.
            this@TvItemsGridFragment.adapter?.let { current ->
                current.notifyItemRangeChanged(0, current.size())
            }
        })
    }


    private fun sendScreenEvent() {
        // Skipped while hidden, so a fragment resumed behind another one sends nothing.
        if (isVisible) {
            arguments?.let { bundle ->
                val parentCollectionId = bundle.getLong(ARG_PARENT_COLLECTION_ID).takeIf { it > 0L }
                val videoId = bundle.getLong(ARG_VIDEO_ID).takeIf { it > 0L }
                val screenName = bundle.getString(ARG_SCREEN, Screen.NONE.value)
                // Turns the stored enum name back into a Screen.
                val screen = Screen.valueOf(screenName)
                AnalyticsClient.sendScreenEvent(screen, parentCollectionId, videoId)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        sendScreenEvent()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden.not()) {
            sendScreenEvent()
        }
    }

    private fun setupFragment() {
        gridPresenter = TvCustomTopPaddingGridPresenter()
        // Clicks go through the default listener, which only gets an activity when the host is a
        // TvHomeActivity.
        onItemViewClickedListener = object : DefaultItemViewClickedListener {
            override fun getActivity() = this@TvItemsGridFragment.activity as? TvHomeActivity
        }
        setOnItemViewSelectedListener(object : OnItemViewSelectedListener {
            override fun onItemSelected(
                itemViewHolder: Presenter.ViewHolder?,
                item: Any?,
                rowViewHolder: RowPresenter.ViewHolder?,
                row: Row?
            ) {
                // Example: with 5 columns and 100 loaded items, index 62 is row 12 of 20, leaving
                // 8 rows, which is at or below the threshold, so a page is fetched. Index 55 is
                // row 11, leaving 9 rows, so nothing is fetched. Integer division ignores a partly
                // filled last row.
                val ad = adapter as? PagedTypedArrayAdapter<*> ?: return
                val idx = ad.items.indexOf(item)
                val currentRow = idx / gridPresenter.numberOfColumns
                val rows = ad.size() / gridPresenter.numberOfColumns
                if (rows - currentRow <= VISIBLE_THRESHOLD) {
                    // Called on every selection inside the threshold zone, not once per page.
                    ad.fetchNextPage()
                }
            }
        })
    }
}
