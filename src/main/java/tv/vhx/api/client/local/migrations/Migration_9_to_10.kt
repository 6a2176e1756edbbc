package tv.vhx.api.client.local.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/* The changes of version 10 are not known: rebuild the cached tables, keep the offline downloads */
@Suppress("ClassName")
object Migration_9_to_10 : Migration(9, 10) {

    override fun migrate(database: SupportSQLiteDatabase) {
        database.rebuildCachedTables()
    }
}
