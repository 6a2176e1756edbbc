/*
 * Shows a Leanback details screen for a video, purchase or collection, picked by the id and class
 * name stored in the fragment arguments. onCreate reads those arguments before it builds
 * TvItemDetailsViewModel through its Factory, because itemClass is lateinit and the factory needs
 * it. The view then observes the model's item, adapter and networkState LiveData to drive the
 * blurred background, the rows, the loading overlay and the error UI. Clicks on overview-row
 * actions open playback fragments, toggle My List, or open a metadata dialog that leads to another
 * details screen or to a search grid. An Espresso idling counter is raised when the view is
 * created and lowered once the content it waits for has arrived.
 */
package tv.vhx.tv.details

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.widget.Action
import androidx.leanback.widget.BaseOnItemViewSelectedListener
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.ItemAlignmentFacet
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnActionClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.ViewTarget
import com.bumptech.glide.request.transition.DrawableCrossFadeTransition
import com.bumptech.glide.request.transition.TransitionFactory

import kotlin.reflect.KClass

import tv.vhx.EspressoIdlingResource
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Metadata
import tv.vhx.api.models.video.Video
import tv.vhx.extension.isGeoBlockingException
import tv.vhx.extension.removeErrorFragment
import tv.vhx.extension.showErrorFragment
import tv.vhx.tv.DefaultItemViewClickedListener
import tv.vhx.tv.TvErrorFragment
import tv.vhx.tv.data.MetadataSearchVideoDataSource
import tv.vhx.tv.details.adapter.TvCollectionDetailAdapter
import tv.vhx.tv.details.presenter.ItemDetailsPresenterSelector
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.tv.utils.ItemArrayAdapter
import tv.vhx.util.NetworkState
import tv.vhx.util.download.observeOnce
import tv.vhx.util.imaging.GlideApp
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Lets the class call deprecated APIs such as onActivityResult, fragmentManager and
 * String.capitalize without warnings.
 */
@Suppress("DEPRECATION")
class TvItemDetailsFragment : DetailsSupportFragment(), OnActionClickedListener {

    /**
     * This is null when the host activity is not a TvHomeActivity, and then navigation and the
     * authentication observer are skipped without any error.
     */
    val tvActivity: TvHomeActivity? get() = activity as? TvHomeActivity

    companion object {
        private const val CROSS_FADE_DURATION = 200
        /**
         * Every TvPlaybackFragment started here gets this code, and onActivityResult matches on it
         * to rebind the rows.
         */
        private const val IAS_GATE_REQUEST_CODE = 1000

        const val ITEM_ID = "TvItemDetailsFragment.ItemId"
        const val ITEM_CLASS = "TvItemDetailsFragment.ItemClass"
        const val PARENT_COLLECTION_ID = "TvItemDetailsFragment.CollectionId"

        /**
         * Stores the item id and the canonical class name of the item, and adds the parent
         * collection only when one is given; readArgs turns these back into fields.
         */
        fun newInstance(item: Item, parentCollectionId: Long? = null): TvItemDetailsFragment {
            return TvItemDetailsFragment().apply {
                arguments = Bundle().also { bundle ->
                    bundle.putLong(ITEM_ID, item.id)
                    // readArgs recognises only Video and Purchase by this name, and any other
                    // class is treated as Collection.
                    bundle.putString(ITEM_CLASS, item::class.java.canonicalName)
                    parentCollectionId?.let { bundle.putLong(PARENT_COLLECTION_ID, it) }
                }
            }
        }
    }

    private var itemId: Long = 0
    /**
     * readArgs must run before this is read, or Kotlin throws
     * UninitializedPropertyAccessException; so the fragment needs arguments, as newInstance
     * supplies.
     */
    private lateinit var itemClass: KClass<*>
    private var parentCollectionId: Long? = null
    private var backgroundImageView: ImageView? = null
    private var loadingView: View? = null

    lateinit var model: TvItemDetailsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The entrance transition is prepared only on first creation, and the adapter's first
        // onChanged callback starts it.
        if (savedInstanceState == null) {
            prepareEntranceTransition()
        }

        readArgs()
        // When the login state changes, every row is rebound so that row contents depending on it
        // are redrawn.
        tvActivity?.authenticationLiveData?.observe(this) {
            adapter?.apply {
                notifyItemRangeChanged(0, size())
            }
        }

        val presenterSelector = ItemDetailsPresenterSelector(this)
        val factory = TvItemDetailsViewModel.Factory(itemClass, itemId, parentCollectionId, presenterSelector)
        model = ViewModelProvider(this, factory).get(TvItemDetailsViewModel::class.java)

        setOnItemViewClickedListener(ItemViewClickedListener())
        setOnItemViewSelectedListener(object : BaseOnItemViewSelectedListener<Any> {
            override fun onItemSelected(
                    itemViewHolder: Presenter.ViewHolder?,
                    item: Any?,
                    rowViewHolder: RowPresenter.ViewHolder?,
                    row: Any?
            ) {
                // The selection goes to whichever adapter the model holds at that moment; a row
                // that is not a Row arrives as null.
                model.adapter.value?.onItemSelected(
                        itemViewHolder,
                        item,
                        rowViewHolder,
                        row as? Row
                )
            }

        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates the screen's own layout, nests Leanback's details view inside
        // details_container, and adds the loading overlay last so that it draws above the details
        // and the background.
        return inflater.inflate(R.layout.fragment_tv_details, container, false)?.also { view ->
            val fragmentView = super.onCreateView(inflater, container, savedInstanceState)
            view.findViewById<FrameLayout>(R.id.details_container).addView(fragmentView)

            backgroundImageView = view.findViewById(R.id.background)
            // The item may not be loaded yet, so only the placeholder may show; the item observer
            // calls this again once data arrives.
            loadBlurredBackground()

            loadingView = inflater.inflate(R.layout.loading_overlay, container, false)
            (view as ViewGroup).addView(loadingView)
            loadingView?.visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each increment is matched by one decrement: in the item observer for videos and empty
        // collections, or in the adapter observer for other collections.
        EspressoIdlingResource.increment()

        model.item.observe(viewLifecycleOwner) { item ->
            item?.let {
                loadBlurredBackground()
                // A video or an empty collection has no rows still loading, so the screen counts
                // as idle as soon as the item arrives.
                if (it is Video || (it is Collection && it.itemsCount == 0)) {
                    EspressoIdlingResource.decrement()
                }
            }
        }

        model.adapter.observe(viewLifecycleOwner) { newAdapter ->
            adapter = newAdapter
            // A one-shot observer: the first data change starts the entrance transition, then the
            // observer unregisters itself so later pages do not run it again.
            newAdapter.registerObserver(object : ObjectAdapter.DataObserver() {
                override fun onChanged() {
                    super.onChanged()
                    startEntranceTransition()
                    newAdapter.unregisterObserver(this)
                    if (model.item.value is Collection) {
                        EspressoIdlingResource.decrement()
                    }
                }
            })
            // Requests the first page, and that load is what fires the onChanged above.
            newAdapter?.fetchNextPage()
        }

        model.networkState.observe(viewLifecycleOwner) { state ->
            when (state?.status) {
                NetworkState.Status.SUCCESS -> {
                    loadingView?.visibility = View.GONE
                    removeErrorFragment()
                }
                NetworkState.Status.FAILED -> {
                    loadingView?.visibility = View.GONE
                    // A geoblocked item gets an analytics event and a full-screen dialog, and
                    // closing the dialog pops the back stack, which leaves this details screen.
                    if (state.exception.isGeoBlockingException()) {
                        // The parent collection id goes into the event only for videos.
                        val analyticsId = if (itemClass == Video::class) parentCollectionId else null
                        AnalyticsClient.sendScreenEvent(Screen.UNAVAILABLE_GEOBLOCKED, analyticsId, itemId)
                        val title = getString(R.string.video_player_errors_geoblocked_title_error)
                        val subtitle = getString(R.string.video_player_errors_geoblocked_message_error)
                        val fullScreenDialog = TvFullScreenDialog.newInstance(title, subtitle)
                        fullScreenDialog.setOnDismissListener { fragmentManager?.popBackStack() }
                        fullScreenDialog.setupConfirmButton(R.string.general_ok_button)
                        fullScreenDialog.show(childFragmentManager)
                    } else {
                        // Any other failure shows the shared error fragment, whose retry calls
                        // model.refresh().
                        showErrorFragment(
                                R.id.layout_container,
                                customizationBlock = { },
                                retryAction = { model.refresh() }
                        )
                    }
                }
                NetworkState.Status.RUNNING -> {
                    // While an error fragment is on screen, the overlay is not scheduled, so it
                    // never covers the error.
                    val hasError = childFragmentManager.fragments.any { it is TvErrorFragment }
                    if (!hasError) {
                        // Show the loading overlay only if loading is still running after the delay
                        view.postDelayed({
                            // The status is checked again after 3000 ms: if a load finishes after
                            // 1 s, the status is SUCCESS by then and the overlay stays hidden.
                            if (model.networkState.value?.status == NetworkState.Status.RUNNING) {
                                loadingView?.visibility = View.VISIBLE
                            }
                        }, 3000L)
                    }
                }
                else -> Unit
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // observeOnce sends one screen event for each resume, and only while the view is visible,
        // so a hidden details screen reports nothing.
        model.item.observeOnce(viewLifecycleOwner) { item ->
            item?.takeIf { view?.visibility == View.VISIBLE }?.let {
                if (it is Video) {
                    // A parent collection id passed in wins over the video's canonical collection.
                    val analyticsId = parentCollectionId ?: it.canonicalCollection?.id
                    AnalyticsClient.sendScreenEvent(Screen.VIDEO_DETAIL, analyticsId, itemId)
                } else {
                    AnalyticsClient.sendScreenEvent(Screen.COLLECTION_DETAIL, itemId)
                }
            }
        }
    }

    override fun setupDetailsOverviewRowPresenter(rowPresenter: FullWidthDetailsOverviewRowPresenter?) {
        val defaultDef = ItemAlignmentFacet.ItemAlignmentDef().apply {
            itemAlignmentViewId = R.id.details_frame
            // A negative offset places details_frame that far from the alignment line: videos use
            // tv_item_details_top_offset and other items use margin_32dp; if the item has not
            // loaded yet, it counts as not a video.
            itemAlignmentOffset = -(if (isDetailsRowCentered()) {
                resources.getDimensionPixelOffset(R.dimen.tv_item_details_top_offset)
            } else {
                resources.getDimensionPixelOffset(R.dimen.margin_32dp)
            })
            itemAlignmentOffsetPercent = 0f
        }
        rowPresenter?.setFacet(ItemAlignmentFacet::class.java, ItemAlignmentFacet().apply {
            alignmentDefs = arrayOf(defaultDef)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On return from playback, all rows are rebound so that they show the state the playback
        // flow left behind.
        if (requestCode == IAS_GATE_REQUEST_CODE) {
            adapter?.apply {
                notifyItemRangeChanged(0, size())
            }
        }
    }

    override fun onActionClicked(action: Action?) {
        when (action?.id) {
            ItemDetailsOverviewRow.ACTION_CONTINUE_WATCHING -> {
                // A video plays itself; for a collection, the adapter gives the target video, and
                // if there is no id nothing happens.
                val videoId = when(itemClass) {
                    Video::class -> model.item.value?.id
                    else -> {
                        val collectionAdapter = adapter as? TvCollectionDetailAdapter
                        collectionAdapter?.startWatchingTargetVideoId
                    }
                }

                videoId?.let { videoId ->
                    val playbackFragment = TvPlaybackFragment(videoId, parentCollectionId, this, IAS_GATE_REQUEST_CODE)
                    tvActivity?.navigateToFragment(playbackFragment)
                }
            }
            // Both actions play the first video of a collection; the last argument is true only
            // for Start over.
            ItemDetailsOverviewRow.ACTION_START_OVER, ItemDetailsOverviewRow.ACTION_START_WATCHING -> {
                val videoId = when(itemClass) {
                    Video::class -> model.item.value?.id
                    else -> {
                        val collectionAdapter = adapter as? TvCollectionDetailAdapter
                        collectionAdapter?.getFirstVideoOrNull()?.id
                    }
                }

                videoId?.let { videoId ->
                    val playbackFragment = TvPlaybackFragment(videoId, parentCollectionId, this, IAS_GATE_REQUEST_CODE, action?.id == ItemDetailsOverviewRow.ACTION_START_OVER)
                    tvActivity?.navigateToFragment(playbackFragment)
                }
            }
            ItemDetailsOverviewRow.ACTION_TRAILER -> {
                // The hard cast assumes this action appears only when the item is a Collection;
                // for any other item it throws ClassCastException.
                val trailerId = (model.item.value as Collection).trailerId
                val playbackFragment = TvPlaybackFragment(trailerId, parentCollectionId, this, IAS_GATE_REQUEST_CODE)
                tvActivity?.navigateToFragment(playbackFragment)
            }
            ItemDetailsOverviewRow.ACTION_TOGGLE_MY_LIST -> {
                model.toggleMyList()
            }
            ItemDetailsOverviewRow.ACTION_METADATA -> {
                // The dialog is shown even when the item holds no metadata, and it then has
                // nothing set.
                val tvMetadataDialog = TvMetadataDialog()
                (model.item.value as? MetadataHolder)?.let { item ->
                    tvMetadataDialog.setMetadata(
                            (item as? Video)?.canonicalCollection,
                            item.cast,
                            item.crew,
                            item.genres,
                            item.tags
                    )
                }
                // A canonical collection entry opens the details of its parent, and every other
                // entry opens a search filtered by that metadata.
                tvMetadataDialog.onItemSelected = { selectedItem ->
                    if (selectedItem is Metadata.CanonicalCollection) {
                        selectedItem.parent?.let { item ->
                            tvActivity?.navigateToFragment(newInstance(item))
                        }
                    } else {
                        startSearchFragment(selectedItem)
                    }
                }
                tvMetadataDialog.show(childFragmentManager)
            }
        }
    }

    /**
     * When another fragment covers this one, the metadata dialog's window is hidden too, and it is
     * shown again with its focus restored when this fragment returns; the dialog is found by its
     * class-name tag.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        (childFragmentManager.findFragmentByTag(TvMetadataDialog::class.java.name) as? TvMetadataDialog)
                ?.let { tvMetadataDialog ->
                    if (hidden) {
                        tvMetadataDialog.dialog?.hide()
                    } else {
                        tvMetadataDialog.restoreFocus()
                        tvMetadataDialog.dialog?.show()
                    }
                }
    }

    private fun startSearchFragment(metadata: Metadata) {
        val actor = (metadata as? Metadata.CastMember)?.actor
        val name = (metadata as? Metadata.CrewMember)?.name
        val keyword = (metadata as? Metadata.Genre)?.keyword
        val altName = (metadata as? Metadata.Genre)?.name
        val tag = (metadata as? Metadata.Tag)?.name
        // Only one metadata subtype matches, so at most one of these filters is non-null; a genre
        // filters by its keyword, not by its display name.
        val source = MetadataSearchVideoDataSource(actor, name, keyword, tag)
        // The title is the first non-null of actor, crew name, genre name and capitalised tag: a
        // tag "comedy" gives "Comedy", and an unmatched type gives "".
        val title = actor ?: name ?: (altName ?: tag?.capitalize() ?: "")
        // This local value hides the field: the grid gets the passed-in parent, and if there is
        // none it gets the video's canonical collection.
        val parentCollectionId = parentCollectionId ?: (model.item.value as? Video)?.canonicalCollection?.id
        // A video id is passed only from a video details screen.
        val videoId = when (itemClass) {
            Video::class -> itemId
            else -> null
        }
        val searchFragment = TvItemsGridFragment.newInstance(
                title,
                source,
                Screen.METADATA_SEARCH,
                parentCollectionId,
                videoId
        )
        tvActivity?.navigateToFragment(searchFragment)
    }

    private fun readArgs() = arguments?.let { args ->
        itemId = args.getLong(ITEM_ID)

        val className = args.getString(ITEM_CLASS)
        itemClass = when (className) {
            Video::class.java.canonicalName -> Video::class
            Purchase::class.java.canonicalName -> Purchase::class
            else -> Collection::class
        }

        // getLong returns 0 for a missing key, so takeIf turns both a missing value and 0 into
        // null.
        parentCollectionId = arguments?.getLong(PARENT_COLLECTION_ID)?.takeIf { it > 0 }
    }

    /**
     * Loads the item's blurred thumbnail over the theme placeholder with a 200 ms cross-fade,
     * using the application context so that the request is not tied to this fragment's lifecycle.
     */
    private fun loadBlurredBackground() : ViewTarget<ImageView, Drawable>? = backgroundImageView?.let {
        GlideApp.with(it.context.applicationContext)
                .load(model.item.value?.thumbnail?.blurred)
                .placeholder(ThemeManager.getPlaceholderDrawable(it.context))
                .transition(DrawableTransitionOptions.with(TransitionFactory<Drawable> { _, _ ->
                    DrawableCrossFadeTransition(CROSS_FADE_DURATION, true)
                }))
                .into(it)
    }

    private fun isDetailsRowCentered(): Boolean {
        return model.item.value is Video
    }

    private inner class ItemViewClickedListener : DefaultItemViewClickedListener {
        override fun getActivity(): TvHomeActivity? = tvActivity
        /**
         * On collection screens, returns the item of the clicked row's ItemArrayAdapter, or the
         * screen's own item when the row has none; on video screens there is no parent.
         */
        override fun getParent(rowId: Long): Item? {
            if (itemClass != Video::class) {
                return (model.adapter.value?.items?.find { row -> row.id == rowId } as? ListRow)?.adapter?.let { rowAdapter ->
                    (rowAdapter as? ItemArrayAdapter)?.item
                } ?: model.item.value
            }
            return null
        }
    }
}
