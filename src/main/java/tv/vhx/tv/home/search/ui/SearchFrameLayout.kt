/*
 * A FrameLayout that, when asked for focus, first tries to give it to its descendant with id
 * searchBar, and otherwise falls back to normal FrameLayout focus handling. The focusSearchBar
 * flag turns this on or off. The flag is saved in a SavedState parcel next to the superclass state
 * and read back on restore.
 */
package tv.vhx.tv.home.search.ui

import android.content.Context
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import tv.vhx.R

/**
 * A layout that hands the focus to the search bar first, when [focusSearchBar] is set.
 */
class SearchFrameLayout : FrameLayout {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * If set to `true`, the search bar is asked to take the focus first.
     * When set to `false`, the focus is requested the default way.
     */
    var focusSearchBar: Boolean = true

    override fun onSaveInstanceState(): Parcelable {
        val ss = SavedState(super.onSaveInstanceState())
        ss.focusSearchBar = focusSearchBar
        return ss
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // A state that is not a SavedState, null included, becomes null here. The superclass then
        // receives null and the flag falls back to false, not to its initial true.
        val ss: SavedState? = (state as? SavedState)
        super.onRestoreInstanceState(ss?.superState)

        focusSearchBar = ss?.focusSearchBar ?: false

        requestLayout()
    }

    /**
     * The search bar is asked for focus without the direction and rect. Only when it accepts does
     * this return early. If the flag is off, no searchBar view exists, or the view refuses focus,
     * the normal request runs with the original arguments.
     */
    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        if (focusSearchBar) {
            val searchBar: View? = findViewById(R.id.searchBar)
            if (searchBar?.requestFocus() == true) {
                return true
            }
        }
        return super.requestFocus(direction, previouslyFocusedRect)
    }

    /**
     * A Parcelable holder for the flag. The framework rebuilds it from a parcel through the static
     * CREATOR field, which is why it is marked JvmField.
     */
    class SavedState : View.BaseSavedState {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(inParcel: Parcel): SavedState {
                    return SavedState(inParcel)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }

        constructor(superState: Parcelable?) : super(superState)

        private constructor(inParcel: Parcel) : super(inParcel) {
            // This reads the value that writeToParcel wrote after the superclass data, so the two
            // must stay in the same order. A missing or non-Boolean value becomes false.
            this.focusSearchBar = inParcel.readValue(ClassLoader.getSystemClassLoader()) as? Boolean ?: false
        }

        var focusSearchBar: Boolean = false

        override fun writeToParcel(outParcel: Parcel, flags: Int) {
            super.writeToParcel(outParcel, flags)
            outParcel.writeValue(focusSearchBar)
        }
    }
}
