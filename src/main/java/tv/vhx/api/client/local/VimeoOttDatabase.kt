/*
 * Defines the app's Room database: an abstract accessor per table group, plus a factory that opens
 * the file with upgrade steps from schema 3 to 12. create() reuses a database file name stored in
 * preferences when there is one. Otherwise it adopts an existing database file on the device, or
 * "vimeo-ott.db" if none qualifies, saves that name and builds with destructive fallback. Only
 * that first open can therefore wipe tables when no upgrade path exists.
 */
package tv.vhx.api.client.local

import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration

import tv.vhx.VHXApplication
import tv.vhx.api.analytics.local.AnalyticsPlatformEventDao
import tv.vhx.api.analytics.local.AnalyticsVideoEventDao
import tv.vhx.api.client.local.collection.CollectionDao
import tv.vhx.api.client.local.collection.CollectionEmbeddedDao
import tv.vhx.api.client.local.item.ItemRelationshipDao
import tv.vhx.api.client.local.migrations.Migration_10_to_11
import tv.vhx.api.client.local.migrations.Migration_11_to_12
import tv.vhx.api.client.local.migrations.Migration_3_to_4
import tv.vhx.api.client.local.migrations.Migration_4_to_5
import tv.vhx.api.client.local.migrations.Migration_5_to_6
import tv.vhx.api.client.local.migrations.Migration_6_to_7
import tv.vhx.api.client.local.migrations.Migration_7_to_8
import tv.vhx.api.client.local.migrations.Migration_8_to_9
import tv.vhx.api.client.local.migrations.Migration_9_to_10
import tv.vhx.api.client.local.product.ProductDao
import tv.vhx.api.client.local.purchase.PurchaseDao
import tv.vhx.api.client.local.purchase.PurchaseItemDao
import tv.vhx.api.client.local.video.MetadataDao
import tv.vhx.api.client.local.video.OfflineVideoDao
import tv.vhx.api.client.local.video.VideoDao
import tv.vhx.api.client.local.video.files.VideoFileDao
import tv.vhx.api.client.local.video.playstate.PlayStateDao
import tv.vhx.api.client.local.video.subtitle.OfflineSubtitleDao
import tv.vhx.api.client.local.video.subtitle.SubtitleDao
import tv.vhx.util.Branded

/**
 * Room's generated subclass implements every abstract accessor, and each accessor returns the DAO
 * for its tables.
 */
abstract class VimeoOttDatabase : RoomDatabase() {

    abstract fun metadata(): MetadataDao

    abstract fun analyticsPlatformEvents(): AnalyticsPlatformEventDao
    abstract fun analyticsVideoEvents(): AnalyticsVideoEventDao

    abstract fun collections(): CollectionDao
    abstract fun collectionsEmbedded(): CollectionEmbeddedDao

    abstract fun videos(): VideoDao

    abstract fun videoFiles(): VideoFileDao

    abstract fun playStates(): PlayStateDao

    abstract fun subtitles(): SubtitleDao
    abstract fun offlineVideos(): OfflineVideoDao
    abstract fun offlineSubtitles(): OfflineSubtitleDao

    abstract fun products(): ProductDao

    abstract fun purchases(): PurchaseDao
    abstract fun purchaseInfos(): PurchaseItemDao

    abstract fun items(): ItemRelationshipDao

    companion object {
        /**
         * The steps are consecutive from 3 to 12, so Room can chain them. A file at version 7, for
         * example, runs 7→8, 8→9 and so on up to 12. No step starts below 3.
         */
        private val migrations: Array<Migration> = arrayOf(
            Migration_3_to_4, Migration_4_to_5, Migration_5_to_6,
            Migration_6_to_7, Migration_7_to_8, Migration_8_to_9,
            Migration_9_to_10, Migration_10_to_11, Migration_11_to_12
        )

        fun create(): VimeoOttDatabase {
            // With a saved name the builder has no destructive fallback. If no migration chain
            // reaches the current version, Room throws on open instead of dropping data.
            VHXApplication.preferences.databaseName?.let { databaseName ->
                return Room.databaseBuilder(VHXApplication.context, VimeoOttDatabase::class.java, databaseName)
                    .addMigrations(*migrations)
                    .build()
            }

            // The name is stored before the build, so every later call takes the branch above and
            // reopens the same file.
            VHXApplication.preferences.databaseName = existingDatabaseName() ?: "vimeo-ott.db"
            return Room.databaseBuilder(VHXApplication.context, VimeoOttDatabase::class.java, VHXApplication.preferences.databaseName)
                .addMigrations(*migrations)
                .fallbackToDestructiveMigration()
                .build()
        }

        // Prefers the branded database file, otherwise any other app database file
        private fun existingDatabaseName(): String? {
            // databaseList() includes companion files such as "-journal" ones, and the
            // endsWith(".db") test below skips those.
            val databaseNames = VHXApplication.context.databaseList()
            // Names equal to "vhx.db", or containing "google" or "evernote", are never picked. The
            // first remaining match in the platform's list order wins, and null results when
            // nothing matches.
            return databaseNames.firstOrNull { it == Branded.iconName + ".db" }
                ?: databaseNames.firstOrNull { it.endsWith(".db") && it != "vhx.db" && !it.contains("google") && !it.contains("evernote") }
        }
    }
}
