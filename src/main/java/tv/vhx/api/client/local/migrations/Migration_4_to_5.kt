package tv.vhx.api.client.local.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/* The changes of version 5 are not known: rebuild the cached tables, keep the offline downloads */
@Suppress("ClassName")
object Migration_4_to_5 : Migration(4, 5) {

    override fun migrate(database: SupportSQLiteDatabase) {
        database.rebuildCachedTables()
    }
}
