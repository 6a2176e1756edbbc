/*
 * Loads one video by the id in its arguments, binds the page, then makes a second request for the
 * videos that follow and builds the tabs from it; the subscriptions, except the progress saves, go
 * into one CompositeDisposable cleared with the view. Playing first fetches the saved position,
 * then asks the activity's player service for a player placed in the page's container, and from
 * then on the fragment's player listener drives the UI state, progress saving and what plays next.
 * changeUiState is the one place that moves between the four UI states, and it also informs the
 * metadata search child. A runnable re-posted on the view every ten seconds saves the position
 * while the player is playing.
 */
package tv.vhx.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.vimeo.player.core.VimeoVideoPlayerListener
import com.vimeo.player.vhx.model.VHXVideoInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VimeoOttPlayerActivity
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.item.descriptionPlainText
import tv.vhx.api.models.live.liveInfo
import tv.vhx.api.models.video.Metadata
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.api.models.video.formattedDurationSuffixed
import tv.vhx.branded.BrandedManager
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.comment.CommentBox
import tv.vhx.comment.CommentDetailFragment
import tv.vhx.permission.PermissionManager
import tv.vhx.ui.live.LiveBadgeView
import tv.vhx.upnext.UpNextView
import tv.vhx.util.connectivity.NetworkHelper
import tv.vhx.util.imaging.ImageHelper
import tv.vhx.util.ToastHelper
import tv.vhx.util.download.manager.productApiClient
import tv.vhx.util.share.ShareIntentBuilder
import tv.vhx.video.VideoDetailFragment.VideoDetailUiStateListener.UiState
import tv.vhx.video.metadata.MetadataAdapter
import tv.vhx.video.metadata.MetadataSearchFragment
import tv.vhx.video.playback.TrackInfo
import java.util.concurrent.TimeUnit

/**
 * A video's page, shown as a modal: its picture, title, length and description, and its playback in place;
 * share, cast and crew (a tap searches the catalogue for that name), and the Up next and Comments tabs.
 * It collapses to a mini player docked at the bottom, under which the metadata search shows.
 */
class VideoDetailFragment : ModalBaseFragment() {

    /** Told when the page collapses to its mini player, expands again, is dismissed or goes full screen. */
    interface VideoDetailUiStateListener {
        /**
         * Each state maps one to one onto a VideoDetailConstraints state in changeUiState; that
         * when is exhaustive, so a new state won't compile until it has a branch there.
         */
        enum class UiState { COLLAPSED, EXPANDED, DISMISSED, FULL_SCREEN }

        /**
         * Called at the end of changeUiState, after the constraints and uiState have been updated,
         * with the new state.
         */
        fun onVideoDetailUiStateChanged(state: UiState)
    }

    companion object {
        /**
         * Keys of the argument bundle; newInstance writes only the first four, so reads of the
         * other three fall back to their defaults: the branded colour, and false for hiding share
         * and for no watchlist.
         */
        private const val ARG_VIDEO_ID = "VideoDetail.videoId"
        private const val ARG_PARENT_COLLECTION_ID = "VideoDetail.parentCollectionId"
        private const val ARG_ENTER_FULL_SCREEN = "VideoDetail.enterFullScreen"
        private const val ARG_SHOW_TRAILER = "VideoDetail.showTrailer"
        private const val ARG_COLOR = "VideoDetail.color"
        private const val ARG_HIDE_SHARE = "VideoDetail.hideShare"
        private const val ARG_NO_WATCHLIST = "VideoDetail.noWatchlist"
        /**
         * Period of saveProgressLoop; the first save also waits this long after the view is
         * created.
         */
        private const val SAVE_PROGRESS_INTERVAL_MILLIS = 10_000L

        /**
         * With the defaults the page opens expanded without playing; enterFullScreen and
         * showTrailer each start playback once the video has loaded.
         */
        fun newInstance(
            videoId: Long,
            parentCollectionId: Long? = null,
            enterFullScreen: Boolean = false,
            showTrailer: Boolean = false
        ) = VideoDetailFragment().apply {
            // A null parentCollectionId is stored as a null entry, which the parentCollectionId
            // getter turns back into null.
            arguments = bundleOf(
                ARG_VIDEO_ID to videoId,
                ARG_PARENT_COLLECTION_ID to parentCollectionId,
                ARG_ENTER_FULL_SCREEN to enterFullScreen,
                ARG_SHOW_TRAILER to showTrailer
            )
        }
    }

    /**
     * Read from the arguments on each access; requireArguments throws if none are set, and a
     * missing key reads as 0.
     */
    private val videoId: Long get() = requireArguments().getLong(ARG_VIDEO_ID)
    /**
     * A null or missing entry, or any value that isn't a Long, yields null through the safe cast,
     * and that null is passed on to the API, search and analytics calls.
     */
    private val parentCollectionId: Long? get() = requireArguments().get(ARG_PARENT_COLLECTION_ID) as? Long

    /**
     * Holds the load, tab, watchlist and playback subscriptions; it is cleared rather than
     * disposed in onDestroyView, so it still accepts new ones if the view is created again.
     */
    private val disposables = CompositeDisposable()
    /**
     * Null until the first successful load; share, My List and play do nothing until then.
     */
    private var video: Video? = null
    private var constraints: VideoDetailConstraints? = null
    /**
     * Set by setUpTabs; used to refresh comments and to re-select the current tab on expanding.
     */
    private var pagerAdapter: VideoPagerAdapter? = null
    /**
     * Replaced by setUpTabs; it stays empty until then, and also when the up-next request fails,
     * in which case offerUpNext shows nothing.
     */
    private var upNext = emptyList<Video>()
    /**
     * Starts expanded, matching the constraints applied in onViewCreated; changeUiState rewrites
     * it on each transition.
     */
    private var uiState = UiState.EXPANDED

    /**
     * Runs on the main thread through the view's message queue; each run re-posts itself, so the
     * single post in onViewCreated keeps it going until onDestroyView removes the callback.
     */
    private val saveProgressLoop = object : Runnable {
        override fun run() {
            // Saves only while the player is playing; a pause is saved once by onVideoPlayerPaused
            // instead.
            if ((activity as? VimeoOttPlayerActivity)?.currentPlayer?.isPlaying == true) saveProgress()
            // Once the view is gone, view is null and the loop stops on its own.
            view?.postDelayed(this, SAVE_PROGRESS_INTERVAL_MILLIS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflate(inflater, R.layout.fragment_video_detail, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.video_detail_close).setOnClickListener { activity?.onBackPressed() }
        view.findViewById<View>(R.id.video_detail_play).setOnClickListener { play() }
        view.findViewById<View>(R.id.video_detail_collapse).setOnClickListener { changeUiState(UiState.COLLAPSED) }
        view.findViewById<View>(R.id.video_thumbnail_collapsed).setOnClickListener { changeUiState(UiState.EXPANDED) }
        view.findViewById<View>(R.id.video_collapsed_title).setOnClickListener { changeUiState(UiState.EXPANDED) }
        view.findViewById<View>(R.id.video_detail_share).setOnClickListener { video?.let { ShareIntentBuilder().buildForVideo(requireContext(), it).show() } }
        view.findViewById<View>(R.id.video_detail_my_list).setOnClickListener { video?.let { toggleMyList(it) } }
        // The retry action replays the video; for any other action the error view is only hidden.
        view.findViewById<VideoErrorView>(R.id.video_error_view).let { errorView ->
            errorView.actionPressed = {
                errorView.hide()
                if (errorView.errorType?.actionResId == R.string.general_retry_button) play()
            }
        }
        // Built against the modal width, it starts in the expanded state, applied without a
        // transition.
        constraints = VideoDetailConstraints(view.findViewById(R.id.video_detail_root), modalWidth).apply {
            applyConstraints(VideoDetailConstraints.State.EXPANDED)
        }
        // Applies the current tab bar height right away, not only on later changes.
        onTabBarHeightChanged()
        // A thread rebuilt with the activity is handed its actions again by the page it was opened from.
        if (savedInstanceState != null) {
            (parentFragmentManager.findFragmentByTag(CommentDetailFragment.TAG) as? CommentDetailFragment)?.onActionCallback = onCommentAction
        }
        loadVideo()
        // The first save waits one interval; onDestroyView removes this callback, so each new view
        // runs its own loop.
        view.postDelayed(saveProgressLoop, SAVE_PROGRESS_INTERVAL_MILLIS)
    }

    /**
     * Saves before pausing so the position is kept when the app is left mid-playback; saveProgress
     * returns early when there is nothing to save.
     */
    override fun onPause() {
        saveProgress()
        super.onPause()
    }

    /** The comment box, the mini player and the full-screen controls stay clear of the tab bar. */
    override fun onTabBarHeightChanged() {
        // Only the bottom padding changes; with no home activity it becomes 0.
        findViewById<View>(R.id.video_detail_root)?.apply { setPadding(paddingLeft, paddingTop, paddingRight, homeActivity?.tabBarHeight ?: 0) }
    }

    override fun onDestroyView() {
        // Stops the save loop and disposes pending requests, so none of their callbacks run
        // against a view that is gone.
        view?.removeCallbacks(saveProgressLoop)
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * Reloads the whole video; loadVideo shows the spinner again and, on success, hides the
     * offline overlay.
     */
    override fun onNetworkRetry() {
        super.onNetworkRetry()
        loadVideo()
    }

    /**
     * Back is consumed in this order: an open metadata search is closed first, then full screen is
     * left; otherwise the player is paused and false hands back on to the caller.
     */
    override fun onBackPressed(): Boolean {
        if (childFragmentManager.findFragmentByTag(MetadataSearchFragment.TAG) != null) {
            closeMetadataSearch()
            return true
        }
        val player = (activity as? VimeoOttPlayerActivity)?.currentPlayer
        val fullscreenBehavior = player?.fullscreenBehavior
        if (fullscreenBehavior?.isFullscreen == true) {
            fullscreenBehavior.exitFullscreen()
            return true
        }
        // With no VimeoOttPlayerActivity the player is null and this simply falls through to
        // false.
        player?.pause()
        return false
    }

    /**
     * Re-binding refreshes the play or lock icon and the My List button, which depend on
     * permission; before the video loads only the comment box is updated.
     */
    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        video?.let { bind(it) }
        findViewById<CommentBox>(R.id.video_detail_comment_box)?.updateCommentBoxPermissions()
    }

    /** Closes the cast and crew search under the mini player and expands the page again. */
    fun closeMetadataSearch() {
        (childFragmentManager.findFragmentByTag(MetadataSearchFragment.TAG) as? MetadataSearchFragment)?.let {
            // Disposed before removal so its subscriptions end; commitNow removes it at once,
            // before the page expands.
            it.dispose()
            childFragmentManager.beginTransaction().remove(it).commitNow()
        }
        changeUiState(UiState.EXPANDED)
    }

    /**
     * Reuses an existing search by handing it the new metadata, or else adds one with commitNow so
     * it is in place before startObserving is called; either way the page collapses so the search
     * shows beneath the mini player.
     */
    private fun openMetadataSearch(metadata: Metadata) {
        val search = childFragmentManager.findFragmentByTag(MetadataSearchFragment.TAG) as? MetadataSearchFragment
        if (search != null) {
            search.setMetadata(metadata, parentCollectionId, videoId)
        } else {
            val fragment = MetadataSearchFragment.newInstance(metadata, parentCollectionId, videoId)
            childFragmentManager.beginTransaction().add(R.id.metadata_search_container, fragment, MetadataSearchFragment.TAG).commitNow()
            fragment.startObserving()
        }
        changeUiState(UiState.COLLAPSED)
    }

    /**
     * Collapsed, the page is a mini player over whatever lies behind it (the metadata search, or the screen
     * it was opened from), which then takes the touches; expanded, it covers that again.
     */
    private fun changeUiState(state: UiState) {
        // Returns early without a view, so state changes that arrive after the view is gone are
        // dropped.
        val root = findViewById<ConstraintLayout>(R.id.video_detail_root) ?: return
        // Collapsing and expanding each have their own duration; dismissed and full screen use the
        // expand one.
        val transition = ChangeBounds().setDuration(if (state == UiState.COLLAPSED) COLLAPSE_TRANSITION_DURATION else EXPAND_TRANSITION_DURATION)
        // Must start before the constraints change so that the transition captures the old bounds
        // and animates to the new ones.
        TransitionManager.beginDelayedTransition(root, transition)
        constraints?.applyConstraints(
            when (state) {
                UiState.COLLAPSED -> VideoDetailConstraints.State.COLLAPSED
                UiState.EXPANDED -> VideoDetailConstraints.State.EXPANDED
                UiState.DISMISSED -> VideoDetailConstraints.State.DISMISSED
                UiState.FULL_SCREEN -> VideoDetailConstraints.State.FULL_SCREEN
            }, transition
        )
        uiState = state
        val expanded = state == UiState.EXPANDED
        // Only an expanded root takes clicks.
        root.isClickable = expanded
        // Mutated first so changing the alpha doesn't affect other views sharing the drawable's
        // state; it is transparent only when collapsed and opaque in the other three states.
        root.background?.mutate()?.alpha = if (state == UiState.COLLAPSED) 0 else 255
        dimBackgroundView?.visibility = if (expanded) View.VISIBLE else View.GONE
        // The close and collapse buttons show only when expanded.
        listOf(R.id.video_detail_close, R.id.video_detail_collapse).forEach { findViewById<View>(it)?.visibility = if (expanded) View.VISIBLE else View.GONE }
        val commentBox = findViewById<CommentBox>(R.id.video_detail_comment_box)
        val pager = findViewById<ViewPager>(R.id.video_detail_pager)
        // Expanding with the tabs visible re-runs the adapter's selection for the current page;
        // any other case hides the comment box.
        if (expanded && pager?.visibility == View.VISIBLE) pagerAdapter?.onTabSelected(pager.currentItem) else commentBox?.hide(false)
        (childFragmentManager.findFragmentByTag(MetadataSearchFragment.TAG) as? VideoDetailUiStateListener)?.onVideoDetailUiStateChanged(state)
    }

    private fun loadVideo() {
        // Shows the spinner; success leaves hiding it to the tab adapter, which is handed the same
        // view in setUpTabs.
        findViewById<View>(R.id.video_detail_loading)?.visibility = View.VISIBLE
        VimeoOTTApiClient.product(BrandedManager.getBrandedProduct()).video(videoId).get()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // On success: drop the offline overlay, keep and bind the video, then start the
                // second request for the tabs.
                hideNoNetworkOverlay()
                video = it
                bind(it)
                loadTabs(it)
                // Each successful load checks these flags, including a reload after a network
                // retry.
                if (requireArguments().getBoolean(ARG_ENTER_FULL_SCREEN)) play(enterFullScreen = true)
                if (requireArguments().getBoolean(ARG_SHOW_TRAILER)) play()
                // One screen event for each successful load, tagged with the collection and the
                // video.
                AnalyticsClient.sendScreenEvent(Screen.VIDEO_DETAIL, parentCollectionId, it.id)
            }, {
                // On failure the spinner is hidden here and the offline overlay offers a retry,
                // which calls onNetworkRetry.
                findViewById<View>(R.id.video_detail_loading)?.visibility = View.GONE
                showNoNetworkOverlay()
            })
            .addTo(disposables)
    }

    /** The Up next and Comments tabs, once the videos that follow this one are known (none when that fails). */
    private fun loadTabs(video: Video) {
        // Asks by the argument's videoId; an error becomes an empty list so that the tabs are
        // still set up.
        VimeoOTTApiClient.product(BrandedManager.getBrandedProduct()).video(videoId).upNextVideos(parentCollectionId)
            .onErrorReturnItem(emptyList())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { upNext -> setUpTabs(video, upNext) }
            .addTo(disposables)
    }

    private fun setUpTabs(video: Video, upNext: List<Video>) {
        // Kept for offerUpNext even when there is no view to build tabs into.
        this.upNext = upNext
        // Without a view the list is still stored but no tabs are built.
        val pager = findViewById<ViewPager>(R.id.video_detail_pager) ?: return
        val commentBox = findViewById<CommentBox>(R.id.video_detail_comment_box)
        // A posted comment refreshes the comments tab; a missing permission or a forbidden action
        // opens the subscription gate.
        commentBox?.configureForVideo(video, parentCollectionId) { action ->
            when (action) {
                is CommentBox.Action.RequestPermission, is CommentBox.Action.Forbidden -> homeActivity?.launchSubscriptionGate()
                is CommentBox.Action.CommentPosted -> pagerAdapter?.refreshComments()
            }
        }
        val adapter = VideoPagerAdapter(video, upNext, commentBox, findViewById(R.id.video_detail_loading)).apply {
            onCommentSelectedListener = { openComment(video, it) }
            onUpNextItemActionCallback = { onUpNextAction(it) }
        }
        pagerAdapter = adapter
        pager.adapter = adapter
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // Each page change lets the adapter react to the tab now shown.
            override fun onPageSelected(position: Int) = adapter.onTabSelected(position)
        })
        // The pager, and the tab strip that copies its visibility, are hidden when the adapter has
        // no tabs.
        pager.visibility = if (adapter.hasTabs) View.VISIBLE else View.GONE
        findViewById<TabLayout>(R.id.video_detail_tabs)?.apply {
            setupWithViewPager(pager)
            visibility = pager.visibility
        }
    }

    private fun openComment(video: Video, comment: Comment) {
        // onCommentAction is passed in so the thread page can report back to this one.
        homeActivity?.navigateToFragment(CommentDetailFragment.newInstance(video, comment, onCommentAction), CommentDetailFragment.TAG)
    }

    /**
     * Kept as a stored lambda so it can be handed both to a newly opened thread page and to one
     * restored after re-creation.
     */
    private val onCommentAction: (CommentDetailFragment.Action) -> Unit = { action ->
        when (action) {
            CommentDetailFragment.Action.REQUEST_PERMISSION -> homeActivity?.launchSubscriptionGate()
            // Dismissing a thread refreshes the comments, picking up changes made there.
            CommentDetailFragment.Action.DISMISS -> pagerAdapter?.refreshComments()
        }
    }

    /**
     * Selecting a row opens a new detail page for it under the same collection; only videos can be
     * shared; other actions are ignored.
     */
    private fun onUpNextAction(action: VHXListItemHolder.ItemAction) {
        when (action) {
            is VHXListItemHolder.ItemAction.Selected -> homeActivity?.navigateToFragment(newInstance(action.item.id, parentCollectionId))
            is VHXListItemHolder.ItemAction.Share -> (action.item as? Video)?.let { ShareIntentBuilder().buildForVideo(requireContext(), it).show() }
            else -> Unit
        }
    }

    /**
     * Called again after sign-in changes and My List toggles; each call re-sets every view from
     * the video.
     */
    private fun bind(video: Video) {
        findViewById<TextView>(R.id.video_detail_title)?.text = video.name
        findViewById<TextView>(R.id.video_collapsed_title)?.text = video.name
        findViewById<View>(R.id.video_detail_share)?.visibility =
            if (requireArguments().getBoolean(ARG_HIDE_SHARE)) View.GONE else View.VISIBLE
        // As in the list rows' options: My List is a subscriber's, and purchased items hide it.
        findViewById<TextView>(R.id.video_detail_my_list)?.apply {
            // Hidden when the argument says so or when the viewer lacks the general permission
            // checked by the no-argument hasPermission.
            visibility = if (requireArguments().getBoolean(ARG_NO_WATCHLIST) || !PermissionManager.hasPermission()) View.GONE else View.VISIBLE
            // The label follows current list membership, so it flips after toggleMyList re-binds.
            setText(if (myListManager.isOnMyList(video)) R.string.general_actions_remove_from_my_list else R.string.general_actions_add_to_my_list)
        }
        val liveInfo = video.liveInfo
        findViewById<LiveBadgeView>(R.id.video_detail_live_badge)?.apply {
            visibility = if (liveInfo != null) View.VISIBLE else View.GONE
            // The badge shows for any live video but reads as live only while the stream is
            // started or disconnected.
            isLive = liveInfo != null && liveInfo.status in setOf(VHXVideoInfo.LiveStatus.STARTED, VHXVideoInfo.LiveStatus.DISCONNECTED)
        }
        findViewById<RecyclerView>(R.id.video_detail_metadata_list)?.apply {
            layoutManager = LinearLayoutManager(context)
            // A new adapter on each bind; tapping a cast or crew entry opens the search for that
            // name.
            adapter = MetadataAdapter(video.cast?.toMutableList(), video.crew?.toMutableList()) { metadata, _ -> openMetadataSearch(metadata) }
        }
        findViewById<TextView>(R.id.video_detail_duration)?.text = video.formattedDurationSuffixed
        findViewById<TextView>(R.id.video_detail_description)?.text = video.descriptionPlainText
        // Prefers the large thumbnail and falls back to the medium one when large is null;
        // ImageHelper treats a blank URL as no image.
        ImageHelper.load(findViewById<ImageView>(R.id.video_detail_thumbnail), video.thumbnail.large ?: video.thumbnail.medium)
        // The lock icon shows when the viewer can't play this video; tapping still calls play,
        // which then opens the gate.
        findViewById<ImageView>(R.id.video_detail_play)?.setImageResource(
            if (PermissionManager.hasPermission(video)) R.drawable.ic_play else R.drawable.ic_lock
        )
    }

    /**
     * Looked up on each access rather than cached.
     */
    private val myListManager get() = productApiClient.myListManager

    private fun toggleMyList(video: Video) {
        // Read before the call so the toast matches the action taken, whatever the list holds by
        // the time the result arrives.
        val wasOnMyList = myListManager.isOnMyList(video)
        (if (wasOnMyList) myListManager.removeFromWatchlist(video, parentCollectionId, Screen.VIDEO_DETAIL)
        else myListManager.addToWatchlist(video, parentCollectionId, Screen.VIDEO_DETAIL))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                ToastHelper.showToast(context, if (wasOnMyList) R.string.general_my_list_removed_message_text else R.string.general_my_list_added_message_text)
                // Re-binding flips the button label.
                bind(video)
            }, {
                // On failure only the toast shows; the label stays as it was.
                ToastHelper.showToast(context, if (wasOnMyList) R.string.general_actions_my_list_remove_error else R.string.general_actions_my_list_add_error)
            })
            .addTo(disposables)
    }

    /** Plays the video in place; a locked video opens the welcome gate instead. */
    private fun play(enterFullScreen: Boolean = false) {
        // Ignored until the video has loaded.
        val video = video ?: return
        if (!PermissionManager.hasPermission(video)) {
            homeActivity?.launchSubscriptionGate()
            return
        }
        // From where the viewer left it, or from its start when it was watched to the end or never started.
        productApiClient.video(video.id).playState()
            .map { if (it.timeCode >= it.duration) 0L else it.timeCode }
            .onErrorReturnItem(0L)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { position -> play(video, position, enterFullScreen) }
            .addTo(disposables)
    }

    private fun play(video: Video, position: Long, enterFullScreen: Boolean) {
        // Needs the player container; without the view nothing plays.
        val container = findViewById<FrameLayout>(R.id.video_player_view) ?: return
        // The video's duration is in seconds and becomes milliseconds here, e.g. 90 s gives 90
        // 000; the colour argument falls back to the branded product's colour.
        val trackInfo = TrackInfo(
            trackID = video.id,
            initialTimecode = position,
            trackAccentColor = requireArguments().getInt(ARG_COLOR, BrandedManager.getBrandedProduct().color),
            trackTitle = video.name,
            trackDescription = video.descriptionPlainText,
            trackDuration = TimeUnit.SECONDS.toMillis(video.duration.seconds),
            trackThumbnailURL = video.thumbnail.medium,
            isLiveStream = video.isLiveStream
        )
        // Thumbnail, play button and up-next overlay are hidden before the service answers; only
        // the first two come back on a playback error.
        findViewById<View>(R.id.video_detail_thumbnail)?.visibility = View.GONE
        findViewById<View>(R.id.video_detail_play)?.visibility = View.GONE
        findViewById<View>(R.id.video_up_next)?.visibility = View.GONE
        (activity as? VimeoOttPlayerActivity)?.requestVHXPlayerService { service ->
            val result = service.getPlayerFor(trackInfo, container, false, null)
            // Removed first so that a player the service hands back again never holds this
            // listener twice.
            result.player.removeVideoPlayerListener(playerListener)
            result.player.addVideoPlayerListener(playerListener)
            result.playbackRequest
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Full screen is entered only after the playback request succeeds.
                    if (enterFullScreen) result.player.fullscreenBehavior?.enterFullscreen()
                }, {
                    // On failure the picture and play button return so the viewer can try again.
                    findViewById<View>(R.id.video_detail_thumbnail)?.visibility = View.VISIBLE
                    findViewById<View>(R.id.video_detail_play)?.visibility = View.VISIBLE
                    showPlaybackError()
                })
                .addTo(disposables)
        }
    }

    /** Offline, the error offers to retry once the connection is back; otherwise it says the video can't play. */
    private fun showPlaybackError() {
        // Connectivity is checked at the moment of the error: online gives GENERIC, offline gives
        // NETWORK.
        findViewById<VideoErrorView>(R.id.video_error_view)?.showAs(
            if (NetworkHelper.isNetworkAvailable(requireContext())) VideoErrorView.ErrorType.GENERIC else VideoErrorView.ErrorType.NETWORK
        )
    }

    /** Keeps the position of the video playing, on the device and on the server. */
    private fun saveProgress() {
        val player = (activity as? VimeoOttPlayerActivity)?.currentPlayer ?: return
        val info = player.playbackInfo ?: return
        // Skips live streams, ads and timecodes of 0 or less, so a video that hasn't really
        // started doesn't replace a saved position with zero.
        if (info.isLive || player.isDisplayingAd || player.currentTimecode <= 0) return
        // Saves by the player's own video id, not this page's, so it records whatever the player
        // is playing; the result isn't added to the disposables, so a save already under way
        // outlives the view.
        productApiClient.video(info.videoId).updatePlayState(player.currentTimecode, player.videoDuration)
            .subscribeBy(onError = AnalyticsClient::logException)
    }

    /**
     * At a video's end, with continuous playback on, the videos up next are offered over the player, and
     * with autoplay on too the first of them plays.
     */
    private fun offerUpNext() {
        val preferences = VHXApplication.preferences
        // Needs continuous playback on and at least one video up next.
        if (!preferences.continuousPlayback || upNext.isEmpty()) return
        // Playing next opens a new detail page for that video in full screen, under the same
        // collection.
        val playNext = { next: Video -> homeActivity?.navigateToFragment(newInstance(next.id, parentCollectionId, enterFullScreen = true)) }
        findViewById<UpNextView>(R.id.video_up_next)?.apply {
            visibility = View.VISIBLE
            setUpNextItems(upNext)
            // Only selections play; other row actions and items that aren't videos are ignored.
            onUpNextItemActionCallback = { action -> if (action is VHXListItemHolder.ItemAction.Selected) (action.item as? Video)?.let(playNext) }
        }
        // With autoplay the first video opens straight away, without waiting for a tap.
        if (preferences.autoplay) playNext(upNext.first())
    }

    /** The page's side of playback: the progress line under the player, full screen, errors, the position kept and what plays next. */
    private val playerListener = object : VimeoVideoPlayerListener {
        override fun onFullscreenStateChanged(isFullscreen: Boolean) {
            // Leaving full screen always returns to EXPANDED, even when the page was collapsed
            // before.
            if (view != null) changeUiState(if (isFullscreen) UiState.FULL_SCREEN else UiState.EXPANDED)
        }

        override fun onVideoPlayerProgress(currentTimecode: Long) {
            // A zero or unknown duration returns before the division below.
            val duration = video?.duration?.seconds?.takeIf { it > 0 } ?: return
            // Integer division by 10 and then by the duration in seconds: a timecode of 30 000 in
            // a 120-second video gives 30 000 / 10 = 3 000, then 3 000 / 120 = 25.
            findViewById<ProgressBar>(R.id.outer_seek_bar)?.progress = (currentTimecode / 10 / duration).toInt()
        }

        override fun onVideoPlayerError(exception: Exception) {
            // Shown only while the view exists.
            if (view != null) showPlaybackError()
        }

        override fun onCastStateChanged(isCasting: Boolean) {}
        override fun onLoadingVideo() {}
        override fun onVideoLoaded() {}
        override fun onVideoPlayerStarted() {
            // Counts a view for this page's video each time the player starts.
            video?.let { VHXApplication.preferences.increaseVideoViews(it.id) }
        }
        // Each pause saves the position once.
        override fun onVideoPlayerPaused() = saveProgress()
        override fun onVideoPlayerResumed() {}
        override fun onVideoPlayerFinished() {
            // The position is saved first; up next is then offered only while the view exists.
            saveProgress()
            if (view != null) offerUpNext()
        }
        override fun onVideoPlayerSeeked(newTimecode: Long) {}
        override fun onVideoPlayerStartedBuffering() {}
        override fun onVideoPlayerFinishedBuffering() {}
        override fun onTracksLoaded() {}
        override fun onSubtitleTrackChanged(currentSubtitleTrackIndex: Int) {}
    }
}
