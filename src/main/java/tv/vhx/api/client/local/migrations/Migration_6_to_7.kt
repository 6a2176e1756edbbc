package tv.vhx.api.client.local.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import kotlin.concurrent.thread

import tv.vhx.api.client.local.legacy.LegacyDatabaseMigration
import tv.vhx.util.download.manager.DLManager

/* Move legacy downloads into new directory structure */
@Suppress("ClassName")
object Migration_6_to_7 : Migration(6, 7) {

    /**
     * The legacy move finishes before the upgrade returns. The downloader migration thread is not
     * awaited, so it may still be running after the database opens.
     */
    override fun migrate(database: SupportSQLiteDatabase) {
        LegacyDatabaseMigration.moveLegacyDownloadsToNewDir()

        // Run the downloader migration on a background thread
        thread { DLManager.newDownloaderMigration() }
    }
}
