/*
 * Declares the rows that tie items to purchases: a purchase's items, one purchase row for an item,
 * saving with replacement, and a full wipe.
 */
package tv.vhx.api.client.local.purchase

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single
import tv.vhx.api.models.purchase.PurchaseItem

@Dao
interface PurchaseItemDao {

    @Query("SELECT * FROM purchase_items WHERE purchaseId = :purchaseId")
    fun getForPurchase(purchaseId: Long): Single<List<PurchaseItem>>

    /**
     * Fails with EmptyResultSetException when the item came with no purchase.
     */
    @Query("SELECT * FROM purchase_items WHERE itemId = :itemId LIMIT 1")
    fun getForItem(itemId: Long): Single<PurchaseItem>

    /**
     * REPLACE: a saved row that conflicts with a stored one on a unique key overwrites it instead
     * of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveItems(vararg items: PurchaseItem)

    @Query("DELETE FROM purchase_items")
    fun deleteAll()
}
