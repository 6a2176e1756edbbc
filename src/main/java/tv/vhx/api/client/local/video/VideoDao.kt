/*
 * Room DAO for cached video rows. Both saves use REPLACE, so saving an existing videoId overwrites
 * that row. OfflineVideoDao and the purchase join read this table through videoId, packageId and
 * ownership.
 */
package tv.vhx.api.client.local.video

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single
import tv.vhx.api.models.video.Video

@Dao
interface VideoDao {

    @Query("SELECT * FROM video where videoId = :videoId")
    fun get(videoId: Long): Single<Video>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(video: Video)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg videos: Video)

    @Query("DELETE FROM video WHERE videoId=(:videoId)")
    fun delete(videoId: Long)

    @Query("DELETE FROM video")
    fun deleteAll()
}
