package tv.vhx.collection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.descriptionPlainText
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedManager
import tv.vhx.browse.BrowseAdapter
import tv.vhx.browse.BrowseItemHolder
import tv.vhx.extension.inflate
import tv.vhx.permission.PermissionManager
import tv.vhx.util.SizeHelper
import tv.vhx.video.VideoDetailFragment

/**
 * A collection's page, shown as a modal: its name and description, then its items page by page. A video
 * opens its page, a collection (a season, a category) its own collection page.
 */
class CollectionFragment : ModalBaseFragment() {

    companion object {
        private const val ARG_COLLECTION_ID = "Collection.id"
        private const val ARG_SELECTED_SEASON_ID = "Collection.selectedSeasonId"
        private const val ARG_USE_CATEGORY_LAYOUT = "Collection.useCategoryLayout"

        fun newInstance(collection: Collection) = newInstance(collection.id).apply { this.collection = collection }

        /** [selectedSeasonId] lists that season of the series; [useCategoryLayout] lists the items in a grid. */
        fun newInstance(collectionId: Long, selectedSeasonId: Long? = null, useCategoryLayout: Boolean = false) =
            CollectionFragment().apply {
                arguments = bundleOf(
                    ARG_COLLECTION_ID to collectionId,
                    ARG_SELECTED_SEASON_ID to selectedSeasonId,
                    ARG_USE_CATEGORY_LAYOUT to useCategoryLayout
                )
            }
    }

    private var collection: Collection? = null
    private val collectionId: Long get() = requireArguments().getLong(ARG_COLLECTION_ID)
    private val listedCollectionId: Long get() = requireArguments().get(ARG_SELECTED_SEASON_ID) as? Long ?: collectionId

    private val productApiClient = VimeoOTTApiClient.product(BrandedManager.getBrandedProduct())
    private val disposables = CompositeDisposable()
    private val items = mutableListOf<Item>()
    private var loadedPage = 0
    private var hasMorePages = true
    private var isLoading = false

    private val itemsAdapter = object : RecyclerView.Adapter<BrowseItemHolder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            BrowseItemHolder(parent.inflate(R.layout.browse_item).apply {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            }, false, onActionListener)

        override fun onBindViewHolder(holder: BrowseItemHolder, position: Int) =
            holder.bind(items[position], 0, collectionId, false)
    }

    private val onActionListener = object : BrowseAdapter.OnActionListener {
        override fun onItemSelected(view: View, rowIndex: Int, itemIndex: Int, enterFullScreen: Boolean) {
            items.getOrNull(itemIndex)?.let { open(it) }
        }

        override fun onForbiddenAction() {
            homeActivity?.launchSubscriptionGate()
        }

        override fun onError() {
            showNoNetworkOverlay()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflate(inflater, R.layout.fragment_collection, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.collection_close).setOnClickListener { activity?.onBackPressed() }
        view.findViewById<RecyclerView>(R.id.collection_items).apply {
            val columns = if (requireArguments().getBoolean(ARG_USE_CATEGORY_LAYOUT)) {
                if (SizeHelper.isTablet(context)) 3 else 2
            } else 1
            layoutManager = GridLayoutManager(context, columns)
            adapter = itemsAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (!recyclerView.canScrollVertically(1)) loadNextPage()
                }
            })
        }
        collection?.let { bind(it) }
        loadCollection()
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    override fun onNetworkRetry() {
        super.onNetworkRetry()
        loadCollection()
    }

    override fun onBackPressed(): Boolean = false

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        itemsAdapter.notifyDataSetChanged()
    }

    private fun loadCollection() {
        productApiClient.collection(collectionId).get()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                hideNoNetworkOverlay()
                collection = it
                bind(it)
                if (loadedPage == 0) loadNextPage()
                AnalyticsClient.sendScreenEvent(Screen.COLLECTION_DETAIL, it.id)
            }, { showNoNetworkOverlay() })
            .addTo(disposables)
    }

    private fun bind(collection: Collection) {
        findViewById<TextView>(R.id.collection_title)?.text = collection.name
        findViewById<TextView>(R.id.collection_description)?.text = collection.descriptionPlainText
    }

    private fun loadNextPage() {
        if (isLoading || !hasMorePages) return
        isLoading = true
        val page = loadedPage + 1
        productApiClient.collection(listedCollectionId).items(page)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { isLoading = false }
            .subscribe({ listPage ->
                // The first page comes from storage, then from the network: the later one replaces it.
                if (page == 1 && listPage.items.isNotEmpty()) items.clear()
                items.addAll(listPage.items)
                loadedPage = page
                hasMorePages = listPage.items.isNotEmpty() && items.size < listPage.total
                itemsAdapter.notifyDataSetChanged()
            }, { showNoNetworkOverlay() })
            .addTo(disposables)
    }

    private fun open(item: Item) {
        val fragment = when (item) {
            is Video -> VideoDetailFragment.newInstance(item.id, collectionId)
            is Collection -> newInstance(item)
            is ExtraFile -> {
                if (PermissionManager.hasPermission(item)) {
                    ExtraFileViewHolder.handleClick(requireContext(), item)
                } else {
                    homeActivity?.launchSubscriptionGate()
                }
                return
            }
            else -> return
        }
        homeActivity?.navigateToFragment(fragment, item.id.toString())
    }
}
