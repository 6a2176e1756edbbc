/*
 * Shows a collection page inside a modal. The collection comes either from the instance given to
 * `newInstance`, which is bound at once, or from the fetch by id that `onViewCreated` always
 * starts. The first `bind` creates the `CollectionAdapter`. Later binds only update the title and
 * reattach that same adapter, so a fresh fetch never rebuilds the list. Actions reported by the
 * adapter are routed through `onCollectionAction` to navigation, the subscription gate or the
 * no-network overlay. A network retry reloads the collection or hands the retry to the adapter.
 */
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
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedManager
import tv.vhx.ui.collections.CollectionActionType
import tv.vhx.ui.collections.CollectionAdapter
import tv.vhx.util.SizeHelper
import tv.vhx.util.share.ShareIntentBuilder
import tv.vhx.video.VideoDetailFragment

/**
 * A collection's page, shown as a modal: its name, then [CollectionAdapter]'s rows (the detail row, the
 * header with the season picker and sort, the items page by page, the extras). A video opens its page, a
 * collection (a season, a category) its own collection page.
 */
class CollectionFragment : ModalBaseFragment() {

    /**
     * Keys of the fragment arguments; every getter below reads them again on each access.
     */
    companion object {
        private const val ARG_COLLECTION_ID = "Collection.id"
        private const val ARG_SELECTED_SEASON_ID = "Collection.selectedSeasonId"
        private const val ARG_USE_CATEGORY_LAYOUT = "Collection.useCategoryLayout"

        /**
         * The collection is kept only in the field and not in the arguments. A recreated fragment
         * therefore starts from the id alone and waits for the fetch.
         */
        fun newInstance(collection: Collection) = newInstance(collection.id).apply { this.collection = collection }

        /** [selectedSeasonId] lists that season of the series; [useCategoryLayout] lists the items in a grid. */
        fun newInstance(collectionId: Long, selectedSeasonId: Long? = null, useCategoryLayout: Boolean = false) =
            CollectionFragment().apply {
                // A null season id is stored as a null entry, which the getter reads back as null.
                arguments = bundleOf(
                    ARG_COLLECTION_ID to collectionId,
                    ARG_SELECTED_SEASON_ID to selectedSeasonId,
                    ARG_USE_CATEGORY_LAYOUT to useCategoryLayout
                )
            }
    }

    private var collection: Collection? = null
    /**
     * `requireArguments` throws if the fragment was created without `newInstance`.
     */
    private val collectionId: Long get() = requireArguments().getLong(ARG_COLLECTION_ID)
    /**
     * The `as? Long` cast turns a missing or null entry into null.
     */
    private val selectedSeasonId: Long? get() = requireArguments().get(ARG_SELECTED_SEASON_ID) as? Long
    private val useCategoryLayout: Boolean get() = requireArguments().getBoolean(ARG_USE_CATEGORY_LAYOUT)

    private val product = BrandedManager.getBrandedProduct()
    private val disposables = CompositeDisposable()
    private var itemsAdapter: CollectionAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflate(inflater, R.layout.fragment_collection, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.collection_close).setOnClickListener { activity?.onBackPressed() }
        view.findViewById<View>(R.id.collection_share).setOnClickListener { collection?.let { ShareIntentBuilder().buildForCollection(requireContext(), it).show() } }
        view.findViewById<RecyclerView>(R.id.collection_items).apply {
            // Only the category layout uses a grid (3 columns on tablets, 2 otherwise); every
            // other collection is a single-column list.
            val columns = if (useCategoryLayout) {
                if (SizeHelper.isTablet(context)) 3 else 2
            } else 1
            layoutManager = GridLayoutManager(context, columns)
        }
        // A collection passed in is shown before the network answers, and the fetch that follows
        // still refreshes it.
        collection?.let { bind(it) }
        loadCollection()
    }

    override fun onResume() {
        super.onResume()
        itemsAdapter?.refreshCollectionInfoResumeLayout()
    }

    override fun onDestroyView() {
        // Clearing keeps the container usable, so a recreated view can subscribe again.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onNetworkRetry() {
        super.onNetworkRetry()
        // No adapter means no collection was ever loaded, so the whole fetch is repeated.
        // Otherwise the retry goes to the adapter.
        if (itemsAdapter == null) loadCollection() else itemsAdapter?.reset()
    }

    override fun onBackPressed(): Boolean = false

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        // A change in sign-in state rebinds every row.
        itemsAdapter?.notifyDataSetChanged()
    }

    private fun loadCollection() {
        // Each success hides the overlay, stores and binds the collection, and sends a screen
        // event with its id. Any error shows the overlay.
        VimeoOTTApiClient.product(product).collection(collectionId).get()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                hideNoNetworkOverlay()
                collection = it
                bind(it)
                AnalyticsClient.sendScreenEvent(Screen.COLLECTION_DETAIL, it.id)
            }, { showNoNetworkOverlay() })
            .addTo(disposables)
    }

    private fun bind(collection: Collection) {
        findViewById<TextView>(R.id.collection_title)?.text = collection.name
        itemsAdapter?.let { existing ->
            findViewById<RecyclerView>(R.id.collection_items)?.let { if (it.adapter !== existing) it.adapter = existing }
            return
        }
        // The season id reaches the adapter only here, once.
        val adapter = CollectionAdapter(product, collection, useCategoryLayout, selectedSeasonId).apply {
            onCollectionActionListener = { onCollectionAction(it) }
            onFetchItemsSuccess = { hideNoNetworkOverlay() }
        }
        itemsAdapter = adapter
        findViewById<RecyclerView>(R.id.collection_items)?.adapter = adapter
    }

    private fun onCollectionAction(action: CollectionActionType) {
        when (action) {
            is CollectionActionType.SelectedItem -> open(action.item, action.collectionId ?: collectionId, action.view, action.startWatching)
            is CollectionActionType.WatchTrailer -> homeActivity?.navigateToFragment(
                VideoDetailFragment.newInstance(action.trailerId, collectionId, showTrailer = true), action.trailerId.toString()
            )
            is CollectionActionType.PermissionRequired -> homeActivity?.launchSubscriptionGate()
            is CollectionActionType.NetworkError -> showNoNetworkOverlay()
        }
    }

    private fun open(item: Item, parentCollectionId: Long, view: View?, startWatching: Boolean) {
        // Items that are neither videos nor collections open nothing.
        val fragment = when (item) {
            is Video -> VideoDetailFragment.newInstance(item.id, parentCollectionId, startWatching)
            is Collection -> newInstance(item)
            else -> return
        }
        // The item id is the navigation tag, and the tapped view's thumbnail, if it has one, is
        // the shared element.
        homeActivity?.navigateToFragment(fragment, item.id.toString(), view?.findViewById(R.id.item_thumb))
    }
}
