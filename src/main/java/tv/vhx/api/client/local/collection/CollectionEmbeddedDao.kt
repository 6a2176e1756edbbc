/*
 * Declares the Room operations on collection_embedded: look up one collection's row, save a row,
 * and delete all rows.
 */
package tv.vhx.api.client.local.collection

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Maybe
import tv.vhx.api.models.collection.CollectionEmbedded

@Dao
interface CollectionEmbeddedDao {

    /**
     * Completes empty when the collection has no embedded row.
     */
    @Query("SELECT * FROM collection_embedded WHERE collectionId = :collectionId")
    fun getByCollection(collectionId: Long): Maybe<CollectionEmbedded>

    /**
     * REPLACE removes any row that conflicts on a key, then inserts the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(embedded: CollectionEmbedded)

    @Query("DELETE FROM collection_embedded")
    fun deleteAll()
}
