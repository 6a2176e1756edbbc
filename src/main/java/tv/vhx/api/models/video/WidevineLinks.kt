/*
 * Holds the license link whose href DrmInfo.license returns.
 */
package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Link

data class WidevineLinks(
    @SerializedName("license")
    var license: Link? = null
)
