/*
 * Shows the videos that match one piece of metadata (a cast member, crew member, genre or tag),
 * read from the fragment's argument bundle. newInstance and setMetadata write the query strings
 * and optional ids into the arguments. The view model's page loader reads those arguments each
 * time it runs, so a refresh after setMetadata searches for the new values. Nothing is observed
 * until a caller invokes startObserving; after that, video lists go to the adapter, and network
 * states switch between the loading view, an in-list loading item and the error view. A screen
 * analytics event is sent at most once until the video detail sheet expands again.
 */
package tv.vhx.video.metadata

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import io.reactivex.Single
import kotlinx.android.synthetic.main.fragment_metadata_search.*
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Metadata
import tv.vhx.collection.CollectionFragment
import tv.vhx.extension.fadeIn
import tv.vhx.extension.setPadding
import tv.vhx.home.HomeActivity
import tv.vhx.util.NetworkState
import tv.vhx.util.download.manager.getProductApiClient
import tv.vhx.video.VideoDetailFragment
import tv.vhx.video.VideoDetailFragment.VideoDetailUiStateListener.UiState

/**
 * Presents a list of Videos with the same metadata.
 */
class MetadataSearchFragment : Fragment(), VideoDetailFragment.VideoDetailUiStateListener {

    private lateinit var adapter: MetadataSearchAdapter
    private lateinit var model: MetadataSearchViewModel

    /**
     * Stops resume and collapse/dismiss callbacks from sending duplicate screen events; it is
     * cleared on EXPANDED, so the next collapse counts as a new view.
     */
    private var screenEventDispatched = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_metadata_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()

        // Configure Metadata Search

        val factory = MetadataSearchViewModel.Factory(
            {
                // The arguments are read inside the loader on every request, not once at setup, so
                // bundle changes made by setMetadata reach the next refresh.
                val cast = requireArguments().getString(METADATA_CAST)
                val crew = requireArguments().getString(METADATA_CREW)
                val genreQuery = requireArguments().getString(METADATA_GENRE_QUERY)
                val tag = requireArguments().getString(METADATA_TAG)
                getProductApiClient().searchForVideos(cast, crew, genreQuery, tag, it)
            }) {
            // The second loader never calls the API; it returns an already completed Single.
            Single.just(ItemListPage<Item>(0, 0))
        }
        // Scoped to this fragment; the factory is used only when no model exists yet for this
        // owner.
        model = ViewModelProvider(this, factory)[MetadataSearchViewModel::class.java]

        // Configure Recycler

        with(searchResultRecyclerView) {
            layoutManager = LinearLayoutManager(this@MetadataSearchFragment.context)
        }

        // The bottom padding is the collapsed video detail height plus an 8dp margin, so the last
        // row stays clear of the collapsed player; with 150px and 8px, the padding is 158px.
        val bottomMargin = resources.getDimensionPixelOffset(R.dimen.video_detail_collapsed_height_size) +
                resources.getDimensionPixelOffset(R.dimen.margin_8dp)
        searchResultRecyclerView.setPadding(bottom = bottomMargin)

        // Assumes the host activity is HomeActivity, because the cast throws otherwise. After
        // navigating, it pops the parent manager's back stack only when this fragment sits inside
        // a CollectionFragment.
        adapter = MetadataSearchAdapter {
            val videoDetailFragment = VideoDetailFragment.newInstance(it.id, null, false)
            (activity as HomeActivity).navigateToFragment(videoDetailFragment)

            val parentFragment = this@MetadataSearchFragment.parentFragment
            if (parentFragment is CollectionFragment) {
                parentFragmentManager.popBackStack()
            }
        }

        searchResultRecyclerView.adapter = adapter

        networkErrorView.apply {
            // Retry refreshes the model and shows a spinner on the error view; a later FAILED
            // state stops that spinner in showNetworkErrorView.
            onRetryButtonListener = {
                model.refresh()
                startLoading()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // isVisible is false while the fragment is hidden, so only a screen that is actually shown
        // is reported.
        if (isVisible) {
            sendScreenEvent()
        }
    }

    override fun onVideoDetailUiStateChanged(state: UiState) {
        // While the detail sheet is expanded it covers this list, so collapsing or dismissing it
        // counts as returning to the screen.
        if (!isVisible) {
            return
        }

        when (state) {
            UiState.COLLAPSED, UiState.DISMISSED -> {
                sendScreenEvent()
            }
            UiState.EXPANDED -> {
                screenEventDispatched = false
            }
            else -> {
                // Other states are ignored
            }
        }
    }

    private fun sendScreenEvent() {
        if (!screenEventDispatched) {
            // Bundle.getLong returns 0 for a missing key, so takeIf maps absent or non-positive
            // ids to null.
            val parentCollectionId = arguments?.getLong(PARENT_COLLECTION_ID)?.takeIf { it > 0L }
            val videoId = arguments?.getLong(VIDEO_ID)?.takeIf { it > 0L }
            AnalyticsClient.sendScreenEvent(Screen.METADATA_SEARCH, parentCollectionId, videoId)
            screenEventDispatched = true
        }
    }

    private fun showNetworkErrorView() {
        // An already visible error view means a retry was running, so its spinner is stopped
        // instead of fading the view in again; otherwise alpha is reset so the fade starts from
        // transparent.
        if (networkErrorView.visibility == View.VISIBLE) {
            networkErrorView?.stopLoading()
        } else {
            networkErrorView.alpha = 0f
            networkErrorView.fadeIn()
        }
    }

    private fun hideNetworkErrorView() {
        networkErrorView.dismiss(false)
        networkErrorView.visibility = View.GONE
    }

    private fun setupToolbar() {

        with(toolbar) {
            // Takes the first non-null value in the order cast, crew, genre name, tag; only a tag
            // is capitalized, so "drama" becomes "Drama".
            val metadataTitle = with(requireArguments()) {
                getString(METADATA_CAST)
                    ?: getString(METADATA_CREW)
                    ?: getString(METADATA_GENRE_NAME)
                    ?: getString(METADATA_TAG)?.capitalize()
            }

            title = metadataTitle
        }

        toolbar.setOnMenuItemClickListener {

            when (it.itemId) {
                R.id.action_close_metadata_search -> {

                    val parent = parentFragment
                    if (parent is VideoDetailFragment) {
                        parent.closeMetadataSearch()
                    } else if (parent is CollectionFragment) {
                        parentFragmentManager.popBackStack()
                    }
                }
            }

            // Returning false reports the click as not consumed.
            return@setOnMenuItemClickListener false
        }
    }

    // Starts observing the view model once the fragment's view lifecycle owner is available.
    private val lifeCycleOwnerObserver by lazy {
        // Lazy, so every emission reuses the same observer instance. The owner is null once the
        // view is destroyed; observers registered on a view owner stop when that view is
        // destroyed.
        Observer<LifecycleOwner> { lifeCycleOwner ->
            lifeCycleOwner?.let {

                // MARK: - Observe the list of videos.
                model.videos.observe(lifeCycleOwner, Observer(adapter::submitList))

                // MARK: - Observe the state of data loading.
                model.networkState.observe(lifeCycleOwner) { state ->
                    when (state.status) {

                        NetworkState.Status.SUCCESS -> {
                            loadingView.visibility = View.GONE
                            adapter.hideLoadingItem()
                            hideNetworkErrorView()
                        }

                        NetworkState.Status.FAILED -> {
                            loadingView.visibility = View.GONE
                            showNetworkErrorView()
                        }

                        NetworkState.Status.RUNNING -> {
                            // An empty list gets the full-screen loading view; a list that already
                            // has rows shows a loading item inside the adapter instead.
                            if (adapter.itemCount == 0) {
                                loadingView.visibility = View.VISIBLE
                            } else {
                                adapter.showLoadingItem()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Observes with the fragment as owner, so the view model is attached again for each view the
     * fragment creates.
     */
    fun startObserving() {
        // Data updates start once the fragment's view has been created.
        viewLifecycleOwnerLiveData.observe(this, lifeCycleOwnerObserver)
    }

    /**
     * Needs the view, adapter and model, so it is valid only after onViewCreated. The title uses
     * the same precedence as setupToolbar. If it matches the current toolbar title, the query is
     * treated as unchanged and reloaded only when the list is empty.
     */
    fun setMetadata(metadata: Metadata, parentCollectionId: Long?, videoId: Long?) {
        val castMember = metadata as? Metadata.CastMember
        val crewMember = metadata as? Metadata.CrewMember
        val genre = metadata as? Metadata.Genre
        val tag = metadata as? Metadata.Tag
        val title = castMember?.actor
            ?: crewMember?.name
            ?: genre?.name
            ?: tag?.name?.capitalize()

        if (title == toolbar.title) {
            refreshIfEmpty()
        } else {
            toolbar.title = title
            // Every key is rewritten, so the keys for the other metadata kinds become null and the
            // loader receives only the new query.
            with(requireArguments()) {
                putString(METADATA_CAST, castMember?.actor)
                putString(METADATA_CREW, crewMember?.name)
                putString(METADATA_GENRE_NAME, genre?.name)
                putString(METADATA_GENRE_QUERY, genre?.keyword)
                putString(METADATA_TAG, tag?.name)
                // Each id is removed before it may be put again, so passing null clears an id left
                // from an earlier call.
                remove(PARENT_COLLECTION_ID)
                parentCollectionId?.let { putLong(PARENT_COLLECTION_ID, it) }
                remove(VIDEO_ID)
                videoId?.let { putLong(VIDEO_ID, it) }
            }
            // Clearing the list makes itemCount zero, so the next RUNNING state shows the
            // full-screen loading view.
            adapter.submitList(null)
            model.refresh()
        }
    }

    fun dispose() = model.dispose()

    /**
     * Lets a caller reload when nothing is shown, without wiping a list that already has results.
     */
    fun refreshIfEmpty() {
        if (adapter.itemCount == 0) {
            model.refresh()
        }
    }

    companion object {
        const val TAG = "tv.vhx.video.metadata.MetadataSearchFragment"

        const val METADATA_CAST = "metadata_cast"
        const val METADATA_CREW = "metadata_crew"
        const val METADATA_GENRE_NAME = "metadata_genre_name"
        const val METADATA_GENRE_QUERY = "metadata_genre_query"
        const val METADATA_TAG = "metadata_tag"

        const val PARENT_COLLECTION_ID = "parent_collection_id"
        const val VIDEO_ID = "video_id"

        /**
         * A genre stores both its keyword, used for the search, and its name, used for the title.
         * The ids are added only when they are not null.
         */
        fun newInstance(metadata: Metadata, parentCollectionId: Long? = null, videoId: Long? = null): MetadataSearchFragment {
            return MetadataSearchFragment().apply {
                val castMember = metadata as? Metadata.CastMember
                val crewMember = metadata as? Metadata.CrewMember
                val genre = metadata as? Metadata.Genre
                val tag = metadata as? Metadata.Tag
                arguments = bundleOf(
                    METADATA_CAST to castMember?.actor,
                    METADATA_CREW to crewMember?.name,
                    METADATA_GENRE_QUERY to genre?.keyword,
                    METADATA_GENRE_NAME to genre?.name,
                    METADATA_TAG to tag?.name
                ).apply {
                    parentCollectionId?.let { putLong(PARENT_COLLECTION_ID, it) }
                    videoId?.let { putLong(VIDEO_ID, it) }
                }
            }
        }
    }
}
