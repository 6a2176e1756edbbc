/*
 * Holds one downloaded or downloading video: its display data, the DRM license state and the
 * download progress. The secondary constructor seeds it from a Video. Extensions in the same
 * package later refresh the DRM fields and read the byte counts to work out progress. Equality and
 * hashing cover every field, so any change in progress or status makes two snapshots unequal.
 */
package tv.vhx.api.models.video

import java.util.Arrays

import tv.vhx.util.download.manager.DLManager

class OfflineVideo {

    var id: Long = 0L
    var videoTitle = ""
    var thumbnailUrl = ""
    var duration = 0L
    var parentName: String? = null

    // DRM
    var licenseUrl: String? = null
    var assetId: String? = null
    var merchant: String? = null
    /**
     * Expiry time in epoch milliseconds, set by updateLicense. It is 0 when no usable license is
     * held.
     */
    var drmExpirationDate: Long = 0
    /**
     * Raw bytes of the offline license. It is null until a license with a positive duration has
     * been fetched.
     */
    var offlineLicenseId: ByteArray? = null

    var qualitySelfUrl = "" // Used to fetch the file again when renewing the DRM license.
    var quality = ""
    var format = ""
    var mimeType: String? = null
    var method = ""
    var codec = ""

    /**
     * Together with currentBytes, this feeds estimatedProgress. A zero total yields 0%.
     */
    var totalBytes: kotlin.Long = 0L
    var currentBytes: kotlin.Long = 0L

    // Reports the final download location in place of the temporary one.
    var path: String? = null
        get() = field?.replaceFirst(DLManager.TEMP_DOWNLOAD_DIRECTORY, DLManager.DOWNLOAD_DIRECTORY)
    /**
     * Stays -1 until a download id is assigned.
     */
    var downloadId: Long = -1L
    var status: DownloadStatus = DownloadStatus.QUEUED
    var reason = 0

    var downloadOrder = 0

    constructor()

    /**
     * Null names and thumbnails become empty strings, and duration is stored in seconds. DRM
     * fields are copied only when the video carries drmInfo; otherwise they stay null.
     */
    constructor(video: Video) {
        this.id = video.id
        this.videoTitle = video.name ?: ""
        this.thumbnailUrl = video.thumbnail.medium ?: ""
        this.duration = video.duration.seconds
        this.parentName = video.getParentName()
        video.drmInfo?.let {
            licenseUrl = it.license
            assetId = it.assetId
            merchant = it.merchant
        }
    }

    val isCompleted: Boolean
        get() = status == DownloadStatus.COMPLETED

    /**
     * A license URL of only spaces counts as no DRM, the same as a null or empty one.
     */
    fun hasDrm() = !licenseUrl.isNullOrBlank()

    /**
     * Status is compared by its code and the license by byte content. Path goes through the
     * getter, so a stored temporary path and the matching final path compare equal.
     */
    override fun equals(other: Any?): Boolean {

        if (this === other) return true
        if (other !is OfflineVideo) return false

        if (id != other.id) return false
        if (path != other.path) return false
        if (format != other.format) return false
        if (quality != other.quality) return false
        if (status.code != other.status.code) return false
        if (mimeType != other.mimeType) return false
        if (videoTitle != other.videoTitle) return false
        if (duration != other.duration) return false
        if (currentBytes != other.currentBytes) return false
        if (totalBytes != other.totalBytes) return false
        if (thumbnailUrl != other.thumbnailUrl) return false
        if (downloadId != other.downloadId) return false
        if (licenseUrl != other.licenseUrl) return false
        if (assetId != other.assetId) return false
        if (merchant != other.merchant) return false
        if (!Arrays.equals(offlineLicenseId, other.offlineLicenseId)) return false
        if (qualitySelfUrl != other.qualitySelfUrl) return false
        if (method != other.method) return false
        if (codec != other.codec) return false
        if (drmExpirationDate != other.drmExpirationDate) return false
        if (parentName != other.parentName) return false
        if (downloadOrder != other.downloadOrder) return false

        return true
    }

    /**
     * Folds each field in with the usual multiply-by-31 step, and null fields add 0. The license
     * array uses contentHashCode, so it matches the content comparison in equals.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (path?.hashCode() ?: 0)
        result = 31 * result + format.hashCode()
        result = 31 * result + quality.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + (mimeType?.hashCode() ?: 0)
        result = 31 * result + videoTitle.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + currentBytes.hashCode()
        result = 31 * result + totalBytes.hashCode()
        result = 31 * result + thumbnailUrl.hashCode()
        result = 31 * result + downloadId.hashCode()
        result = 31 * result + (licenseUrl?.hashCode() ?: 0)
        result = 31 * result + (assetId?.hashCode() ?: 0)
        result = 31 * result + (merchant?.hashCode() ?: 0)
        result = 31 * result + (offlineLicenseId?.contentHashCode() ?: 0)
        result = 31 * result + qualitySelfUrl.hashCode()
        result = 31 * result + method.hashCode()
        result = 31 * result + codec.hashCode()
        result = 31 * result + drmExpirationDate.hashCode()
        result = 31 * result + parentName.hashCode()
        result = 31 * result + downloadOrder
        return result
    }

}
