package tv.vhx.extension

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import java.util.concurrent.TimeUnit

/**
 * Click with a built-in disabler that disables the view for [delayMillis] + sends on [action]
 */
fun View.onClick(delayMillis: Long = TimeUnit.SECONDS.toMillis(1), action: ((View) -> Unit)) =
    setOnClickListener(View.OnClickListener {
        run {
            // Disabling before the action blocks a second tap during the delay, and the re-enable
            // is posted first, so it still runs if the action throws.
            this@onClick.isEnabled = false
            this@onClick.postDelayed({
                this@onClick.isEnabled = true
            }, delayMillis)
            // The action receives the view the listener was set on, not the nullable v.
            action(this@onClick)
        }
    })

/**
 * Long click with a built-in disabler
 */
fun View.onLongClick(action: ((View) -> Boolean)) =
    setOnLongClickListener(View.OnLongClickListener {
        run {
            this@onLongClick.isEnabled = false
            this@onLongClick.postDelayed({
                this@onLongClick.isEnabled = true
            }, TimeUnit.SECONDS.toMillis(1))
            // The action's result tells Android whether the long click was consumed.
            action(this@onLongClick)
        }
    })

/**
 * Extension for view to able to know whether a touch event was inside or not
 */
fun View.touchEventInsideViewBounds(motionEvent: MotionEvent?): Boolean {
    motionEvent?.let { event ->
        val location = IntArray(2)
        // Screen coordinates match rawX and rawY, which are screen-relative too, so parent offsets
        // don't matter.
        getLocationOnScreen(location)
        val viewLeftMost = location[0].toFloat()
        val viewTopMost = location[1].toFloat()
        val viewRightMost = viewLeftMost + width
        val viewBottomMost = viewTopMost + height

        val rawX = event.rawX
        val rawY = event.rawY

        // Edges are inclusive: a view at x=100 with width 50 accepts rawX 100 through 150.
        return rawX >= viewLeftMost && rawX <= viewRightMost &&
                rawY >= viewTopMost && rawY <= viewBottomMost
    }
    // A null event counts as outside.
    return false
}

/**
 * Convert children views to list of views.
 */
fun ViewGroup.children(): List<View> = (0 until this.childCount).map {
    getChildAt(it)
}

/**
 * Inflate view from layout
 */
fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

/**
 * Removes the view from its parent (if it has a parent at all)
 */
fun View.removeFromParent() = (parent as? ViewGroup)?.removeView(this)

/**
 * A null side keeps its current padding, so setPadding(top = 8) changes only the top.
 */
fun View.setPadding(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    this.setPadding(
        left ?: this.paddingLeft,
        top ?: this.paddingTop,
        right ?: this.paddingRight,
        bottom ?: this.paddingBottom
    )
}

/**
 * This does nothing and returns null when layoutParams aren't MarginLayoutParams.
 */
fun View.setMargins(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) =
    (this.layoutParams as? ViewGroup.MarginLayoutParams)?.run {
        val currentMargins = this@setMargins.margins
        this.setMargins(
            left ?: currentMargins.left,
            top ?: currentMargins.top,
            right ?: currentMargins.right,
            bottom ?: currentMargins.bottom
        )
        // The params are changed in place, so a new layout pass is requested to apply them.
        this@setMargins.requestLayout()
    }

val View.margins: Rect
    get() {
        // Views without margin params report all-zero margins.
        return (this.layoutParams as? ViewGroup.MarginLayoutParams)?.run {
            Rect(this.leftMargin, this.topMargin, this.rightMargin, this.bottomMargin)
        }?: Rect(0,0,0,0)
    }

/* Lazily binds a view by its resource id */
fun<T: View> View.lazyBind(resourceId: Int) = LazyBinder<T>({ it -> findViewById(it) }, resourceId)

/**
 * Start action of a fade-in: the view becomes visible (its alpha is animated by the caller).
 */
fun fadeInStartAction(view: View) = Runnable { view.visibility = View.VISIBLE }

/**
 * Makes the view visible and fades it in from its current alpha to fully opaque.
 */
fun View.fadeIn() {
    animate().alpha(1f).setDuration(300).withStartAction(fadeInStartAction(this)).start()
}
