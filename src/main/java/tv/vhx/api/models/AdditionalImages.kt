package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

/**
 * Extra artwork of an item, one Thumbnail per aspect ratio.
 */
data class AdditionalImages(
    @SerializedName("aspect_ratio_1_1")
    var aspectRatio1by1: Thumbnail? = null,
    @SerializedName("aspect_ratio_2_3")
    var aspectRatio2by3: Thumbnail? = null,
    @SerializedName("aspect_ratio_16_6")
    var aspectRatio16by6: Thumbnail? = null,
    @SerializedName("aspect_ratio_16_14")
    var aspectRatio16by14: Thumbnail? = null
)
