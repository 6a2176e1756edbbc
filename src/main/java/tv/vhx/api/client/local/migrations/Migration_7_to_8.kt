package tv.vhx.api.client.local.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/* The changes of version 8 are not known: rebuild the cached tables, keep the offline downloads */
@Suppress("ClassName")
object Migration_7_to_8 : Migration(7, 8) {

    override fun migrate(database: SupportSQLiteDatabase) {
        database.rebuildCachedTables()
    }
}
