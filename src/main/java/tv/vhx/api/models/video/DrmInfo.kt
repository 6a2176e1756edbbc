package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName

/**
 * The DRM data of a protected video; license is the Widevine license server URL.
 */
data class DrmInfo(
    @SerializedName("merchant")
    var merchant: String? = null,
    @SerializedName("widevine")
    var widevine: Widevine? = null,
    @SerializedName("asset_id")
    var assetId: String? = null
) {
    val license: String?
        get() = widevine?.links?.license?.href
}
