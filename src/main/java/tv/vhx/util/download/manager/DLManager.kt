package tv.vhx.util.download.manager

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.kaltura.dtg.ContentManager
import com.kaltura.dtg.DownloadItem
import com.kaltura.dtg.DownloadState
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.updateLicense
import tv.vhx.branded.BrandedManager
import tv.vhx.extension.debugLog
import tv.vhx.extension.getTotalSize
import tv.vhx.extension.score
import tv.vhx.util.download.ConnectionType
import tv.vhx.util.download.getCurrentConnectionType

/** The branded product's API client (its my-list and resume managers). */
@get:JvmName("productApiClient")
val productApiClient: VimeoOTTApiClient.ProductApiClient
    get() = VimeoOTTApiClient.product(BrandedManager.getBrandedProduct())

fun getProductApiClient(): VimeoOTTApiClient.ProductApiClient = productApiClient

/** The stored offline videos. */
@get:JvmName("offlineContentApi")
val offlineContentApi = VimeoOTTApiClient.OfflineContentApi

fun getOfflineContentApi() = offlineContentApi

/**
 * The offline downloads' manager: where the files go, and which downloads may run on the current
 * connection (Wi-Fi only when the user asks for it). The app's lifecycle starts and stops it.
 */
object DLManager : VimeoDownloadStateListener.Provider {

    /** Folder (under the app's files) of the downloads in progress; a finished file moves to [DOWNLOAD_DIRECTORY]. */
    const val TEMP_DOWNLOAD_DIRECTORY = "downloads_temp"
    const val DOWNLOAD_DIRECTORY = "downloads"

    /** Progress (percent) of the downloads made of segments, by video id, as the download engine reports it. */
    private val segmentProgresses = ConcurrentHashMap<Long, Int>()

    private val connectivityManager: ConnectivityManager
        get() = VHXApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = notifyConnectionOrSettingsChanged()
        override fun onLost(network: Network) = notifyConnectionOrSettingsChanged()
    }

    /** The downloader (the download-to-go library): files go to [TEMP_DOWNLOAD_DIRECTORY] until complete. */
    private val contentManager by lazy {
        ContentManager(File(VHXApplication.context.filesDir, TEMP_DOWNLOAD_DIRECTORY)).apply {
            addDownloadStateListener(VimeoDownloadStateListener(this@DLManager))
        }
    }

    private val notificationManager by lazy { DownloadNotificationManager() }

    fun segmentProgress(videoId: Long): Int? = segmentProgresses[videoId]

    /** True when downloads may run now: on Wi-Fi (or a connection that is not metered), or on any if the user allows it. */
    val hasAllowedConnection: Boolean
        get() = when (connectivityManager.getCurrentConnectionType()) {
            ConnectionType.WIFI_OR_NOT_METERED -> true
            ConnectionType.CELLULAR_OR_METERED -> !VHXApplication.preferences.syncOverWifiOnly
            ConnectionType.NO_CONNECTION -> false
        }

    fun onCreate() {
        listOf(TEMP_DOWNLOAD_DIRECTORY, DOWNLOAD_DIRECTORY).forEach { File(VHXApplication.context.filesDir, it).mkdirs() }
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        } catch (e: Exception) {
            // Without network callbacks, onResume still brings the downloads up to date.
        }
        notifyConnectionOrSettingsChanged()
    }

    fun onResume() = notifyConnectionOrSettingsChanged()

    fun onTerminate() {
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: IllegalArgumentException) {
            // It was not registered.
        }
    }

    /**
     * Downloads that were waiting for an allowed connection are queued again when there is one; queued or
     * running ones wait while there is none.
     */
    fun notifyConnectionOrSettingsChanged() {
        val allowed = hasAllowedConnection
        offlineContentApi.notCompletedDownloads()
            .subscribeOn(Schedulers.io())
            .subscribe({ videos ->
                videos.forEach { video ->
                    val newStatus = when {
                        allowed && video.status == DownloadStatus.WAITING_CONNECTION -> DownloadStatus.QUEUED
                        !allowed && video.status in setOf(DownloadStatus.QUEUED, DownloadStatus.STARTING, DownloadStatus.IN_PROGRESS) ->
                            DownloadStatus.WAITING_CONNECTION
                        else -> null
                    }
                    newStatus?.let { offlineContentApi.updateDownloadStatus(video.id, it.code) }
                    if (newStatus == DownloadStatus.QUEUED) enqueue(video.id)
                    if (newStatus == DownloadStatus.WAITING_CONNECTION) contentManager.findItem(video.id.toString())?.pauseDownload()
                }
            }, { /* Nothing stored yet. */ })
    }

    /** After the database moved the old downloader's files: its unfinished downloads are queued again here. */
    fun newDownloaderMigration() {
        offlineContentApi.notCompletedDownloads().blockingGet().forEach {
            offlineContentApi.updateDownloadStatus(it.id, DownloadStatus.QUEUED.code)
        }
    }

    /**
     * Stores the video as an offline video and downloads its file (the progressive one when there is one):
     * now on an allowed connection, otherwise once there is one. A paused or failed download resumes.
     */
    fun enqueue(videoId: Long) {
        productApiClient.video(videoId).get(true)
            .subscribeOn(Schedulers.io())
            .subscribe({ start(it) }, { debugLog("[DOWNLOAD] - Could not load video $videoId", it) })
    }

    fun pause(videoId: Long) {
        contentManager.findItem(videoId.toString())?.pauseDownload()
        Schedulers.io().scheduleDirect { offlineContentApi.updateDownloadStatus(videoId, DownloadStatus.PAUSED.code) }
    }

    /** Stops the download and deletes its file and the stored offline video. */
    fun cancelSync(videoId: Long) {
        contentManager.removeItem(videoId.toString())
        notificationManager.cancelNotification(videoId.toString())
        Schedulers.io().scheduleDirect {
            offlineContentApi.get(videoId).onErrorReturnItem(OfflineVideo()).blockingGet().path?.let { File(it).delete() }
            offlineContentApi.delete(videoId)
        }
    }

    /** Renews the DRM licences of the stored videos that have one. */
    fun updateLicenses(context: Context): Completable =
        offlineContentApi.getAllVideos()
            .flatMapObservable { Observable.fromIterable(it) }
            .flatMapSingle { it.updateLicense(context) }
            .ignoreElements()
            .subscribeOn(Schedulers.io())

    private fun start(video: Video) {
        val file = video.videoEmbedded.files.firstOrNull { it.method == "progressive" } ?: video.videoEmbedded.files.firstOrNull() ?: return
        val allowed = hasAllowedConnection
        val status = if (allowed) DownloadStatus.QUEUED else DownloadStatus.WAITING_CONNECTION
        val item = contentManager.createItem(video.id.toString(), file.fileUrl)
        if (offlineContentApi.has(video.id).blockingGet()) {
            offlineContentApi.updateDownloadStatus(video.id, status.code)
        } else {
            offlineContentApi.save(OfflineVideo(video).apply {
                quality = file.quality ?: ""
                format = file.format ?: ""
                mimeType = file.mimeType
                method = file.method ?: ""
                codec = file.codec ?: ""
                qualitySelfUrl = file.url
                path = contentManager.getLocalFile(item.itemId)?.path
                this.status = status
                downloadOrder = offlineContentApi.blockingGetNextDownloadOrder()
            })
        }
        if (!allowed) return
        if (item.state == DownloadState.NEW) item.loadMetadata() else item.startDownload()
    }

    override fun getDownloadTrack(trackList: List<DownloadItem.Track>): DownloadItem.Track? =
        trackList.maxByOrNull { it.score(VHXApplication.preferences.downloadQuality.minBitrate) }

    override fun onDownloadStarted(videoId: Long) {
        offlineContentApi.updateDownloadStatus(videoId, DownloadStatus.IN_PROGRESS.code)
    }

    override fun onDownloadUpdated(videoId: Long) {
        val item = contentManager.findItem(videoId.toString()) ?: return
        val offlineVideo = offlineContentApi.get(videoId).onErrorReturnItem(OfflineVideo()).blockingGet()
        // A download paused for want of an allowed connection keeps waiting for one.
        val status = if (item.state == DownloadState.PAUSED && offlineVideo.status == DownloadStatus.WAITING_CONNECTION) {
            DownloadStatus.WAITING_CONNECTION
        } else {
            DownloadStatus.from(item.state)
        }
        // Read before the move: the download engine measures the file where it downloaded it.
        val (downloadedBytes, totalBytes) = item.downloadedSizeBytes to item.getTotalSize()
        if (status == DownloadStatus.COMPLETED) {
            // The finished file moves out of the temporary folder, where the stored path's getter points.
            contentManager.getLocalFile(item.itemId)?.let { temp ->
                offlineVideo.path?.let { temp.renameTo(File(it)) }
            }
        }
        offlineContentApi.updateDownload(videoId, status.code, downloadedBytes, totalBytes)
        notificationManager.updateNotification(item, offlineVideo.videoTitle)
    }

    override fun onDownloadError(videoId: Long?, throwable: Throwable?) {
        debugLog("[DOWNLOAD] - Download of $videoId failed", throwable)
        videoId ?: return
        offlineContentApi.updateDownloadStatus(videoId, DownloadStatus.FAILED.code)
        notificationManager.cancelNotification(videoId.toString())
    }
}
