/*
 * Room DAO for offlineVideo rows, which hold download status, byte progress, local path and DRM
 * license fields. Reads group rows by the downloadStatus codes 0, 1 and 2. The download queue is
 * ordered by ordinalNumber, and blockingGetNextDownloadOrder supplies the next ordinal. Several
 * queries cross-check the video table through videoId, packageId and ownership, so video rows
 * saved through VideoDao change their results.
 */
package tv.vhx.api.client.local.video

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Flowable
import io.reactivex.Single
import tv.vhx.api.models.video.OfflineVideo

@Dao
interface OfflineVideoDao {

    @Query("SELECT * FROM offlineVideo")
    fun all(): Single<List<OfflineVideo>>

    @Query("SELECT * FROM offlineVideo")
    fun allAsLiveData(): LiveData<List<OfflineVideo>>

    @Query("SELECT * FROM offlineVideo WHERE offlineVideoId = :offlineVideoId")
    fun getAsFlowable(offlineVideoId: Long): Flowable<OfflineVideo>

    @Query("SELECT * FROM offlineVideo WHERE offlineVideoId = :offlineVideoId")
    fun get(offlineVideoId: Long): Single<OfflineVideo>

    @Query("select * from offlineVideo where downloadStatus = :downloadStatus")
    fun getByStatus(downloadStatus: Int): Single<List<OfflineVideo>>

    /**
     * Picks the row with the lowest ordinalNumber among statuses 0 and 2. As a Room Single, it
     * errors rather than emitting when no row matches.
     */
    @Query("select * from offlineVideo where downloadStatus in (0,2) order by ordinalNumber ASC limit 1")
    fun firstQueuedDownload(): Single<OfflineVideo>

    /**
     * Filters only on the video having a nonzero packageId. downloadStatus sets the order, so the
     * emitted row is the matching one with the smallest status.
     */
    @Query("select * from offlineVideo where offlineVideoId in (select videoId from video where packageId!=0) order by downloadStatus ASC")
    fun firstWaitingConnectionDownload(): Single<OfflineVideo>

    @Query("select * from offlineVideo where downloadStatus = 1")
    fun completedDownloads(): Single<List<OfflineVideo>>

    /**
     * Returns rows in status 0 or 2, plus status-1 rows whose id is not among videos with
     * ownership 1. That includes status-1 rows with no video row at all.
     */
    @Query("select * from offlineVideo where downloadStatus in (0,2) or (downloadStatus=1 and offlineVideoId not in (select videoId from video where ownership=1))")
    fun notCompletedDownloads(): Single<List<OfflineVideo>>

    /**
     * SQLite `exists` yields 0 or 1, which maps to the Boolean, so this Single emits even when the
     * id is absent.
     */
    @Query("select exists (select offlineVideoId from offlineVideo where offlineVideoId = :offlineVideoId)")
    fun has(offlineVideoId: Long): Single<Boolean>

    @Query("select exists (select offlineVideoId from offlineVideo where offlineVideoId = :offlineVideoId and downloadStatus = 1)")
    fun hasCompleted(offlineVideoId: Long): Single<Boolean>

    @Query("select * from offlineVideo where downloadStatus in (0,2)")
    fun getInProgressDownloads(): Single<List<OfflineVideo>>

    /**
     * Uses the default abort strategy, so saving an id that already exists throws.
     */
    @Insert
    fun save(vararg offlineVideo: OfflineVideo)

    @Update
    fun update(vararg offlineVideo: OfflineVideo)

    @Query("UPDATE offlineVideo SET downloadStatus = :status WHERE offlineVideoId = :id")
    fun updateStatus(id: Long, status: Int)

    /**
     * Writes status and byte counts in one statement, so progress and status cannot be seen out of
     * step.
     */
    @Query("UPDATE offlineVideo SET totalBytes = :totalBytes, currentBytes = :currentBytes, downloadStatus = :status WHERE offlineVideoId = :id")
    fun updateDownload(id: Long, status: Int, currentBytes: Long, totalBytes: Long)

    @Query("UPDATE offlineVideo SET localPath = :path WHERE offlineVideoId = :id")
    fun updatePath(id: Long, path: String)

    /**
     * The license fields are nullable, and offlineLicenseId is stored as raw bytes.
     */
    @Query("UPDATE offlineVideo SET licenseUrl = :licenseUrl, assetId = :assetId, merchant = :merchant, drmExpirationDate = :drmExpirationDate, offlineLicenseId = :offlineLicenseId WHERE offlineVideoId = :offlineVideoId")
    fun updateLicense(offlineVideoId: Long, licenseUrl: String?, merchant: String?, assetId: String?, drmExpirationDate: Long, offlineLicenseId: ByteArray?)

    /**
     * Runs synchronously and counts only rows in status 0.
     */
    @Query("select count(offlineVideoId) from offlineVideo where downloadStatus=0")
    fun countRunningDownloads(): Int

    @Query("select count(*) from offlineVideo")
    fun count(): Single<Int>

    /**
     * For ordinals 1, 2 and 5 this returns 6. On an empty table max() is NULL, and so is the whole
     * expression.
     */
    @Query("select max(ordinalNumber) + 1 from offlineVideo")
    fun blockingGetNextDownloadOrder(): Int

    @Delete
    fun delete(offlineVideo: OfflineVideo)

    @Query("DELETE FROM offlineVideo WHERE offlineVideoId=(:offlineVideoId)")
    fun delete(offlineVideoId: Long)

    @Query("DELETE FROM offlineVideo")
    fun deleteAll()
}
