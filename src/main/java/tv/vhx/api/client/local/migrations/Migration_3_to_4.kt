package tv.vhx.api.client.local.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/* The changes of version 4 are not known: rebuild the cached tables, keep the offline downloads */
@Suppress("ClassName")
object Migration_3_to_4 : Migration(3, 4) {

    override fun migrate(database: SupportSQLiteDatabase) {
        database.rebuildCachedTables()
    }
}
