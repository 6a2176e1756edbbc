package tv.vhx.util.imaging

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * The app's Glide module: its generated API is [GlideApp], [GlideRequests], [GlideRequest] and [GlideOptions].
 */
@GlideModule
class VHXAppGlideModule : AppGlideModule() {
    override fun isManifestParsingEnabled(): Boolean = false
}
