/*
 * Describes a collection as the API returns it, with each field bound to a JSON key through
 * SerializedName so Gson can fill it in. The fields it shares with other content are overrides of
 * Item and MetadataHolder, which lets callers treat it like any other item. Nested payloads under
 * "_embedded" and "_links" go to CollectionEmbedded and CollectionLinks. The only derived value is
 * trailerId, which reads from the embedded payload.
 */
package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName

import java.util.Date

import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.video.Metadata

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor. A
 * key missing from the response leaves its default in place: counts stay 0, type stays GENERIC,
 * and both dates hold the moment the object was built. An explicit JSON null can still overwrite
 * the non-null defaults.
 */
data class Collection(
    @SerializedName("id")
    override var id: Long = 0,

    @SerializedName("name")
    override var name: String = "",

    @SerializedName("description")
    override var description: String? = null,

    @SerializedName("thumbnail")
    override var thumbnail: Thumbnail? = Thumbnail(),

    @SerializedName("created_at")
    override var createdAt: Date = Date(),

    @SerializedName("updated_at")
    override var updatedAt: Date = Date(),

    @SerializedName("slug")
    var slug: String? = null,

    @SerializedName("has_free_videos")
    var hasFreeVideos: Boolean = false,

    @SerializedName("type")
    var type: CollectionType? = CollectionType.GENERIC,

    @SerializedName("items_count")
    var itemsCount: Int = 0,

    @SerializedName("files_count")
    var filesCount: Int = 0,

    @SerializedName("videos_count")
    var videosCount: Int = 0,

    @SerializedName("seasons_count")
    var seasonsCount: Int = 0,

    @SerializedName("is_featured")
    var isFeatured: Boolean = false,

    @SerializedName("banner")
    var banner: Thumbnail? = Thumbnail(),

    @SerializedName("_embedded")
    var embedded: CollectionEmbedded? = null,

    @SerializedName("_links")
    var links: CollectionLinks = CollectionLinks(),

    @SerializedName("metadata")
    override var metadata: Metadata.General? = null,

    @SerializedName("tags")
    override var tags: List<Metadata.Tag>? = null,

    @SerializedName("genres")
    override var genres: List<Metadata.Genre>? = null,

    @SerializedName("casts")
    override var cast: List<Metadata.CastMember>? = null,

    @SerializedName("crew")
    override var crew: List<Metadata.CrewMember>? = null,

    @SerializedName("release_dates")
    override var releaseDates: List<Metadata.ReleaseDate>? = null,

    @SerializedName("ratings")
    override var ratings: List<Metadata.Rating>? = null,

    @SerializedName("additional_images")
    override var additionalImages: AdditionalImages? = null,

): Item, MetadataHolder {
    // A stored collection keeps the id, an unsaved one (a search result) has the trailer itself.
    // Falls back to 0 when the response has no trailer, so callers compare against 0 rather than null.
    val trailerId: Long
        get() = embedded?.trailerId ?: embedded?.trailer?.id ?: 0
}
