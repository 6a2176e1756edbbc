/*
 * Defines the download states a video can be in, each tied to an integer code, and converts to
 * them from raw codes or from the download library's own states.
 */
package tv.vhx.api.models.video

import com.kaltura.dtg.DownloadState

@Suppress("UNINITIALIZED_ENUM_COMPANION", "UNINITIALIZED_VARIABLE")
enum class DownloadStatus(val code: Int) {
    NONE(CODE_NONE),
    QUEUED(CODE_QUEUED),
    STARTING(CODE_STARTING),
    IN_PROGRESS(CODE_IN_PROGRESS),
    PAUSED(CODE_PAUSED),
    COMPLETED(CODE_COMPLETED),
    FAILED(CODE_FAILED),
    STOPPED(CODE_STOPPED),
    WAITING_CONNECTION(CODE_WAITING_CONNECTION);

    companion object {
        const val CODE_NONE = -1
        const val CODE_QUEUED = 0
        const val CODE_STARTING = 1
        /**
         * From here each code is a distinct power of two (2, 4, 8, 16, 32, 64), after NONE at -1,
         * QUEUED at 0 and STARTING at 1.
         */
        const val CODE_IN_PROGRESS = 1 shl 1
        const val CODE_PAUSED = 1 shl 2
        const val CODE_COMPLETED = 1 shl 3
        const val CODE_FAILED = 1 shl 4
        const val CODE_STOPPED = 1 shl 5
        const val CODE_WAITING_CONNECTION = 1 shl 6

        /**
         * Returns null when no entry has the code, for example 3.
         */
        fun fromCode(code: Int): DownloadStatus? = values().firstOrNull { it.code == code }

        /**
         * NONE, STOPPED and WAITING_CONNECTION are never produced here.
         */
        fun from(downloadState: DownloadState): DownloadStatus = when (downloadState) {
            DownloadState.NEW -> QUEUED
            DownloadState.INFO_LOADED -> STARTING
            DownloadState.IN_PROGRESS -> IN_PROGRESS
            DownloadState.PAUSED -> PAUSED
            DownloadState.COMPLETED -> COMPLETED
            DownloadState.FAILED -> FAILED
        }

    }
}
