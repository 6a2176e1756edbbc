/*
 * Room access to the platform event table: full and latest reads newest first, insert-or-replace
 * by primary key, and deletion by id or in bulk.
 */
package tv.vhx.api.analytics.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent

@Dao
interface AnalyticsPlatformEventDao {

    @Query("SELECT * FROM analytics_platform_event ORDER BY timestamp DESC")
    fun all(): Single<MutableList<AnalyticsPlatformEvent>>

    @Query("SELECT * FROM analytics_platform_event ORDER BY timestamp DESC LIMIT 1")
    fun latest(): Single<AnalyticsPlatformEvent>

    /**
     * REPLACE overwrites any row with the same primary key and returns the stored row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(event: AnalyticsPlatformEvent): Long

    @Query("DELETE FROM analytics_platform_event WHERE id = :id")
    fun delete(id: Long)

    @Query("DELETE FROM analytics_platform_event")
    fun deleteAll()

}
