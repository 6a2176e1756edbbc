/*
 * Declares the Room queries for offline subtitle rows: those of one offline video, those still
 * lacking a downloaded file, saving one row, and clearing the table. Reads return RxJava Singles;
 * writes return nothing.
 */
package tv.vhx.api.client.local.video.subtitle

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single
import tv.vhx.api.models.video.subtitle.OfflineSubtitle

@Dao
interface OfflineSubtitleDao {

    @Query("SELECT * FROM offline_subtitles WHERE offlineVideoId = :offlineVideoId")
    fun getByOfflineVideoId(offlineVideoId: Long): Single<List<OfflineSubtitle>>

    /**
     * The subtitles whose file is not downloaded yet.
     */
    @Query("SELECT * FROM offline_subtitles WHERE path IS NULL")
    fun getQueuedSubtitles(): Single<List<OfflineSubtitle>>

    /**
     * A row conflicting with a stored one replaces it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(offlineSubtitle: OfflineSubtitle)

    @Query("DELETE FROM offline_subtitles")
    fun deleteAll()
}
