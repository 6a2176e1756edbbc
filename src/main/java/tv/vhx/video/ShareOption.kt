package tv.vhx.video

import android.graphics.drawable.Drawable

/**
 * An app the share sheet offers.
 */
class ShareOption {
    var title: String = ""
    var icon: Drawable? = null
    var packageName: String = ""
    var activityName: String = ""
}
