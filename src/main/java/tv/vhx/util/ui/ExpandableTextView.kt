/*
 * Shows description text in an EllipsizingTextView cut to a line limit, which a tap can expand to
 * full length. dispatchTouchEvent consumes a DOWN only while the text is ellipsized and collapsed,
 * and the matching UP calls toggleExpansion. That call lifts the limit, makes links clickable and
 * reports true through onViewStateChange. Setting descriptionHtml or ellipsizeAlways calls
 * resetDescriptionView, which restores the saved limit and reports false, while alwaysExpanded
 * skips the collapsed state entirely.
 */
package tv.vhx.util.ui

import android.annotation.SuppressLint
import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import tv.vhx.R
import tv.vhx.util.Device

class ExpandableTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {

    @SuppressLint("SetTextI18n")
    var descriptionHtml: String = ""
        set(value) {
            // Every assignment, even of identical text, collapses the view again and notifies the
            // listener.
            field = value
            resetDescriptionView()
        }
    var onViewStateChange: ((isReadMoreView: Boolean) -> Unit)? = null

    var startedClick = false
    private var expanded = false
    var alwaysExpanded = false
        set(value) {
            field =  value
            // Setting false changes nothing until the next reset; setting true removes the line
            // limit, enables links and stops this layout taking clicks.
            if (alwaysExpanded) {
                getEllipsizingTextView().apply {
                    setMaxLines(Integer.MAX_VALUE)
                    movementMethod = LinkMovementMethod.getInstance()
                }
                this.isClickable = false
                this.isFocusable = false
                onViewStateChange?.invoke(true)
            }
        }
    var ellipsizeAlways: Boolean
        get() {
            return getEllipsizingTextView().isEllipsizeAlways
        }

        set(value) {
            getEllipsizingTextView().apply {
                isEllipsizeAlways = value
                resetDescriptionView()
            }
        }
    /**
     * Zero means the limit has not been captured yet; the first reset copies the layout's maxLines
     * here unless setMaxLines already set it.
     */
    private var originalMaxLines: Int = 0

    init {
        // Inflate the view
        View.inflate(context, R.layout.expandable_text_view, this)

        this.isClickable = true
        this.isFocusable = true
    }

    private fun getEllipsizingTextView(): EllipsizingTextView {
        return findViewById(R.id.expandable_text)
    }

    private fun isExpandable(): Boolean {
        return getEllipsizingTextView().isEllipsized
    }

    fun setMaxLines(maxLines: Int) {
        originalMaxLines = maxLines
        getEllipsizingTextView().maxLines = maxLines
    }

    fun resetDescriptionView() {
        if (Device.getType() === Device.Type.TABLET) {
            // make the font size bigger for tablet
            getEllipsizingTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.tablet_description_font_size))
        }

        if (originalMaxLines == 0) {
            originalMaxLines = getEllipsizingTextView().maxLines
        }

        getEllipsizingTextView().apply {
            maxLines = originalMaxLines
            text = descriptionHtml
            // Links are made clickable while collapsed only when nothing was truncated; truncated
            // text gets them on expansion.
            if (!isEllipsized) {
                movementMethod = LinkMovementMethod.getInstance()
            }
        }
        expanded = false
        onViewStateChange?.invoke(false)
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        val action = event?.action
        if (action == MotionEvent.ACTION_DOWN) {

            // Returning true claims the gesture so this view receives the UP; once expanded or
            // untruncated, touches go to children such as links.
            if (!alwaysExpanded && isExpandable() && !expanded) {
                startedClick = true
                return true
            }

        } else if (action == MotionEvent.ACTION_UP) {
            if (startedClick) {
                startedClick = false
                toggleExpansion()
                return true
            }

        } else if (action == MotionEvent.ACTION_OUTSIDE) {

            startedClick = false
        }
        return super.dispatchTouchEvent(event)
    }

    fun toggleExpansion() {
        if (!alwaysExpanded) {
            if (!expanded) {
                expanded = true

                getEllipsizingTextView().apply {
                    // Expansion is one way here; only resetDescriptionView brings back
                    // originalMaxLines.
                    setMaxLines(if (expanded) Integer.MAX_VALUE else originalMaxLines)
                    movementMethod = LinkMovementMethod.getInstance()
                }
                onViewStateChange?.invoke(true)
            }
        }
    }
}
