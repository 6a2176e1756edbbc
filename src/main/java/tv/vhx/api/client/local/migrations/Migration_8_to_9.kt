package tv.vhx.api.client.local.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/* The changes of version 9 are not known: rebuild the cached tables, keep the offline downloads */
@Suppress("ClassName")
object Migration_8_to_9 : Migration(8, 9) {

    override fun migrate(database: SupportSQLiteDatabase) {
        database.rebuildCachedTables()
    }
}
