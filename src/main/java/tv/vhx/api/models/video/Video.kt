/*
 * Describes a video as decoded from JSON by Gson, with each property bound to its key by
 * SerializedName, and exposes it through the Item and MetadataHolder interfaces. The two nested
 * enums turn quality settings into numeric limits, display labels and string resource ids. Their
 * companion lookups match against those same labels and numbers. A lazily built map indexes the
 * embedded video files so that getAdaptiveFile can fetch one by adaptive type.
 */
package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName
import com.vimeo.player.vhx.model.VHXVideoInfo
import java.util.Date
import tv.vhx.R
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.video.playstate.PlayState

/**
 * A VHX Video object
 */
data class Video(
    @SerializedName("id")
    override var id: Long = 0,
    @SerializedName("name")
    override var name: String? = null,
    @SerializedName("description")
    override var description: String? = null,
    @SerializedName("created_at")
    override var createdAt: Date = Date(),
    @SerializedName("updated_at")
    override var updatedAt: Date = Date(),
    @SerializedName("thumbnail")
    override var thumbnail: Thumbnail = Thumbnail(),
    @SerializedName("title")
    var title: String? = null,
    @SerializedName("status")
    var status: String? = null,
    @SerializedName("uri")
    var uri: String? = null,
    @SerializedName("is_drm_enabled")
    var isDrmEnabled: Boolean = false,
    @SerializedName("is_free")
    var isFree: Boolean = false,
    @SerializedName("short_description")
    var shortDescription: String? = null,
    @SerializedName("is_commenting_enabled")
    var isCommentingEnabled: Boolean = false,
    @SerializedName("live_video")
    var isLiveStream: Boolean = false,
    @SerializedName("live_status")
    @LiveState var liveStatus: String? = null,
    @SerializedName("scheduled_at")
    var scheduledAt: Date? = Date(),
    @SerializedName("_links")
    var links: VideoLinks = VideoLinks(),
    @SerializedName("_embedded")
    var videoEmbedded: VideoEmbedded = VideoEmbedded(),
    @SerializedName("duration")
    var duration: Duration = Duration(),
    @SerializedName("tracks")
    var tracks: VideoTracks = VideoTracks(),
    @SerializedName("drm")
    var drmInfo: DrmInfo? = null,
    @SerializedName("metadata")
    override var metadata: Metadata.General? = Metadata.General(),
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
    @SerializedName("canonical_collection")
    var canonicalCollection: Metadata.CanonicalCollection? = null,
    @SerializedName("collection")
    var upNextCollection: UpNextCollection? = null,
    @SerializedName("additional_images")
    override var additionalImages: AdditionalImages? = null
) : Item, MetadataHolder {

    // Caps on playback resolution and bitrate; HIGH uses Int.MAX_VALUE for both, so it sets no
    // cap.
    enum class StreamQuality(val maxVideoHeight: Int, val maxBitrate: Int) {
        HIGH(Int.MAX_VALUE, Int.MAX_VALUE),
        MEDIUM(540, 2000000),
        LOW(360, 1000000);

        override fun toString(): String {
            // The label is chosen by maxVideoHeight, and each height is distinct, so each constant
            // gets its own label, with HIGH falling to "High"; from(name) matches against these
            // strings, so renaming a label changes which names resolve.
            return when (maxVideoHeight) {
                MEDIUM.maxVideoHeight -> "Medium"
                LOW.maxVideoHeight -> "Low"
                else -> "High"
            }
        }

        /**
         * HIGH is shown with the "auto" resource, not a "high" one, while toString still returns
         * "High".
         */
        val entryName: Int get() {
            return when (this) {
                HIGH -> R.string.settings_stream_quality_option_auto_text
                MEDIUM -> R.string.settings_stream_quality_option_medium_text
                LOW -> R.string.settings_stream_quality_option_low_text
            }
        }

        companion object {
            /**
             * The comparison is exact and case-sensitive: "Medium" gives MEDIUM, while "medium" or
             * an unknown name gives null.
             */
            fun from(name: String): StreamQuality? {
                values().forEach { quality ->
                    if (name == quality.toString()) {
                        return quality
                    }
                }
                return null
            }
            /**
             * Only exact heights match: 540 gives MEDIUM, 360 gives LOW, Int.MAX_VALUE gives HIGH,
             * and 480 gives null.
             */
            fun from(quality: Int): StreamQuality? {
                values().forEach { item ->
                    if (quality == item.maxVideoHeight) {
                        return item
                    }
                }
                return null
            }
        }
    }

    // Lower bitrate bounds for downloads, from 1000000 for LOW up to 3500000 for HIGH.
    enum class DownloadQuality(val minBitrate: Int) {
        HIGH(3500000),
        MEDIUM(2000000),
        LOW(1000000);

        override fun toString(): String {
            // As with StreamQuality, the label is keyed on the distinct bitrate values, with HIGH
            // taking the else branch.
            return when (minBitrate) {
                MEDIUM.minBitrate -> "Medium"
                LOW.minBitrate -> "Low"
                else -> "High"
            }
        }

        val entryName: Int get() {
            return when (this) {
                HIGH -> R.string.settings_download_quality_option_high_text
                MEDIUM -> R.string.settings_download_quality_option_medium_text
                LOW -> R.string.settings_download_quality_option_low_text
            }
        }

        companion object {
            /**
             * Inverse of toString; an exact, case-sensitive match is required, and anything else
             * returns null.
             */
            fun from(name: String): DownloadQuality? {
                values().forEach { quality ->
                    if (name == quality.toString()) {
                        return quality
                    }
                }
                return null
            }
        }
    }

    /**
     * Returns true if the video has a canonical collection parent or other interactive metadata
     */
    override val hasInteractiveMetadata: Boolean
        get() = canonicalCollection?.parent != null || super<MetadataHolder>.hasInteractiveMetadata

    /**
     * Returns the PlayState of the embedded data
     */
    val playState: PlayState?
        get() = videoEmbedded.playState

    /**
     * Returns the id and name
     */
    override fun toString(): String {
        // For example, id 42 with a null name prints as "42 null".
        return "$id $name"
    }

    /**
     * Returns the VideoFile for the specified AdaptiveType
     */
    fun getAdaptiveFile(adaptiveType: VHXVideoInfo.AdaptiveType): VideoFile? {
        // This is a lookup by the enum name; it gives null when no embedded file resolved to that
        // type.
        return filesMap[adaptiveType.name]
    }

    // Marking the delegate transient keeps Gson from serializing the lazy holder. Because the map
    // is built once, on the first access, later changes to videoEmbedded are not reflected in it.
    @delegate:Transient
    private val filesMap: Map<String, VideoFile> by lazy {
        mutableMapOf<String, VideoFile>().apply {
            // Each file whose format resolves, together with its codec, to an AdaptiveType is
            // keyed by that type's name. Files with no format, or with no match, are keyed by
            // quality joined to codec. When two files produce the same key, the later file
            // replaces the earlier one.
            videoEmbedded.files.forEach { file ->
                val adaptiveType = file.format?.let { VHXVideoInfo.AdaptiveType.find(it, file.codec) }
                if (adaptiveType != null) {
                    put(adaptiveType.name, file)
                } else {
                    put(file.quality + file.codec, file)
                }
            }
        }
    }
}
