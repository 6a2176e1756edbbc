/*
 * Loads video info for the player and the list of up-next videos, then prefetches the info for the
 * first up-next entry. Requests go through VHXClient with one of two listeners. In-flight calls
 * are kept in videoInfoRequestMap, keyed by video id, and finished results are kept in
 * videoInfoCache, so loadVideo can answer from the cache without a network call. Results reach
 * observers through videoInfoObservable and upNextVideosLiveData. The init block starts the first
 * load, and onCleared cancels pending calls, disposes the up-next subscription and completes the
 * subject.
 */
package tv.vhx.tv.player

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.vimeo.player.vhx.FetchListener
import com.vimeo.player.vhx.VHXClient
import com.vimeo.player.vhx.model.VHXVideoInfo
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.IOException
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import retrofit2.Call
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.video.Video
import tv.vhx.util.download.manager.productApiClient

class TvPlaybackViewModel private constructor(
        firstVideoId: Long,
        firstCollectionId: Long?
) : ViewModel() {

    var currentVideoInfo: VHXVideoInfo? = null

    internal var disposable : Disposable? = null
    private val fetchVideoInfoListener = object : FetchListener<VHXVideoInfo> {
        override fun onSuccess(result: VHXVideoInfo) {
            // Removing the finished call first means a later loadVideo for this id is no longer
            // treated as still in flight.
            videoInfoRequestMap.remove(result.vhxId)
            currentVideoInfo = result
            videoInfoObservable.onNext(result)
            videoInfoCache[result.vhxId] = result
            // Up-next is only fetched when looping is off; otherwise the list stays empty after
            // loadVideo cleared it, and hasUpNext reads false.
            if (!VHXApplication.preferences.loopVideos) {
                // On success the list is replaced and posted, then its first entry is prefetched.
                // On error the list is emptied and posted.
                disposable = productApiClient.video(result.vhxId).upNextVideos(currentCollectionId).subscribeOn(Schedulers.io()).subscribeBy(
                        onSuccess = {
                            upNextVideos.clear()
                            upNextVideos.addAll(it)
                            upNextVideosLiveData.postValue(upNextVideos)
                            prefetchNextVideoInfo()
                        },
                        onError = {
                            upNextVideos.clear()
                            upNextVideosLiveData.postValue(upNextVideos)
                        }
                )
            }
        }

        override fun onFailure(throwable: Throwable?) {
            clearCanceledRequests()
            // IO and socket failures leave the subject open. Other errors are logged and end the
            // subject with onError, after which it emits nothing more.
            if (throwable !is IOException && throwable !is SocketException) {
                AnalyticsClient.logException(throwable)
                videoInfoObservable.onError(throwable ?: Exception("Unknown exception"))
            }
        }
    }
    private val prefetchNextVideoInfoListener = object : FetchListener<VHXVideoInfo> {
        override fun onSuccess(result: VHXVideoInfo) {
            // A result is cached only if its call is still tracked. cancelPendingRequests removes
            // entries, so a prefetch that finishes after a new loadVideo is not cached.
            if (videoInfoRequestMap[result.vhxId] != null) {
                videoInfoCache.put(result.vhxId, result)
            }
            videoInfoRequestMap.remove(result.vhxId)
        }

        override fun onFailure(throwable: Throwable?) {
            clearCanceledRequests()
        }
    }

    /**
     * CopyOnWriteArrayList lets the io-thread callback replace the contents while indexOf or
     * LiveData observers iterate the list.
     */
    internal val upNextVideos: MutableList<Video> = CopyOnWriteArrayList()

    /**
     * Holds the in-flight Call per video id, for both the current load and the prefetch.
     */
    internal var videoInfoRequestMap = ConcurrentHashMap<Long, Call<VHXVideoInfo>>(2)

    internal var videoInfoCache = ConcurrentHashMap<Long, VHXVideoInfo>()

    val videoInfoObservable: PublishSubject<VHXVideoInfo> = PublishSubject.create()

    val upNextVideosLiveData = MutableLiveData<List<Video>>()

    var currentVideoId: Long = firstVideoId

    var currentCollectionId: Long? = firstCollectionId

    val hasUpNext: Boolean
        get() = !upNextVideos.isEmpty()

    /**
     * Stops pending work, then completes the subject so subscribers see the stream end.
     */
    override fun onCleared() {
        super.onCleared()
        disposable?.dispose()
        cancelPendingRequests()
        videoInfoObservable.onComplete()
    }

    internal fun prefetchNextVideoInfo() {
        upNextVideos.firstOrNull()?.let {
            val requestId = it.id
            videoInfoRequestMap[requestId] = VHXClient.getInstance().loadVHXVideoInfo(requestId, prefetchNextVideoInfoListener)
        }
    }

    private fun cancelPendingRequests() {
        var request: Call<VHXVideoInfo>?
        for (requestId in videoInfoRequestMap.keys) {
            request = videoInfoRequestMap[requestId]
            request?.cancel()
            videoInfoRequestMap.remove(requestId)
        }
    }

    /**
     * Called from the failure callbacks. It drops canceled calls so they no longer block loadVideo
     * for their id.
     */
    internal fun clearCanceledRequests() {
        for (requestId in videoInfoRequestMap.keys) {
            val request = videoInfoRequestMap[requestId]
            request?.let {
                if (it.isCanceled) {
                    videoInfoRequestMap.remove(requestId)
                }
            }
        }
    }

    /**
     * Linear scan of up-next. It returns the position of the first video with this id, or -1 when
     * no video matches or the list is empty.
     */
    fun indexOf(videoId: Long): Int {
        var index = 0
        for (video in upNextVideos) {
            if (video.id == videoId) {
                return index
            }
            index += 1
        }
        return -1
    }

    /**
     * Example: with currentVideoId 5 and a call for 5 still tracked, loadVideo(5, c) does nothing.
     * loadVideo(7, c), or loadVideo(5, c) after the call for 5 has finished, resets state and
     * loads.
     */
    fun loadVideo(videoId: Long, upNextCollectionId: Long?) {
        // Ignore the current video while its request is still tracked.
        if(videoInfoRequestMap[videoId] == null || videoId != currentVideoId) {
            // Pending calls and the up-next subscription are stopped and the list is emptied
            // before the ids change, so the old video's up-next is not posted.
            cancelPendingRequests()
            disposable?.dispose()
            upNextVideos.clear()
            upNextVideosLiveData.postValue(upNextVideos)
            currentVideoId = videoId
            currentCollectionId = upNextCollectionId
            val result = videoInfoCache[videoId]
            if (result == null) {
                VHXClient.getInstance().loadVHXVideoInfo(videoId, fetchVideoInfoListener)?.let { call ->
                    videoInfoRequestMap[videoId] = call
                }
            } else {
                // A cached result is replayed through the same success path, so observers and
                // up-next behave as they do after a fresh fetch.
                fetchVideoInfoListener.onSuccess(result)
            }
        }
    }

    class Factory(private val playbackFragmentArgs: Bundle?) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // A missing Bundle or a missing key both give video id 0.
            val videoId = playbackFragmentArgs?.getLong("TvPlaybackFragment.videoId", 0L) ?: 0L
            // Without a Bundle the collection id is null. A Bundle without this key gives 0, not
            // null.
            val collectionId = playbackFragmentArgs?.getLong("TvPlaybackFragment.collectionId", 0L)
            return TvPlaybackViewModel(videoId, collectionId) as T
        }
    }

    /**
     * Runs after the property initializers above, so the listener and the maps exist before the
     * first request starts.
     */
    init {
        VHXClient.getInstance().loadVHXVideoInfo(firstVideoId, fetchVideoInfoListener)?.let { call ->
            videoInfoRequestMap[firstVideoId] = call
        }
    }
}
