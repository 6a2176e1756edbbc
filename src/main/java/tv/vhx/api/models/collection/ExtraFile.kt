package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName
import java.util.Date
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.VideoFileLinks

/**
 * A downloadable extra of a collection (type "file"), such as a PDF; links.source is the file.
 */
data class ExtraFile(
    @SerializedName("id")
    override var id: Long = 0,
    @SerializedName("name")
    override var name: String? = null,
    @SerializedName("description")
    override var description: String? = null,
    @SerializedName("format")
    var format: String? = null,
    @SerializedName("thumbnail")
    override var thumbnail: Thumbnail? = null,
    @SerializedName("created_at")
    override var createdAt: Date = Date(),
    @SerializedName("updated_at")
    override var updatedAt: Date = Date(),
    @SerializedName("additional_images")
    override var additionalImages: AdditionalImages? = null,
    @SerializedName("_links")
    var links: VideoFileLinks? = null
) : Item
