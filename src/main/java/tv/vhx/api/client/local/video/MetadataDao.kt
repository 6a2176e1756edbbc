/*
 * Declares inserts, deletes and reads for six lists of per-video metadata, each list in its own
 * table, plus the link from a video to its canonical collection. Each delete and read takes the
 * video's id and matches it against parentId. Reads return plain lists, which are empty when the
 * video has no rows in that table.
 */
package tv.vhx.api.client.local.video

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import tv.vhx.api.models.video.Metadata

/**
 * Metadata rows belong to a video through parentId (videoId for the canonical collection).
 */
@Dao
interface MetadataDao {

    @Insert
    fun save(vararg values: Metadata.CastMember)

    @Insert
    fun save(vararg values: Metadata.CrewMember)

    @Insert
    fun save(vararg values: Metadata.Genre)

    @Insert
    fun save(vararg values: Metadata.Tag)

    @Insert
    fun save(vararg values: Metadata.ReleaseDate)

    @Insert
    fun save(vararg values: Metadata.Rating)

    /**
     * Unlike the six lists, this relation uses REPLACE, so saving it again overwrites a
     * conflicting row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg values: Metadata.CanonicalCollectionRelation)

    // A video's metadata lists are replaced on each save: its old rows go first.
    @Query("DELETE FROM cast_members WHERE parentId = :videoId")
    fun deleteCastMembers(videoId: Long)

    @Query("DELETE FROM crew_members WHERE parentId = :videoId")
    fun deleteCrewMembers(videoId: Long)

    @Query("DELETE FROM genres WHERE parentId = :videoId")
    fun deleteGenres(videoId: Long)

    @Query("DELETE FROM tags WHERE parentId = :videoId")
    fun deleteTags(videoId: Long)

    @Query("DELETE FROM release_dates WHERE parentId = :videoId")
    fun deleteReleaseDates(videoId: Long)

    @Query("DELETE FROM video_ratings WHERE parentId = :videoId")
    fun deleteRatings(videoId: Long)

    /**
     * The reads return List directly rather than an Rx type, so each call blocks the calling
     * thread until the query is done.
     */
    @Query("SELECT * FROM cast_members WHERE parentId = :videoId")
    fun getCastMembers(videoId: Long): List<Metadata.CastMember>

    @Query("SELECT * FROM crew_members WHERE parentId = :videoId")
    fun getCrewMembers(videoId: Long): List<Metadata.CrewMember>

    @Query("SELECT * FROM genres WHERE parentId = :videoId")
    fun getGenres(videoId: Long): List<Metadata.Genre>

    @Query("SELECT * FROM tags WHERE parentId = :videoId")
    fun getTags(videoId: Long): List<Metadata.Tag>

    @Query("SELECT * FROM release_dates WHERE parentId = :videoId")
    fun getReleaseDates(videoId: Long): List<Metadata.ReleaseDate>

    @Query("SELECT * FROM video_ratings WHERE parentId = :videoId")
    fun getRatings(videoId: Long): List<Metadata.Rating>

    /**
     * Null when the video has no canonical collection; its parent is read from collections.
     */
    @Transaction
    @Query("SELECT * FROM canonical_collections WHERE videoId = :videoId")
    fun getCanonicalCollection(videoId: Long): Metadata.CanonicalCollection?
}
