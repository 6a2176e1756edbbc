/*
 * Declares the Room queries for video subtitles: one by id, all of one video, saving any number
 * with replace on conflict, and deleting those of one video or all. Reads return Singles.
 */
package tv.vhx.api.client.local.video.subtitle

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single
import tv.vhx.api.models.video.subtitle.Subtitle

@Dao
interface SubtitleDao {

    @Query("SELECT * FROM subtitles WHERE id = :subtitleId")
    fun get(subtitleId: Long): Single<Subtitle>

    @Query("SELECT * FROM subtitles WHERE videoId = :videoId")
    fun listByVideo(videoId: Long): Single<List<Subtitle>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg subtitles: Subtitle)

    @Query("DELETE FROM subtitles WHERE videoId = :videoId")
    fun deleteByVideo(videoId: Long)

    @Query("DELETE FROM subtitles")
    fun deleteAll()
}
