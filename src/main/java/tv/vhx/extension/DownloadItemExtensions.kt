/*
 * Helpers for download progress, total size and track ranking.
 */
package tv.vhx.extension

import com.kaltura.dtg.DownloadItem
import com.kaltura.dtg.DownloadState
import tv.vhx.util.download.manager.DLManager

fun DownloadItem.downloadPercent(): Int {
    return if(state == DownloadState.COMPLETED) {
        100
    } else {
        // Progress reported by DLManager wins. Otherwise the byte ratio is capped at 99 until the
        // item is COMPLETED, so 500 of an estimated 400 bytes gives 99, and there is no estimate
        // the result is -1.
        DLManager.segmentProgress(itemId.toLong())
                ?: if (estimatedSizeBytes > 0) {
                    minOf((downloadedSizeBytes.toFloat() * 100) / estimatedSizeBytes.toFloat(), 99f).toInt()
                } else {
                    -1
                }

    }
}

fun DownloadItem.getTotalSize() = if (state == DownloadState.COMPLETED) downloadedSizeBytes else estimatedSizeBytes

fun DownloadItem.Track.score(minimumAcceptedBitrate: Int): Long {
    // A lower score ranks higher. Tracks up to 1080 above the minimum bitrate score -bitrate, so
    // the highest bitrate ranks first, and the rest score near Long.MIN_VALUE.
    return if(height <= 1080) if(this.bitrate > minimumAcceptedBitrate) -bitrate else Long.MIN_VALUE + bitrate
    else Long.MIN_VALUE
}
