/*
 * Adds DRM and progress helpers to OfflineVideo. updateLicense fetches fresh video data and the
 * file for the stored quality URL, then downloads a Widevine license. It stores the expiry on the
 * same object, persists it, and falls back to the unchanged object on failure. The progress
 * properties prefer a completed status, then segment progress from DLManager, then a byte-count
 * estimate.
 */
package tv.vhx.api.models.video

import android.content.Context

import com.vimeo.player.drm.CastlabsWidevineDrmCallback
import com.vimeo.player.drm.DrmHelper

import io.reactivex.Single
import io.reactivex.rxkotlin.zipWith
import io.reactivex.schedulers.Schedulers

import java.util.Calendar

import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.extension.debugLog
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.manager.offlineContentApi
import tv.vhx.util.download.manager.productApiClient

/**
 * Videos without DRM skip all network work and are emitted at once.
 */
fun OfflineVideo.updateLicense(context: Context): Single<OfflineVideo> {
    return if (!hasDrm()) Single.just(this) else {
        // Both requests must succeed before the map step runs. The video is fetched remotely so
        // the DRM info is current.
        productApiClient.video(id).get(VimeoOTTApiClient.VideoApiClient.FetchPriorityStrategy.REMOTE).singleOrError()
            .zipWith(productApiClient.video(id).file(qualitySelfUrl))
            .map {
                // If the fresh video has no drmInfo, the previously stored license URL, asset and
                // merchant are kept.
                it.first.drmInfo?.let { drmInfo ->
                    licenseUrl = drmInfo.license
                    assetId = drmInfo.assetId
                    merchant = drmInfo.merchant
                }
                val callback = CastlabsWidevineDrmCallback(licenseUrl, merchant, assetId, id)
                // Throwing here, or on the next failed step, ends in onErrorReturn below. Any DRM
                // fields already overwritten above stay changed.
                val initDataSource = DrmHelper.getDrmInitData(context, it.second.fileUrl)
                    ?: throw Exception("Could not load DRM init data")
                val license = DrmHelper.downloadLicense(callback, initDataSource) ?:
                    throw Exception("Could not load DRM license")
                val duration = DrmHelper.getLicenseDuration(callback, initDataSource, license)
                // The duration is treated as seconds from now. For example, 86400 gives an expiry
                // one day ahead, in milliseconds.
                if (duration > 0) {
                    offlineLicenseId = license
                    val c = Calendar.getInstance()
                    c.add(Calendar.SECOND, duration.toInt())
                    drmExpirationDate = c.time.time
                }
                else {
                    offlineLicenseId = null
                    drmExpirationDate = 0L
                }
                // The same instance is mutated and emitted, not a copy.
                this
            }
            .subscribeOn(Schedulers.io())
            .doOnSuccess {
                // Persists only after a successful fetch, including the cleared state when the
                // duration was not positive.
                offlineContentApi.updateLicense(
                    offlineVideoId = it.id,
                    licenseUrl = it.licenseUrl,
                    merchant = it.merchant,
                    assetId = it.assetId,
                    expirationDate = it.drmExpirationDate,
                    offlineLicenseId = it.offlineLicenseId
                )
            }
            .doOnError { debugLog("[ DRM LICENSE ]", "Could not (re)fetch DRM license:", it) }
            .onErrorReturn { this }
    }
}

/**
 * Built fresh on each read; null when hasDrm is false.
 */
val OfflineVideo.mediaDrmCallback: CastlabsWidevineDrmCallback?
    get() = if (!hasDrm()) null else CastlabsWidevineDrmCallback(licenseUrl, merchant, assetId, id)


/**
 * True only when a license URL is set and contains the fixed host string.
 */
fun OfflineVideo.isFromCastlabs(): Boolean {
    return licenseUrl?.contains("lic.drmtoday.com") ?: false
}

/**
 * A completed status always reports 100. Otherwise segment progress is used when DLManager returns
 * one, else the byte estimate.
 */
val OfflineVideo.progress: Int
    get() = if (status == DownloadStatus.COMPLETED) 100 else DLManager.segmentProgress(id) ?: estimatedProgress

val OfflineVideo.estimatedProgress: Int
    get() {
        // Truncates toward zero, so 999 of 1000 bytes gives 99, and 250 of 1000 gives 25.
        return if (totalBytes > 0) {
            ((currentBytes * 100f) / (totalBytes * 1f)).toInt()
        } else 0
    }
