/*
 * Blurs the content of a source ViewGroup behind this view with RenderScriptBlur, using a radius
 * and overlay color read from the BlurView styleable attributes or from resource defaults. Each
 * change of blurSource to a different group reruns setupBlur. With autoSetupWithParent, which
 * defaults to true, attaching to a window makes the parent the source, so callers need not set it.
 */
package tv.vhx.util.ui

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import eightbitlab.com.blurview.RenderScriptBlur
import tv.vhx.R
import tv.vhx.util.blur.CustomBlurViewImp

class BlurView constructor(context: Context, attrs: AttributeSet?) : CustomBlurViewImp(context, attrs) {

    /** Built-in custom setter that refreshes the blur whenever the blurSource is updated */
    var blurSource: ViewGroup? = null
        set(value) {
            if (field != value) {
                field = value
                setupBlur()
            }
        }
    private val blurRadius: Float
    private val overlayColor: Int
    private val autoSetupWithParent: Boolean

    init {
        val defaultBlurRadius = resources.getDimension(R.dimen.default_blur_radius)
        val defaultOverlayColor = ContextCompat.getColor(context, R.color.black_60)
        if (attrs != null) {
            // The typed array is recycled once all three values are read; each value falls back to
            // its default when the attribute is absent.
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BlurView, 0, 0)
            this.blurRadius = typedArray.getDimension(R.styleable.BlurView_radius, defaultBlurRadius)
            this.overlayColor = typedArray.getColor(R.styleable.BlurView_overlayColor, defaultOverlayColor)
            this.autoSetupWithParent = typedArray.getBoolean(R.styleable.BlurView_autoSetupWithParent, true)
            typedArray.recycle()
        } else {
            // No attrs passed: continue with defaults
            this.blurRadius = defaultBlurRadius
            this.overlayColor = defaultOverlayColor
            this.autoSetupWithParent = true
        }
    }

    private fun setupBlur() {
        // A null source skips setup and leaves any earlier blur configuration untouched.
        blurSource?.let {
            this.setupWith(it)
                .blurAlgorithm(RenderScriptBlur(this.context))
                .blurRadius(blurRadius)
                .setOverlayColor(overlayColor)
                .setHasFixedTransformationMatrix(true)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (this.autoSetupWithParent) {
            // A parent that isn't a ViewGroup yields null, and the setter only reruns setup when
            // the value actually differs.
            this.blurSource = this.parent as? ViewGroup
        }
    }
}
