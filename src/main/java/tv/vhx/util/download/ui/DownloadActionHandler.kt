/*
 * Decides what a tap on a download control does for one video, based on its current
 * DownloadStatus. Paused, failed, stopped or never-downloaded videos are enqueued in DLManager,
 * and queued or running ones are paused. Completed ones get a removal confirmation dialog. After
 * each DLManager call, the matching optional callback runs with the video id. Instances come only
 * from the nested Builder, because the constructor is private.
 */
package tv.vhx.util.download.ui

import android.content.Context
import androidx.appcompat.app.AlertDialog
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.extension.debugLog
import tv.vhx.util.download.manager.DLManager

class DownloadActionHandler private constructor(
    private val downloadedAction: ((Long) -> Unit)?,
    private val waitingConnectionAction: ((Long) -> Unit)?,
    private val downloadingAction: ((Long) -> Unit)?,
    private val pausedAction: ((Long) -> Unit)?,
    private val notDownloadedAction: ((Long) -> Unit)?,
    private val dialogDismissAction: ((Long) -> Unit)?,
    private val exceptionHandler: ((Throwable) -> Unit)?
) {
    /**
     * Helper function that will issue the proper actions depending on the given [DownloadStatus] for the given video id
     */
    fun resolveAction(context: Context, videoId: Long, status: DownloadStatus) {
        debugLog("[RESOLVING] Action for status:$status")
        when (status) {
            // With an allowed connection, the status is resolved again as QUEUED, so the download
            // is paused and downloadingAction runs; otherwise only waitingConnectionAction runs.
            DownloadStatus.WAITING_CONNECTION -> DLManager.hasAllowedConnection.let {
                if (it) {
                    resolveAction(context, videoId, DownloadStatus.QUEUED)
                } else {
                    waitingConnectionAction?.invoke(videoId)
                }
            }

            DownloadStatus.PAUSED -> {
                DLManager.enqueue(videoId)
                pausedAction?.invoke(videoId)
            }

            DownloadStatus.FAILED, DownloadStatus.STOPPED, DownloadStatus.NONE -> {
                // Only this branch catches exceptions; an enqueue from PAUSED or a pause from the
                // active states that throws reaches the caller. If enqueue throws here,
                // notDownloadedAction is skipped.
                try {
                    DLManager.enqueue(videoId)
                    notDownloadedAction?.invoke(videoId)
                } catch (e: Exception) {
                    exceptionHandler?.invoke(e)
                }
            }

            DownloadStatus.COMPLETED -> {
                showRemoveDownloadDialog(context, videoId)
            }

            DownloadStatus.QUEUED, DownloadStatus.STARTING, DownloadStatus.IN_PROGRESS -> {
                DLManager.pause(videoId)
                downloadingAction?.invoke(videoId)
            }
        }
    }

    /**
     * Collects the optional callbacks; each setter returns the builder, so calls can be chained.
     */
    class Builder {
        private var downloadedAction: ((Long) -> Unit)? = null
        private var waitingConnectionAction: ((Long) -> Unit)? = null
        private var downloadingAction: ((Long) -> Unit)? = null
        private var pausedAction: ((Long) -> Unit)? = null
        private var notDownloadedAction: ((Long) -> Unit)? = null
        private var dialogDismissAction: ((Long) -> Unit)? = null
        private var exceptionHandler: ((Throwable) -> Unit)? = null

        fun setDialogDismissAction(dialogDismissAction: ((Long) -> Unit)?) = apply {
            this.dialogDismissAction = dialogDismissAction
        }

        fun setOnException(exceptionHandler: ((Throwable) -> Unit)?) = apply {
            this.exceptionHandler = exceptionHandler
        }

        /**
         * Also stores all five actions in the builder, so a later build() with no arguments reuses
         * them. Any action not passed here overwrites an earlier value with null.
         */
        fun build(
            downloadedAction: ((Long) -> Unit)? = null,
            waitingConnectionAction: ((Long) -> Unit)? = null,
            downloadingAction: ((Long) -> Unit)? = null,
            pausedAction: ((Long) -> Unit)? = null,
            notDownloadedAction: ((Long) -> Unit)? = null
        ): DownloadActionHandler {
            this.downloadedAction = downloadedAction
            this.pausedAction = pausedAction
            this.waitingConnectionAction = waitingConnectionAction
            this.downloadingAction = downloadingAction
            this.notDownloadedAction = notDownloadedAction
            return DownloadActionHandler(
                downloadedAction,
                waitingConnectionAction,
                downloadingAction,
                pausedAction,
                notDownloadedAction,
                dialogDismissAction,
                exceptionHandler
            )
        }

        fun build() = DownloadActionHandler(
            downloadedAction,
            waitingConnectionAction,
            downloadingAction,
            pausedAction,
            notDownloadedAction,
            dialogDismissAction,
            exceptionHandler
        )
    }

    companion object {
        const val PROGRESS_DIALOG_MIN_TIME = 500L
    }

    /**
     * Cancel only dismisses the dialog. Remove dismisses it, cancels the download through
     * DLManager, then runs downloadedAction. Every dismissal fires the dismiss listener, so
     * dialogDismissAction runs either way.
     */
    private fun showRemoveDownloadDialog(context: Context, videoId: Long) {
        val dialog = AlertDialog.Builder(context, R.style.ThemedDialog).apply {
            setTitle(R.string.library_offline_dialog_remove_offline_video_title_text)
            setMessage(R.string.library_offline_dialog_remove_offline_video_message_text)
            setNegativeButton(R.string.general_cancel_button, null)
            setPositiveButton(
                R.string.general_remove_button
            ) { dialog, _ ->
                dialog.dismiss()
                DLManager.cancelSync(videoId)
                downloadedAction?.invoke(videoId)
            }
            setOnDismissListener {
                dialogDismissAction?.invoke(videoId)
            }
        }

        // The dialog is built on the calling thread but shown through VHXApplication.uiHandler, so
        // it appears after resolveAction has returned.
        VHXApplication.uiHandler.post {
            dialog.show()
        }
    }
}
