package tv.vhx.api.models.item

import java.util.Date
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.Thumbnail

/**
 * What every listed thing (collection, video, extra file, purchase, comment) shows.
 */
interface Item {
    val id: Long
    val name: String?
    val description: String?
    val thumbnail: Thumbnail?
    val createdAt: Date
    val updatedAt: Date
    val additionalImages: AdditionalImages?
}
