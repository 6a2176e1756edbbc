/*
 * Shows a live-status badge whose checked state drives an indicator icon, an on/off caption and
 * the badge container, plus a label that gains a viewers icon while live. The checked state lives
 * only in the indicator view: isChecked reads it back, and setChecked pushes it to the indicator,
 * caption and container together. An XML attribute chooses the small or regular layout at
 * construction, and the checked flag survives state saving through SavedState.
 */
package tv.vhx.ui.live

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import tv.vhx.R
import tv.vhx.util.ui.checkable.CheckableImageView
import tv.vhx.util.ui.checkable.CheckableLinearLayout

class LiveBadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr), Checkable {

    private val liveBadge: CheckableLinearLayout
    private val liveBadgeIndicator: CheckableImageView
    private val liveBadgeTextView: TextView

    /**
     * Alias for the Checkable state; setting it also adds or clears the label's start icon.
     */
    var isLive: Boolean
        get() = isChecked
        set(bool) {
            isChecked = bool

            if (bool) {
                labelTextView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_live_viewers), null, null, null)
            } else if (!bool) {
                // Both the absolute and the relative drawable slots are cleared, so no icon is
                // left on either side.
                labelTextView.setCompoundDrawables(null, null, null, null)
                labelTextView.setCompoundDrawablesRelative(null, null, null, null)
            }
        }

    var label: String?
        get() {
            val label = labelTextView.text
            return label?.toString()
        }
        set(label) {
            labelTextView.text = label
        }

    val labelTextView: TextView

    init {
        // A view created without attrs always gets the regular layout.
        var isSmallBadge = false
        attrs?.let {
            val a = context.obtainStyledAttributes(it, R.styleable.LiveBadgeView, 0, 0)
            // The array is recycled right after this read.
            isSmallBadge = a.getBoolean(R.styleable.LiveBadgeView_smallBadge, false)
            a.recycle()
        }
        val layout = if (isSmallBadge) R.layout.view_small_live_badge else R.layout.view_live_badge
        // Both layouts must provide the four ids looked up below, since a missing id makes the
        // cast throw.
        inflate(context, layout, this)
        liveBadge = findViewById(R.id.live_badge) as CheckableLinearLayout
        liveBadgeIndicator = findViewById(R.id.live_badge_indicator) as CheckableImageView
        liveBadgeTextView = findViewById(R.id.live_badge_text) as TextView
        labelTextView = findViewById(R.id.live_badge_label) as TextView
    }

    override fun isChecked(): Boolean {
        return liveBadgeIndicator.isChecked
    }

    override fun toggle() {
        // Reads the indicator directly, so toggling flips whatever state setChecked last stored.
        isChecked = !liveBadgeIndicator.isChecked
    }

    override fun setChecked(checked: Boolean) {
        liveBadgeIndicator.isChecked = checked
        if (checked) {
            liveBadgeIndicator.visibility = View.VISIBLE
            liveBadgeTextView.setText(R.string.video_player_live_indicator_on_text)
        } else if (!checked) {
            liveBadgeIndicator.visibility = View.GONE
            liveBadgeTextView.setText(R.string.video_player_live_indicator_off_text)
        }
        // The container is updated to the same value so its checked drawable state matches the
        // indicator.
        liveBadge.isChecked = checked
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        // If the parent saved nothing, null is returned and the checked flag is not kept.
        val savedState = superState?.let { SavedState(superState) }
        savedState?.checked = isChecked
        return savedState
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Any state not built by this class restores as unchecked, and null is passed up to the
        // parent.
        val ss = state as? SavedState
        super.onRestoreInstanceState(ss?.superState)
        isChecked = ss?.checked ?: false
        requestLayout()
    }

    class SavedState : View.BaseSavedState {
        var checked: Boolean = false

        constructor(superState: Parcelable) : super(superState) {
        }

        private constructor(`in`: Parcel) : super(`in`) {
            // Reads the flag written by writeToParcel after the parent fields; a missing or
            // non-Boolean value falls back to false.
            checked = `in`.readValue(ClassLoader.getSystemClassLoader()) as? Boolean ?: false
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeValue(checked)
        }

        override fun toString(): String {
            return ("LiveBadgeView.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " checked=" + checked + "}")
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                // The framework calls this to rebuild the state from a parcel through the private
                // constructor.
                override fun createFromParcel(`in`: Parcel): SavedState {
                    return SavedState(`in`)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
