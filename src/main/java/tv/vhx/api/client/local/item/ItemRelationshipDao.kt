/*
 * Room DAO for the items table. Each row links a parent, identified by collection_id and itemType,
 * to a child, identified by video_id and video_type, and carries an itemIndex. Every query and
 * delete filters on the parent pair. contains and delete also match the child pair.
 */
package tv.vhx.api.client.local.item

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import io.reactivex.Single

import tv.vhx.api.models.item.ChildType
import tv.vhx.api.models.item.ItemRelationship
import tv.vhx.api.models.item.ParentType

@Dao
interface ItemRelationshipDao {

    /**
     * A row that clashes on the table's key replaces the stored row instead of failing the whole
     * vararg insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg relationship: ItemRelationship)

    @Query("SELECT * FROM items WHERE collection_id=:parentId AND video_id=:childId AND itemType=:parentType AND video_type=:childType LIMIT 1")
    fun contains(parentId: Long, @ParentType parentType: Int, childId: Long, @ChildType childType: Int): Single<Int>

    /* Collection items */
    @Query("SELECT count(*) FROM items WHERE collection_id=:parentId AND itemType=:parentType")
    fun count(parentId: Long, parentType: Int): Int

    /* Collection items */
    @Query("SELECT video_id, collection_id, itemType, itemIndex FROM items WHERE collection_id=:parentId AND itemType=:parentType")
    fun collectionItems(parentId: Long, @ParentType parentType: Int): List<IndexedCollection>

    /**
     * Lists the children of the parent, mapped to IndexedVideo. The inner join drops items whose
     * video_id has no row in videos.
     */
    @Query("SELECT video_id, collection_id, itemType, itemIndex FROM items INNER JOIN videos ON items.video_id=videos.id WHERE collection_id=:parentId AND itemType=:parentType")
    fun videoItems(parentId: Long, @ParentType parentType: Int): List<IndexedVideo>

    /**
     * Removes only the link row in items, and the video row stays. The type arguments must match
     * as well, so the same ids with a different parent or child type are left alone.
     */
    @Query("DELETE FROM items WHERE collection_id=:parentId AND itemType=:parentType AND video_id=:childId AND video_type=:childType")
    fun delete(parentId: Long, @ParentType parentType: Int, childId: Long, @ChildType childType: Int)

    /**
     * Clears every child link of one parent of the given type. Links with other parents are
     * untouched.
     */
    @Query("DELETE FROM items WHERE collection_id=:parentId AND itemType=:parentType")
    fun deleteAll(parentId: Long, parentType: Int)
}
