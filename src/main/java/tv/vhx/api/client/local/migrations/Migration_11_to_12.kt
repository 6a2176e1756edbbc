/*
 * Upgrades the schema from 11 to 12 by rebuilding four tables in the standard SQLite way. Each
 * rebuild creates a new_ table with the target layout, copies the rows, drops the old table and
 * renames the new one into its place. Room runs migrate inside a transaction, so a failing
 * statement in any rebuild rolls back all four. Each table must end up matching the version-12
 * entity exactly, because Room checks the schema after migrating and fails on any difference.
 */
package tv.vhx.api.client.local.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/* add collectionId to AnalyticsPlatformEvent                   */
/* rebuild video events, collections and videos tables          */

@Suppress("ClassName")
object Migration_11_to_12 : Migration(11, 12) {

    /**
     * No rebuild reads another's table, so these four can run in any order.
     */
    override fun migrate(database: SupportSQLiteDatabase) {
        database.updatePlatformEventsTable()
        database.updateVideoEventsTable()
        database.updateCollectionTable()
        database.updateVideoTable()
    }

    /**
     * The new table adds collectionId. userEmail and siteId are declared as well but are not
     * copied, so they are NULL in every migrated row.
     */
    fun SupportSQLiteDatabase.updatePlatformEventsTable() {
        // IF NOT EXISTS lets this pass if new_platform_events is already there. The copy then
        // inserts into whatever layout that table has.
        execSQL("""
            CREATE TABLE IF NOT EXISTS `new_platform_events` (
            `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
            `timestamp` INTEGER NOT NULL, 
            `name` TEXT NOT NULL, 
            `type` TEXT NOT NULL, 
            `platformId` INTEGER NOT NULL, 
            `userId` TEXT, 
            `userEmail` TEXT, 
            `deviceId` TEXT NOT NULL, 
            `sessionId` TEXT NOT NULL, 
            `device` TEXT NOT NULL, 
            `platform` TEXT NOT NULL, 
            `platformVersion` TEXT NOT NULL, 
            `view` TEXT, 
            `productId` INTEGER DEFAULT NULL, 
            `siteId` INTEGER DEFAULT NULL, 
            `videoId` INTEGER DEFAULT NULL, 
            `collectionId` INTEGER DEFAULT NULL)
        """
        )

        // Named column lists on both sides let the copy work whatever the column order of the old
        // table. Copying id keeps existing event ids, so AUTOINCREMENT continues above them.
        execSQL("""
            INSERT INTO `new_platform_events` (
                `id`, `timestamp`, `name`, `type`, `platformId`, `userId`, `deviceId`, `sessionId`, 
                `device`, `platform`, `platformVersion`, `view`, `productId`, `videoId`
            ) 
            SELECT  
                `id`, `timestamp`, `name`, `type`, `platformId`, `userId`, `deviceId`,  `sessionId`, 
                `device`, `platform`, `platformVersion`, `view`, `productId`, `videoId`
            FROM `platform_events`
        """
        )

        // The old table must be dropped first, or the rename below would hit a name that is still
        // taken.
        execSQL("DROP TABLE IF EXISTS platform_events")
        // The rebuilt table now carries the name the entity maps to.
        execSQL("ALTER TABLE new_platform_events RENAME TO platform_events")
    }

    /**
     * Rebuilds video_events to add userEmail, collectionId, productId and siteId. None of these is
     * copied, so all four are NULL in migrated rows.
     */
    fun SupportSQLiteDatabase.updateVideoEventsTable() {
        // currentSrc, currentType, currentSubtitle and the flag columns are NOT NULL, so a NULL in
        // any of them in an old row aborts the copy and the migration.
        execSQL("""
            CREATE TABLE IF NOT EXISTS `new_video_events` (
            `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
            `timestamp` INTEGER NOT NULL,
            `name` TEXT NOT NULL,
            `type` TEXT NOT NULL,
            `platformId` INTEGER NOT NULL,
            `userId` TEXT,
            `userEmail` TEXT DEFAULT NULL,
            `deviceId` TEXT NOT NULL,
            `sessionId` TEXT NOT NULL,
            `device` TEXT NOT NULL,
            `platform` TEXT NOT NULL,
            `platformVersion` TEXT NOT NULL,
            `seconds` INTEGER,
            `videoId` INTEGER,
            `collectionId` INTEGER DEFAULT NULL,
            `currentSrc` TEXT NOT NULL,
            `currentType` TEXT NOT NULL,
            `currentSubtitle` TEXT NOT NULL,
            `timecode` INTEGER NOT NULL,
            `duration` INTEGER NOT NULL,
            `isDrm` INTEGER NOT NULL,
            `isFullscreen` INTEGER NOT NULL,
            `isLive` INTEGER NOT NULL,
            `isTrailer` INTEGER NOT NULL,
            `isChromecast` INTEGER NOT NULL,
            `productId` INTEGER DEFAULT NULL,
            `siteId` INTEGER DEFAULT NULL)
        """
        )

        // SELECT * fills the 23 listed columns by position, so the old table must have exactly 23
        // columns in this order. A different count makes SQLite reject the insert. A different
        // order puts values into the wrong columns.
        execSQL("""
            INSERT INTO `new_video_events` (
                `id`, `timestamp`, `name`, `type`, `platformId`, `userId`, `deviceId`, 
                `sessionId`, `device`, `platform`, `platformVersion`, `seconds`, `videoId`, 
                `currentSrc`, `currentType`, `currentSubtitle`, `timecode`, `duration`, `isDrm`, 
                `isFullscreen`, `isLive`, `isTrailer`, `isChromecast`) 
            SELECT * FROM `video_events`
        """
        )

        // Same drop-then-rename swap as for platform events.
        execSQL("DROP TABLE IF EXISTS video_events")
        execSQL("ALTER TABLE new_video_events RENAME TO video_events")
    }

    /**
     * Rebuilds collections with 46 columns. Unlike the other copies, neither side here names its
     * columns.
     */
    fun SupportSQLiteDatabase.updateCollectionTable() {
        execSQL("""
            CREATE TABLE IF NOT EXISTS `new_collections` (
                    `id` INTEGER NOT NULL, 
                    `name` TEXT NOT NULL,
                    `description` TEXT,
                    `createdAt` INTEGER NOT NULL,
                    `updatedAt` INTEGER NOT NULL,
                    `slug` TEXT,
                    `hasFreeVideos` INTEGER NOT NULL,
                    `type` TEXT,
                    `itemsCount` INTEGER NOT NULL,
                    `filesCount` INTEGER NOT NULL,
                    `videosCount` INTEGER NOT NULL,
                    `seasonsCount` INTEGER NOT NULL,
                    `isFeatured` INTEGER NOT NULL,
                    `thumbnailsmall` TEXT,
                    `thumbnailmedium` TEXT,
                    `thumbnaillarge` TEXT,
                    `thumbnailsource` TEXT,
                    `thumbnailblurred` TEXT,
                    `bannersmall` TEXT,
                    `bannermedium` TEXT,
                    `bannerlarge` TEXT,
                    `bannersource` TEXT,
                    `bannerblurred` TEXT,
                    `self` TEXT,
                    `items` TEXT,
                    `collectionPage` TEXT,
                    `additional_aspect_ratio_1_1_small` TEXT,
                    `additional_aspect_ratio_1_1_medium` TEXT,
                    `additional_aspect_ratio_1_1_large` TEXT,
                    `additional_aspect_ratio_1_1_source` TEXT,
                    `additional_aspect_ratio_1_1_blurred` TEXT,
                    `additional_aspect_ratio_2_3_small` TEXT,
                    `additional_aspect_ratio_2_3_medium` TEXT,
                    `additional_aspect_ratio_2_3_large` TEXT,
                    `additional_aspect_ratio_2_3_source` TEXT,
                    `additional_aspect_ratio_2_3_blurred` TEXT,
                    `additional_aspect_ratio_16_6_small` TEXT,
                    `additional_aspect_ratio_16_6_medium` TEXT,
                    `additional_aspect_ratio_16_6_large` TEXT,
                    `additional_aspect_ratio_16_6_source` TEXT,
                    `additional_aspect_ratio_16_6_blurred` TEXT,
                    `additional_aspect_ratio_16_14_small` TEXT,
                    `additional_aspect_ratio_16_14_medium` TEXT,
                    `additional_aspect_ratio_16_14_large` TEXT,
                    `additional_aspect_ratio_16_14_source` TEXT,
                    `additional_aspect_ratio_16_14_blurred` TEXT, 
                    PRIMARY KEY(`id`))
        """
        )

        // Values land by position, so the old collections table needs the same 46 columns in the
        // same order. For example, its 14th column always fills thumbnailsmall. A different count
        // fails the insert, and a NULL landing in a NOT NULL column such as itemsCount aborts it.
        execSQL("INSERT INTO `new_collections` SELECT * FROM `collections`")
        // Dropping first frees the name collections for the rename.
        execSQL("DROP TABLE IF EXISTS collections")
        execSQL("ALTER TABLE new_collections RENAME TO collections")
    }

    /**
     * Rebuilds videos so that metadata_seasonNumber and metadata_episodeNumber hold TEXT values.
     */
    fun SupportSQLiteDatabase.updateVideoTable() {
        // video_linksself, seconds and formatted are NOT NULL here, so old rows holding NULL in
        // them stop the copy.
        execSQL("""
            CREATE TABLE IF NOT EXISTS `new_videos` (
            `id` INTEGER NOT NULL,
            `name` TEXT,
            `description` TEXT,
            `createdAt` INTEGER NOT NULL,
            `updatedAt` INTEGER NOT NULL,
            `title` TEXT,
            `status` TEXT,
            `uri` TEXT,
            `isDrmEnabled` INTEGER NOT NULL,
            `isFree` INTEGER NOT NULL,
            `shortDescription` TEXT,
            `isCommentingEnabled` INTEGER NOT NULL,
            `isLiveStream` INTEGER NOT NULL,
            `liveStatus` TEXT,
            `scheduledAt` INTEGER,
            `small` TEXT,
            `medium` TEXT,
            `large` TEXT,
            `source` TEXT,
            `blurred` TEXT,
            `video_linkscomments` TEXT,
            `video_linksfiles` TEXT,
            `video_linksself` TEXT NOT NULL,
            `video_linkssite` TEXT,
            `video_linksvideoPage` TEXT,
            `video_linksadvertising` TEXT,
            `seconds` INTEGER NOT NULL,
            `formatted` TEXT NOT NULL,
            `merchant` TEXT,
            `assetId` TEXT,
            `href` TEXT,
            `metadata_seasonName` TEXT,
            `metadata_seriesName` TEXT,
            `metadata_seasonNumber` TEXT,
            `metadata_episodeNumber` TEXT,
            `metadata_playlistName` TEXT,
            `metadata_movieName` TEXT,
            `additional_aspect_ratio_1_1_small` TEXT,
            `additional_aspect_ratio_1_1_medium` TEXT,
            `additional_aspect_ratio_1_1_large` TEXT,
            `additional_aspect_ratio_1_1_source` TEXT,
            `additional_aspect_ratio_1_1_blurred` TEXT,
            `additional_aspect_ratio_2_3_small` TEXT,
            `additional_aspect_ratio_2_3_medium` TEXT,
            `additional_aspect_ratio_2_3_large` TEXT,
            `additional_aspect_ratio_2_3_source` TEXT,
            `additional_aspect_ratio_2_3_blurred` TEXT,
            `additional_aspect_ratio_16_6_small` TEXT,
            `additional_aspect_ratio_16_6_medium` TEXT,
            `additional_aspect_ratio_16_6_large` TEXT,
            `additional_aspect_ratio_16_6_source` TEXT,
            `additional_aspect_ratio_16_6_blurred` TEXT,
            `additional_aspect_ratio_16_14_small` TEXT,
            `additional_aspect_ratio_16_14_medium` TEXT,
            `additional_aspect_ratio_16_14_large` TEXT,
            `additional_aspect_ratio_16_14_source` TEXT,
            `additional_aspect_ratio_16_14_blurred` TEXT, PRIMARY KEY(`id`))
        """
        )

        // The select names each old column, so their order in the old table does not matter, but
        // each name must exist. Its 57 expressions fill new_videos by position. The CASTs turn
        // numbers into text: a stored 3 becomes '3', and NULL stays NULL.
        execSQL("""
            INSERT INTO `new_videos`
            SELECT 
                `id`, `name`, `description`, `createdAt`, `updatedAt`, `title`, `status`, `uri`, 
                `isDrmEnabled`, `isFree`, `shortDescription`, `isCommentingEnabled`, `isLiveStream`, 
                `liveStatus`, `scheduledAt`, `small`, `medium`, `large`, `source`, `blurred`, 
                `video_linkscomments`, `video_linksfiles`, `video_linksself`, `video_linkssite`, 
                `video_linksvideoPage`, `video_linksadvertising`, `seconds`, `formatted`, `merchant`, 
                `assetId`, `href`, `metadata_seasonName`, `metadata_seriesName`, CAST(`metadata_seasonNumber` AS TEXT), 
                CAST(`metadata_episodeNumber` AS TEXT), `metadata_playlistName`, `metadata_movieName`, 
                `additional_aspect_ratio_1_1_small`, `additional_aspect_ratio_1_1_medium`, 
                `additional_aspect_ratio_1_1_large`, `additional_aspect_ratio_1_1_source`, 
                `additional_aspect_ratio_1_1_blurred`, `additional_aspect_ratio_2_3_small`, 
                `additional_aspect_ratio_2_3_medium`, `additional_aspect_ratio_2_3_large`, 
                `additional_aspect_ratio_2_3_source`, `additional_aspect_ratio_2_3_blurred`, 
                `additional_aspect_ratio_16_6_small`, `additional_aspect_ratio_16_6_medium`, 
                `additional_aspect_ratio_16_6_large`, `additional_aspect_ratio_16_6_source`, 
                `additional_aspect_ratio_16_6_blurred`, `additional_aspect_ratio_16_14_small`, 
                `additional_aspect_ratio_16_14_medium`, `additional_aspect_ratio_16_14_large`, 
                `additional_aspect_ratio_16_14_source`, `additional_aspect_ratio_16_14_blurred`
            FROM `videos`
        """
        )

        // The old videos table goes first so that the renamed copy can take its name.
        execSQL("DROP TABLE IF EXISTS videos")
        // After the rename, the table matches the name and layout the version-12 entity expects.
        execSQL("ALTER TABLE new_videos RENAME TO videos")
    }
}
