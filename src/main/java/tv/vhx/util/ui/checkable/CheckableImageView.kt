/*
 * Holds one boolean and exposes it as the checked drawable state, so selector drawables can react
 * to it. Only a real change triggers refreshDrawableState, which calls back into
 * onCreateDrawableState to rebuild the array.
 */
package tv.vhx.util.ui.checkable

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageView

/**
 * ImageView subclass that supports Checkable model and reflects the checked state in its drawable state
 */
class CheckableImageView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr), Checkable {

    private var mChecked = false

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Reserves one extra slot so that merging state_checked fits in the array.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            View.mergeDrawableStates(drawableState, intArrayOf(android.R.attr.state_checked))
        }
        return drawableState
    }

    override fun toggle() {
        // Goes through setChecked so that the drawable state is refreshed.
        isChecked = !mChecked
    }

    override fun isChecked(): Boolean = mChecked

    override fun setChecked(checked: Boolean) {
        if (mChecked != checked) {
            mChecked = checked
            refreshDrawableState()
        }
    }
}
