/*
 * Keeps a checked flag on a LinearLayout and shows it through drawable state. setChecked or toggle
 * changes the flag and calls refreshDrawableState. Android then calls onCreateDrawableState, which
 * adds state_checked so that selector backgrounds or children can react.
 */
package tv.vhx.util.ui.checkable

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import android.widget.LinearLayout

/**
 * LinearLayout subclass that supports Checkable model and reflects the checked state in its drawable state
 */
class CheckableLinearLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), Checkable {

    private var mChecked = false

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Asks for one extra slot so that mergeDrawableStates has room to add state_checked.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)

        if (isChecked) {
            View.mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }

        return drawableState
    }

    override fun toggle() {
        isChecked = !mChecked
    }

    override fun isChecked(): Boolean = mChecked

    override fun setChecked(checked: Boolean) {
        // An unchanged value skips the refresh, so repeated calls with the same state do no
        // drawable work.
        if (mChecked != checked) {
            mChecked = checked
            refreshDrawableState()
        }
    }

    companion object {

        private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)

    }
}
