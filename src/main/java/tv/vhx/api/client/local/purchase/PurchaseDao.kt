/*
 * Room DAO for the Purchase table. Reads come back as RxJava Single or Flowable, and writes run
 * blocking and return row ids or counts. One paged query adds totals for each purchase's offline
 * downloads, built from the offlineVideo and video tables. Single-row lookups and updates use the
 * purchaseId column, but that paged join matches on the id column.
 */
package tv.vhx.api.client.local.purchase

import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Flowable
import io.reactivex.Single
import java.util.Date
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.PurchaseInfo

@Dao
interface PurchaseDao {

    @Query("SELECT * FROM Purchase")
    fun getAll(): Single<List<Purchase>>

    @Query("SELECT * FROM Purchase")
    fun getAllAsFlowable(): Flowable<List<Purchase>>

    @Query("SELECT * FROM Purchase WHERE purchaseId = :purchaseId")
    fun get(purchaseId: Long): Single<Purchase>

    @Query("SELECT * FROM Purchase WHERE purchaseId = :purchaseId")
    fun getInfo(purchaseId: Long): Single<PurchaseInfo>

    /**
     * The inner subquery joins offlineVideo to video by id, left-joins purchase through
     * video.packageId and groups by purchase id. `status=1 or null` gives 1 when true and NULL
     * otherwise, so the sum counts only rows with status 1. For statuses 0, 1 and 1 the result is
     * numberOfItems 3, numberOfItemsDownloaded 2 and status 0. The outer left join keeps purchases
     * that have no downloads, and their aggregate columns are NULL.
     */
    @Query("select Purchase.*, offlineVideoTable.status as status, offlineVideoTable.numberOfItems as numberOfItems, offlineVideoTable.numberOfItemsDownloaded as numberOfItemsDownloaded, offlineVideoTable.currentBytes as currentBytes, offlineVideoTable.totalBytes as totalBytes " +
            "from Purchase left join " +
            "(select Purchase.id as id, min(status) as status, count(offlineVideoId) as numberOfItems, sum(status=1 or null) as numberOfItemsDownloaded, sum(currentBytes) as currentBytes, sum(totalBytes) as totalBytes from (select * from offlineVideo join video on offlineVideo.offlineVideoId = video.videoId)" +
            "left join purchase on video.packageId = purchase.id GROUP BY id order by id desc) as offlineVideoTable on purchase.id=offlineVideoTable.id")
    fun getPurchasesDataSource(): DataSource.Factory<Int, Purchase>

    /**
     * strftime('%s','now') is the current Unix time in seconds, and multiplying by 1000 compares
     * it as milliseconds. A row whose expirationDate is NULL never matches.
     */
    @Query("select * from purchase WHERE expirationDate < strftime('%s','now') * 1000")
    fun getExpiredPurchases(): Single<List<Purchase>>

    /**
     * The default conflict strategy aborts, so inserting an existing primary key throws instead of
     * replacing the row.
     */
    @Insert
    fun save(purchase: Purchase): Long

    @Insert
    fun save(vararg purchases: Purchase): LongArray

    /**
     * Matches the row by primary key and returns the number of rows changed, which is 0 when none
     * match.
     */
    @Update
    fun update(purchase: Purchase): Int

    @Update
    fun update(vararg purchases: Purchase): Int

    @Query("UPDATE Purchase SET expirationDate = :expirationDate WHERE purchaseId = :purchaseId")
    fun updateExpirationDate(purchaseId: Long, expirationDate: Date)

    @Delete
    fun delete(purchase: Purchase)

    @Query("DELETE FROM Purchase WHERE purchaseId=(:purchaseId)")
    fun delete(purchaseId: Long)

    @Query("DELETE FROM Purchase")
    fun deleteAll()

    @Query("SELECT count(*) FROM Purchase")
    fun count(): Single<Int>
}
