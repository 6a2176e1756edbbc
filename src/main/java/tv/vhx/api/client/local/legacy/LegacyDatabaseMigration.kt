package tv.vhx.api.client.local.legacy

import android.os.Environment
import java.io.File
import java.io.IOException
import tv.vhx.VHXApplication
import tv.vhx.util.download.manager.DLManager

/**
 * Downloads made before database version 7 were single files in the app's external Movies
 * directory (the offlineVideo table's localPath); the downloader since keeps them in
 * DLManager.DOWNLOAD_DIRECTORY of the app's files.
 */
object LegacyDatabaseMigration {

    val legacyDownloadDirectory: String?
        get() = VHXApplication.context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)?.path

    val downloadDirectory: String
        get() = File(VHXApplication.context.filesDir, DLManager.DOWNLOAD_DIRECTORY).path

    /**
     * Moves each legacy download file into the download directory, under the same name. A file
     * that can't be moved stays where it is.
     */
    fun moveLegacyDownloadsToNewDir() {
        val legacyDirectory = legacyDownloadDirectory?.let { File(it) } ?: return
        val downloadDirectory = File(downloadDirectory).apply { mkdirs() }
        legacyDirectory.listFiles()?.filter { it.isFile }?.forEach { moveFile(it, File(downloadDirectory, it.name)) }
    }

    private fun moveFile(source: File, target: File) {
        if (source.renameTo(target)) return
        try {
            source.copyTo(target, overwrite = true)
            source.delete()
        } catch (e: IOException) {
            target.delete()
        }
    }
}
