/*
 * Receives download lifecycle callbacks from the Kaltura download library and turns them into
 * batched per-video updates for a Provider. Callbacks push the item's string id into a
 * PublishSubject, which is buffered for updateInterval milliseconds, deduplicated, converted to
 * Long and forwarded to Provider.onDownloadUpdated. Failures travel as DtgError through the
 * subject's error channel. The subscriber reports them to Provider.onDownloadError and rebuilds
 * the subject, so later callbacks still flow.
 */
package tv.vhx.util.download.manager

import android.util.Log
import com.kaltura.dtg.DownloadItem
import com.kaltura.dtg.DownloadState
import com.kaltura.dtg.DownloadStateListener
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType

/**
 * With the default of 1000, ten progress callbacks for one item within a second become a single
 * onDownloadUpdated call.
 */
class VimeoDownloadStateListener(val provider: Provider, private val updateInterval: Long = 1000) : DownloadStateListener {
    private var itemUpdatedPublisher = PublishSubject.create<String>()
    private val disposables = CompositeDisposable()

    init {
        startPublisher()
    }

    private fun startPublisher() {
        // Disposing the old subscription first keeps at most one buffer subscription alive.
        disposables.clear()
        itemUpdatedPublisher = PublishSubject.create()
        // buffer emits every window even when nothing arrived, and an empty list makes onNext do
        // nothing. A non-numeric id makes toLong throw, so it reaches onError and is reported with
        // a null video id.
        itemUpdatedPublisher
            .buffer(updateInterval, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .map { list ->
                list.distinct().map { id -> id.toLong() }
            }.subscribeBy(onError = { e: Throwable ->
                when (e) {
                    is DtgError -> e.itemId?.toLongOrNull().let {
                        // let is not a safe call here, so the provider is notified even when
                        // itemId is null or not numeric; for example, "abc" gives a null video id.
                        provider.onDownloadError(it, e.throwable)
                    }

                    else -> provider.onDownloadError(null, e)
                }

                Log.e("javaClass", "Failed publishing error")

                // An error terminates the publisher, so a fresh one is set up.
                startPublisher()
            }, onNext = { list ->
                list.forEach { itemId ->
                    provider.onDownloadUpdated(itemId)
                }
            }).addTo(disposables)
    }

    /**
     * On a metadata error the item is never started.
     */
    override fun onDownloadMetadata(item: DownloadItem, error: java.lang.Exception?) {
        when (error) {
            null -> {
                itemUpdatedPublisher.onNext(item.itemId)

                // Metadata is ready, so the download can start.
                item.startDownload()
            }
            else -> itemUpdatedPublisher.onError(DtgError(item.itemId, error))
        }
    }

    /**
     * Locks on this listener instance, so this callback and onProgressChange never run at the same
     * time; the other callbacks take no lock.
     */
    @Synchronized
    override fun onDownloadStart(item: DownloadItem) {
        AnalyticsClient.sendEvent(PlatformEventType.VIDEO_DOWNLOAD_STARTED, videoId = item.itemId.toLongOrNull())
        // toLong throws NumberFormatException here for a non-numeric id.
        provider.onDownloadStarted(item.itemId.toLong())
        itemUpdatedPublisher.onNext(item.itemId)
    }

    @Synchronized
    override fun onProgressChange(item: DownloadItem, downloadedBytes: Long) {
        if (item.state == DownloadState.IN_PROGRESS) {
            // Notify of changes only while the download is in progress.
            itemUpdatedPublisher.onNext(item.itemId)
        }
    }

    override fun onDownloadPause(item: DownloadItem) {
        itemUpdatedPublisher.onNext(item.itemId)
    }

    override fun onDownloadComplete(item: DownloadItem) {
        AnalyticsClient.sendEvent(PlatformEventType.VIDEO_DOWNLOAD_COMPLETED, videoId = item.itemId.toLongOrNull())
        itemUpdatedPublisher.onNext(item.itemId)
    }

    override fun onDownloadFailure(item: DownloadItem, error: java.lang.Exception?) {
        // A null error still produces a DtgError, which carries a null throwable.
        itemUpdatedPublisher.onError(DtgError(item.itemId, error))
    }

    /**
     * If the provider picks no video track, nothing is selected or applied.
     */
    override fun onTracksAvailable(item: DownloadItem, trackSelector: DownloadItem.TrackSelector) {
        provider.getDownloadTrack(
            trackSelector.getAvailableTracks(DownloadItem.TrackType.VIDEO)
        )?.let {
            trackSelector.setSelectedTracks(DownloadItem.TrackType.VIDEO, listOf(it))
            trackSelector.setSelectedTracks(
                DownloadItem.TrackType.TEXT,
                trackSelector.getAvailableTracks(DownloadItem.TrackType.TEXT)
            )

            trackSelector.apply(object : DownloadItem.OnTrackSelectionListener {
                // A null exception means the selection succeeded; otherwise the failure takes the
                // same error path as download failures.
                override fun onTrackSelectionComplete(e: java.lang.Exception?) {
                    e?.let {
                        itemUpdatedPublisher.onError(DtgError(item.itemId, e))
                    }
                }
            })
        }
    }

    data class DtgError(val itemId: String?, val throwable: Throwable?) : Throwable()

    interface Provider {
        fun getDownloadTrack(trackList: List<DownloadItem.Track>): DownloadItem.Track?
        fun onDownloadStarted(videoId: Long)
        fun onDownloadUpdated(videoId: Long)
        fun onDownloadError(videoId: Long?, throwable: Throwable?)
    }
}
