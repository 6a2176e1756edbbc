/*
 * Holds the "_links" object of a video's Widevine DRM data.
 */
package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName

data class Widevine(
    @SerializedName("_links")
    var links: WidevineLinks? = null
)
