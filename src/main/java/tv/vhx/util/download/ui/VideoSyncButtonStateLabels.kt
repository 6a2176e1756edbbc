/*
 * Supplies a VideoSyncButton's four uppercase state labels: queued, stop download, waiting for
 * Wi-Fi and remove.
 */
package tv.vhx.util.download.ui

import java.util.Locale
import tv.vhx.R

internal class VideoSyncButtonStateLabels(private val button: VideoSyncButton) : () -> Array<String> {
    /**
     * The strings are read again from the button's resources on every call and uppercased with the
     * JVM default locale.
     */
    override fun invoke(): Array<String> { return arrayOf(
        button.resources.getString(R.string.library_offline_queued_button).uppercase(Locale.getDefault()),
        button.resources.getString(R.string.library_offline_stop_download_collapsed_button).uppercase(Locale.getDefault()),
        button.resources.getString(R.string.library_offline_waiting_wifi_collapsed_button).uppercase(Locale.getDefault()),
        button.resources.getString(R.string.general_remove_button).uppercase(Locale.getDefault())
    )}
}
