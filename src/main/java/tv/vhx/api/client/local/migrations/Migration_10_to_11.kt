package tv.vhx.api.client.local.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/* The changes of version 11 are not known: rebuild the cached tables, keep the offline downloads */
@Suppress("ClassName")
object Migration_10_to_11 : Migration(10, 11) {

    override fun migrate(database: SupportSQLiteDatabase) {
        database.rebuildCachedTables()
    }
}
