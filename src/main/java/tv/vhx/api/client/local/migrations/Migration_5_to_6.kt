package tv.vhx.api.client.local.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/* The changes of version 6 are not known: rebuild the cached tables, keep the offline downloads */
@Suppress("ClassName")
object Migration_5_to_6 : Migration(5, 6) {

    override fun migrate(database: SupportSQLiteDatabase) {
        database.rebuildCachedTables()
    }
}
