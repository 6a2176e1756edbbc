/*
 * Models the metadata records attached to a video, as a sealed hierarchy whose JSON field names
 * are mapped through Gson's SerializedName. General holds naming fields and derives from them a
 * display parent name and a content-type label. The other records (cast, crew, genre, tag, release
 * date, rating) each carry an id and a parentId alongside their values. Release dates and ratings
 * also share a location through Localized. CanonicalCollection extends an open relation class to
 * attach a parent Collection.
 */
package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName
import java.util.Date
import tv.vhx.api.models.collection.Collection

sealed class Metadata {

    data class General(

            @SerializedName("season_name")
            val seasonName: String? = null,

            @SerializedName("series_name")
            val seriesName: String? = null,

            @SerializedName("season_number")
            val seasonNumber: String? = null,

            @SerializedName("episode_number")
            val episodeNumber: String? = null,

            @SerializedName("playlist_name")
            var playlistName: String? = null,

            @SerializedName("movie_name")
            var movieName: String? = null

    ): Metadata() {

        /**
         * Returns the first non-null of playlist, series and movie name, else "". For example,
         * playlistName null and seriesName "Show" gives "Show". An empty playlistName is still
         * non-null and wins.
         */
        fun getParentName(): String {
            return playlistName
                    ?: seriesName
                    ?: movieName
                    ?: ""
        }

        /**
         * A series name takes precedence, so a record with both series and movie names is an
         * episode. CONTENT_TYPE_TRAILER is never produced here.
         */
        fun getContentType(): String {
            return when {
                seriesName != null -> CONTENT_TYPE_EPISODE
                movieName != null -> CONTENT_TYPE_MOVIE
                else -> CONTENT_TYPE_VIDEO
            }
        }

        companion object {
            const val CONTENT_TYPE_EPISODE = "episode"
            const val CONTENT_TYPE_MOVIE = "movie"
            const val CONTENT_TYPE_TRAILER = "trailer"
            const val CONTENT_TYPE_VIDEO = "video"


        }
    }

    data class CastMember(

            var id: Long = 0,

            var parentId: Long = 0,

            @SerializedName("actor")
            var actor: String? = null,

            @SerializedName("character")
            var character: String? = null

    ): Metadata()

    data class CrewMember(

            var id: Long = 0,

            var parentId: Long = 0,

            @SerializedName("name")
            var name: String? = null,

            @SerializedName("role")
            var role: String? = null

    ): Metadata()

    data class Genre(

            var id: Long = 0,

            var parentId: Long = 0,

            var name: String? = null,

            var keyword: String? = null
    ): Metadata()

    data class Tag(

            var id: Long = 0,

            var parentId: Long = 0,

            var name: String? = null
    ): Metadata()

    /**
     * location implements Localized, so callers can filter release dates by region without knowing
     * the concrete type.
     */
    data class ReleaseDate(

            var id: Long = 0,

            var parentId: Long = 0,

            @SerializedName("date")
            var date: Date? = null,

            @SerializedName("location")
            override var location: String? = null

    ): Metadata(), Localized

    data class Rating(

            var id: Long = 0,

            var parentId: Long = 0,

            @SerializedName("rating")
            var rating: String? = null,

            @SerializedName("location")
            override var location: String? = null

    ): Metadata(), Localized

    /**
     * Open so CanonicalCollection can extend it. parentCollectionId is nullable but defaults to 0,
     * so it is null only when explicitly set.
     */
    open class CanonicalCollectionRelation(

            var id: Long = 0,

            var videoId: Long = 0,

            var parentCollectionId: Long? = 0,

            @SerializedName("name")
            var name: String? = null,

            @SerializedName("href")
            var href: String? = null
    ): Metadata()

    /**
     * As a data class, its equals, hashCode and toString use only parent. Inherited fields such as
     * id or name do not affect equality.
     */
    data class CanonicalCollection(
            var parent: Collection?
    ): CanonicalCollectionRelation() {

        /**
         * Runs the primary constructor, then assigns id. The other inherited fields keep their
         * defaults.
         */
        constructor(
                id: Long,
                parent: Collection?
        ): this(parent) {
            this.id = id
        }
    }

    interface Localized {
        var location: String?
    }
}
