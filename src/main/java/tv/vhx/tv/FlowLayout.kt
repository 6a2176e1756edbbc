/*
 * Measures and places its visible children in lines that wrap at the available width, running the
 * same wrap rule twice: onMeasure uses it to find its own size, and onLayout uses it to position
 * each child. A child's footprint is its measured size plus its margins, and each line is as tall
 * as its tallest footprint. Children marked GONE take no space. Layout params are always
 * MarginLayoutParams, so margins set in XML are kept.
 */
package tv.vhx.tv

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import kotlin.math.max

/**
 * Lays its children out left to right, starting a new line where the next one would not fit.
 */
class FlowLayout(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // When the width is UNSPECIFIED there is no limit, and every child stays on one line.
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec).takeIf { MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED }
            ?: Int.MAX_VALUE
        var x = paddingLeft
        var y = paddingTop
        var lineHeight = 0
        var width = 0
        forEachShown { child ->
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            val (w, h) = sizeOf(child)
            // A child that starts a line never wraps, even if it is wider than the space, so no
            // line is left empty. Example: width 300, no padding, three children 120 wide and 50
            // tall. The third would end at 360, so it starts a new line at x 0, y 50.
            if (x > paddingLeft && x + w > maxWidth - paddingRight) {
                x = paddingLeft
                y += lineHeight
                lineHeight = 0
            }
            x += w
            // This tracks the right edge of the widest line; right padding is added when the size
            // is resolved below.
            width = max(width, x)
            lineHeight = max(lineHeight, h)
        }
        setMeasuredDimension(
            resolveSize(width + paddingRight, widthMeasureSpec),
            resolveSize(y + lineHeight + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x = paddingLeft
        var y = paddingTop
        var lineHeight = 0
        forEachShown { child ->
            val (w, h) = sizeOf(child)
            // The same rule as onMeasure, checked against the width actually given (r - l), so
            // both passes break lines at the same children.
            if (x > paddingLeft && x + w > r - l - paddingRight) {
                x = paddingLeft
                y += lineHeight
                lineHeight = 0
            }
            val margins = child.layoutParams as? MarginLayoutParams
            // The child's box starts after its left and top margins. Its right and bottom margins
            // only count in the footprint that advances x and the line height.
            val left = x + (margins?.leftMargin ?: 0)
            val top = y + (margins?.topMargin ?: 0)
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            x += w
            lineHeight = max(lineHeight, h)
        }
    }

    override fun generateLayoutParams(attrs: AttributeSet?) = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams() = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams?) = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?) = p is MarginLayoutParams

    private fun sizeOf(child: View): Pair<Int, Int> {
        val margins = child.layoutParams as? MarginLayoutParams
        return (child.measuredWidth + (margins?.leftMargin ?: 0) + (margins?.rightMargin ?: 0)) to
            (child.measuredHeight + (margins?.topMargin ?: 0) + (margins?.bottomMargin ?: 0))
    }

    private inline fun forEachShown(action: (View) -> Unit) {
        for (i in 0 until childCount) getChildAt(i).takeIf { it.visibility != GONE }?.let(action)
    }
}
