/*
 * Room DAO keeping playback state keyed by videoId. save replaces on conflict, and getByVideo
 * reads a single row, which as a Room Single errors when none exists.
 */
package tv.vhx.api.client.local.video.playstate

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single
import tv.vhx.api.models.video.playstate.PlayState

@Dao
interface PlayStateDao {

    @Query("SELECT * FROM PlayState where videoId = :videoId LIMIT 1")
    fun getByVideo(videoId: Long): Single<PlayState>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(playState: PlayState)

    @Query("DELETE FROM PlayState WHERE videoId=(:videoId)")
    fun delete(videoId: Long)

    @Query("DELETE FROM PlayState")
    fun deleteAll()
}
