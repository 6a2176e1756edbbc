/*
 * Room DAO for the collections table. REPLACE inserts overwrite any row with the same key, get
 * emits one collection by id, and the deletes clear one row or all of them.
 */
package tv.vhx.api.client.local.collection

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import io.reactivex.Single

import tv.vhx.api.models.collection.Collection

@Dao
interface CollectionDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg collections: Collection)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(collection: Collection)

    /**
     * Room's RxJava Single errors with EmptyResultSetException when no row has this id.
     */
    @Query("SELECT * FROM collections WHERE id=:collectionId LIMIT 1")
    fun get(collectionId: Long): Single<Collection>

    @Query("DELETE FROM collections")
    fun deleteAll()

    @Query("DELETE FROM collections WHERE id=:collectionId")
    fun delete(collectionId: Long)
}
