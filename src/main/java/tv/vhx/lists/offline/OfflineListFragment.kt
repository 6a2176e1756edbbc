/*
 * Shows the videos stored for offline viewing and opens a video's detail screen when a row is
 * tapped. Each load first deletes expired purchases, then reads every stored video and hands the
 * full list to the adapter. A load runs when the view is created, when the app returns to the
 * foreground, and when the stored-video LiveData no longer matches what the adapter shows. An
 * atomic flag stops a new load from starting while one is still running. Going to the background
 * cancels the running load and clears the flag so the next load can start.
 */
package tv.vhx.lists.offline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.atomic.AtomicBoolean
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.extension.addToContainer
import tv.vhx.extension.debugLog
import tv.vhx.home.HomeTabBarFragment
import tv.vhx.tvod.PurchaseManager
import tv.vhx.ui.subscription.LaunchAnimation
import tv.vhx.ui.subscription.LaunchOptions
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.manager.getOfflineContentApi
import tv.vhx.video.VideoDetailFragment

class OfflineListFragment : BaseFragment(), OfflineVideoAdapter.ActionListener {

    private val adapter by lazy { OfflineVideoAdapter(this) }

    /**
     * Looked up on every access; `view!!` throws if used before onCreateView or after the view is
     * destroyed.
     */
    private val recyclerView get() = view!!.findViewById<RecyclerView>(R.id.video_recycler_view)
    private val swipeRefreshLayout get() = view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    
    /**
     * Kept apart from compositeDisposable, so onStop does not cancel a load; only
     * onEnteredBackground does.
     */
    private var refreshDisposable: Disposable? = null
    private val compositeDisposable = CompositeDisposable()
    /**
     * Set true when the load is subscribed and false when it ends with success or error, or is
     * cancelled in the background.
     */
    private val isLoadingContent = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts the license update once per fragment creation, and only when a context is
        // attached.
        context?.let {
            compositeDisposable.add(DLManager.updateLicenses(it)
                .subscribe(
                    { debugLog("Licenses successfully updated") },
                    { debugLog("Failed while updating licenses", it) }
                )
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_video_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pull-to-refresh is turned off; the observer and foreground events do the reloading.
        swipeRefreshLayout.isEnabled = false

        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = adapter

        loadContent()

        // reload when the number of stored videos changes or the empty state is shown
        getOfflineContentApi().getAllAsLiveData().observe(viewLifecycleOwner, Observer {
            // A second check is needed because the placeholder also counts as one item: with one
            // stored video and the empty row showing, both sizes are 1, but getItemId(0) returns
            // the empty layout id, so a reload still runs.
            if (it.size != adapter.itemCount || adapter.getItemId(0) == R.layout.empty_list_layout.toLong()) {
                loadContent()
            }
        })
    }

    override fun onStop() {
        super.onStop()

        // clear() cancels pending license and purchase lookups but leaves the container usable for
        // later additions.
        compositeDisposable.clear()
    }

    override fun onEnteredForeground() {
        super.onEnteredForeground()
        loadContent()
    }

    override fun onEnteredBackground() {
        super.onEnteredBackground()
        // A disposed load never reaches onSuccess or onError, so the flag must be reset here or
        // every later loadContent would return early.
        refreshDisposable?.dispose()
        isLoadingContent.set(false)
    }

    override fun onBackPressed(): Boolean = false

    // OfflineVideoAdapter.ActionListener

    override fun onItemSelected(view: View, position: Int, vhxId: Long) {
        VimeoOTTApiClient.PurchaseApiClient.getPurchaseInfoForVideo(vhxId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { true }
            .onErrorReturn { false }
            .map { isPurchaseItem: Boolean ->
                VideoDetailFragment.newInstance(vhxId).also {
                    // Purchased items hide the watchlist and share actions; if the new fragment
                    // has no arguments bundle, neither flag is set.
                    it.arguments?.putBoolean("VideoDetail.noWatchlist", isPurchaseItem)
                    it.arguments?.putBoolean("VideoDetail.hideShare", isPurchaseItem)
                }
            }.subscribeBy(
                onError = { debugLog("Error", it) },
                onSuccess = { videoDetailFragment: VideoDetailFragment ->
                    homeActivity?.navigateToFragment(
                        videoDetailFragment,
                        vhxId.toString(),
                        view.findViewById(R.id.offline_video_thumb)
                    )
                }
            ).addToContainer(compositeDisposable)
    }

    override fun deleteItem(position: Int, videoId: Long) {
        adapter.remove(position)
    }

    // OfflineVideoAdapter.ActionListener

    override fun onSignUpBtnClicked() {
        homeActivity?.launchSubscriptionGate(LaunchOptions(false, LaunchAnimation.SLIDE))
    }

    override fun onExploreBtnClicked() {
        homeActivity?.selectTab(HomeTabBarFragment.HomeTabBarItem.BROWSE)
    }

    private fun loadContent() {

        // Guards against overlapping loads from onViewCreated, the observer and foreground events.
        if (isLoadingContent.get()) {
            return
        }

        // Expired purchases are deleted before the read, so they never reach the adapter.
        refreshDisposable = PurchaseManager.deleteExpiredPurchases()
            .andThen(getOfflineContentApi().getAllVideos())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                isLoadingContent.set(true)
            }.subscribeBy(
                onError = {
                    debugLog("Error getting content", it)
                    isLoadingContent.set(false)
                },
                onSuccess = {
                    adapter.setData(it)
                    isLoadingContent.set(false)
                }
            )
    }
}
