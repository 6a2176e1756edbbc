package tv.vhx.api.models

import tv.vhx.api.models.video.DownloadStatus

/**
 * Stores a download status as its code; an unknown code reads back as NONE.
 */
class DownloadStatusTypeConverter {

    fun toInt(value: DownloadStatus): Int = value.code

    fun toDownloadStatus(value: Int): DownloadStatus = DownloadStatus.fromCode(value) ?: DownloadStatus.NONE
}
