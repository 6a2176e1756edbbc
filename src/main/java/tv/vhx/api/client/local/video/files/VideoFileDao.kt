/*
 * Declares saving video files with replacement, deleting one video's files, and a full wipe; all
 * three run directly on the calling thread.
 */
package tv.vhx.api.client.local.video.files

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import tv.vhx.api.models.video.VideoFile

@Dao
interface VideoFileDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg files: VideoFile)

    @Query("DELETE FROM video_files WHERE videoId = :videoId")
    fun deleteByVideo(videoId: Long)

    @Query("DELETE FROM video_files")
    fun deleteAll()
}
