package tv.vhx.util.blur

import android.content.Context
import android.util.AttributeSet
import eightbitlab.com.blurview.BlurView

/**
 * The blur view of the app's modals: a BlurView that can be told to draw its source again once the views
 * behind it have settled.
 */
open class CustomBlurViewImp(context: Context, attrs: AttributeSet?) : BlurView(context, attrs) {

    fun refreshBlur() {
        invalidate()
    }
}
