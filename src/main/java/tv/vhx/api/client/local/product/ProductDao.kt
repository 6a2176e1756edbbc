/*
 * Declares single-product lookup, saving with replacement and a full wipe of the products table.
 * get reports through an Rx Single, while save and deleteAll run directly on the calling thread.
 */
package tv.vhx.api.client.local.product

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single
import tv.vhx.api.models.Product

@Dao
interface ProductDao {

    @Query("SELECT * FROM products WHERE id = :id")
    fun get(id: Long): Single<Product>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(product: Product)

    @Query("DELETE FROM products")
    fun deleteAll()
}
