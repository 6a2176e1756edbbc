package tv.vhx.util.download.manager

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.branded.BrandedManager
import tv.vhx.util.download.ConnectionType
import tv.vhx.util.download.getCurrentConnectionType

/** The branded product's API client (its my-list and resume managers). */
@get:JvmName("productApiClient")
val productApiClient: VimeoOTTApiClient.ProductApiClient
    get() = VimeoOTTApiClient.product(BrandedManager.getBrandedProduct())

fun getProductApiClient(): VimeoOTTApiClient.ProductApiClient = productApiClient

/** The stored offline videos. */
val offlineContentApi = VimeoOTTApiClient.OfflineContentApi

/**
 * The offline downloads' manager: where the files go, and which downloads may run on the current
 * connection (Wi-Fi only when the user asks for it). The app's lifecycle starts and stops it.
 */
object DLManager {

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
                }
            }, { /* Nothing stored yet. */ })
    }

    /** After the database moved the old downloader's files: its unfinished downloads are queued again here. */
    fun newDownloaderMigration() {
        offlineContentApi.notCompletedDownloads().blockingGet().forEach {
            offlineContentApi.updateDownloadStatus(it.id, DownloadStatus.QUEUED.code)
        }
    }
}
