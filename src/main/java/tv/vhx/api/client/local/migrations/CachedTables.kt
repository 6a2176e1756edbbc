package tv.vhx.api.client.local.migrations

import androidx.sqlite.db.SupportSQLiteDatabase
import tv.vhx.api.client.local.Schema
import tv.vhx.api.client.local.legacy.LegacyDatabaseMigration
import tv.vhx.api.models.video.DownloadStatus

/*
 * What the code tells of the schemas before version 11: the DAO queries name the legacy tables
 * (video, PlayState, items, Purchase, offlineVideo, analytics_platform_event,
 * analytics_video_event) and Migration_11_to_12 gives the version 11 form of the event, collection
 * and video tables. Of the steps in between nothing is known, so each migration up to 11 brings
 * the database to the version 11 form: the cached tables, whose data the app fetches again, are
 * dropped and created empty, while the offline downloads and the unsent analytics events are
 * copied into their current tables, each column the old table has.
 */

private val LEGACY_CACHED_TABLES = listOf("video", "PlayState", "items", "Purchase")

private val KEPT_TABLES = listOf("offline_videos", "offline_subtitles", "platform_events", "video_events")

/**
 * The video events table as Migration_11_to_12 finds it: without userEmail, collectionId,
 * productId and siteId.
 */
private val V11_VIDEO_EVENTS = Schema.tables.getValue("video_events").split(", ")
    .filterNot { column -> listOf("userEmail", "collectionId", "productId", "siteId").any { column.startsWith("`$it`") } }
    .joinToString(", ")

internal fun SupportSQLiteDatabase.rebuildCachedTables() {
    val cachedTables = Schema.tables.keys - KEPT_TABLES
    (LEGACY_CACHED_TABLES + cachedTables).forEach { execSQL("DROP TABLE IF EXISTS `$it`") }
    cachedTables.forEach { execSQL(Schema.create(it)) }

    val offlineVideos = mapOf("id" to "offlineVideoId", "path" to "localPath", "status" to "downloadStatus", "downloadOrder" to "ordinalNumber")
    if (keep("offline_videos", Schema.tables.getValue("offline_videos"), "offlineVideo", offlineVideos)) {
        // The legacy status codes: 1 completed, 0 and 2 not yet; unfinished downloads are queued again
        execSQL("UPDATE offline_videos SET status = CASE status WHEN 1 THEN ${DownloadStatus.CODE_COMPLETED} ELSE ${DownloadStatus.CODE_QUEUED} END")
        // Their files move to the download directory in Migration_6_to_7
        LegacyDatabaseMigration.legacyDownloadDirectory?.let { legacyDirectory ->
            execSQL("UPDATE offline_videos SET path = REPLACE(path, ?, ?)", arrayOf(legacyDirectory, LegacyDatabaseMigration.downloadDirectory))
        }
    }
    keep("offline_subtitles", Schema.tables.getValue("offline_subtitles"))
    keep("platform_events", Schema.tables.getValue("platform_events"), "analytics_platform_event", mapOf("view" to "screenName"))
    keep("video_events", V11_VIDEO_EVENTS, "analytics_video_event")
}

/**
 * Rebuilds [table] with [definition], copying the rows of the table or, failing that, of its
 * legacy table. A column the old table lacks is NULL, or 0 or '' where NOT NULL. Returns true when
 * the rows came from the legacy table.
 */
private fun SupportSQLiteDatabase.keep(table: String, definition: String, legacy: String? = null, renames: Map<String, String> = emptyMap()): Boolean {
    val source = listOfNotNull(table, legacy).firstOrNull { columns(it).isNotEmpty() }
    execSQL("DROP TABLE IF EXISTS `new_$table`")
    execSQL("CREATE TABLE `new_$table` ($definition)")
    if (source != null) {
        val old = columns(source)
        val target = columns("new_$table")
        val values = target.map { (name, type) ->
            val column = (if (source == legacy) renames[name] else null)?.takeIf { it in old } ?: name.takeIf { it in old }
            val default = if (type.second) (if (type.first == "TEXT") "''" else "0") else "NULL"
            column?.let { "IFNULL(`$it`, $default)" } ?: default
        }
        execSQL("INSERT INTO `new_$table` (${target.keys.joinToString { "`$it`" }}) SELECT ${values.joinToString()} FROM `$source`")
    }
    listOfNotNull(table, legacy).forEach { execSQL("DROP TABLE IF EXISTS `$it`") }
    execSQL("ALTER TABLE `new_$table` RENAME TO `$table`")
    return source != null && source == legacy
}

/**
 * The columns of a table by name, with their type and whether they are NOT NULL; empty when there
 * is no such table.
 */
private fun SupportSQLiteDatabase.columns(table: String): Map<String, Pair<String, Boolean>> {
    return query("PRAGMA table_info(`$table`)").use { cursor ->
        val columns = linkedMapOf<String, Pair<String, Boolean>>()
        while (cursor.moveToNext()) {
            columns[cursor.getString(1)] = cursor.getString(2).uppercase() to (cursor.getInt(3) != 0)
        }
        columns
    }
}
