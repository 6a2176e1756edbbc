/*
 * Models a bought or rented package parsed with Gson and implements Item so it can be listed with
 * other items. Expiry is judged against the device clock on each read, so isExpired and the
 * appended text can change for the same object over time. All display texts come from string
 * resources through VHXApplication.
 */
package tv.vhx.api.models.purchase

import com.google.gson.annotations.SerializedName
import java.text.DateFormat
import java.util.Date
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.item.Item

/**
 * A package the customer bought or rented (the "packages" of /me). Its videos are listed at
 * videosUrl; a rental stops playing at expiresAt.
 */
data class Purchase(
    @SerializedName("id")
    override var id: Long = 0,
    @SerializedName("name")
    override var name: String? = null,
    @SerializedName("description")
    override var description: String? = null,
    @SerializedName("thumbnail")
    override var thumbnail: Thumbnail? = null,
    @SerializedName("created_at")
    override var createdAt: Date = Date(),
    @SerializedName("updated_at")
    override var updatedAt: Date = Date(),
    @SerializedName("site_id")
    var siteId: String? = null,
    @SerializedName("videos_url")
    var videosUrl: String? = null,
    @SerializedName("videos_count")
    var videosCount: Int = 0,
    @SerializedName("purchase_type")
    var purchaseType: String? = null,
    @SerializedName("expires_at")
    var expiresAt: Date? = null
) : Item {

    /**
     * A purchase has no extra artwork; this getter returns null whatever the JSON held.
     */
    override val additionalImages: AdditionalImages?
        get() = null

    /**
     * A purchase without expiresAt, such as one that was bought outright, is never expired.
     */
    val isExpired: Boolean
        get() = expiresAt?.before(Date()) == true

    /**
     * Adds the expiry of a rental to the text: "3 videos · Expires Jan 5, 2021", or "· Expired".
     */
    fun appendExpirationDateTo(text: String): CharSequence {
        // Without an expiry date the text is returned unchanged.
        val expiresAt = expiresAt ?: return text
        val expiration = if (isExpired) {
            VHXApplication.getString(R.string.purchase_expired_text)
        } else {
            // The date is formatted in the device's default locale and date style, then placed
            // into the resource format.
            VHXApplication.getString(R.string.purchase_expires_format).format(DateFormat.getDateInstance().format(expiresAt))
        }
        return "$text · $expiration"
    }
}

/**
 * Only a count of exactly 1 picks the singular text; 0 and any larger count pick the plural.
 */
fun Purchase.getFormattedVideosText(): String {
    return if (videosCount != 1) {
        VHXApplication.getString(R.string.general_item_detail_video_plural_text)
    } else {
        VHXApplication.getString(R.string.general_item_detail_video_text)
    }
}
