/*
 * Room access to the video event table, matching the platform DAO except that all() applies no
 * ordering.
 */
package tv.vhx.api.analytics.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single
import tv.vhx.api.analytics.models.AnalyticsVideoEvent

@Dao
interface AnalyticsVideoEventDao {

    /**
     * Row order is left to the database; getCachedEvents sorts by timestamp afterwards.
     */
    @Query("SELECT * FROM analytics_video_event")
    fun all(): Single<MutableList<AnalyticsVideoEvent>>

    @Query("SELECT * FROM analytics_video_event ORDER BY timestamp DESC LIMIT 1")
    fun latest(): Single<AnalyticsVideoEvent>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(event: AnalyticsVideoEvent): Long

    @Query("DELETE FROM analytics_video_event WHERE id = :id")
    fun delete(id: Long)

    @Query("DELETE FROM analytics_video_event")
    fun deleteAll()

}
