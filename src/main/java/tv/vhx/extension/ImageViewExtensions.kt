/*
 * Shows the drawable scaled uniformly, pinned to the top and centred horizontally. A layout-change
 * listener rebuilds the image matrix after each layout, and any exception is logged instead of
 * thrown.
 */
package tv.vhx.extension

import android.graphics.Matrix
import android.view.View
import android.widget.ImageView
import tv.vhx.api.analytics.AnalyticsClient

fun ImageView.scaleTopCenter() {
    scaleType = ImageView.ScaleType.MATRIX
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {

        override fun onLayoutChange(
                view: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
        ) {
            try {
                synchronized(this) {
                    val viewWidth = measuredWidth.toFloat()

                    val drawableWidth = drawable.intrinsicWidth
                    val widthRatio = viewWidth / drawableWidth

                    val viewHeight = measuredHeight.toFloat()
                    val drawableHeight = drawable.intrinsicHeight
                    val heightRatio = viewHeight / drawableHeight

                    // For a 1000x500 view and a 500x500 drawable, widthRatio is 2 and heightRatio
                    // is 1. Because heightRatio <= 1, the code picks 2, which makes the image 1000
                    // px tall, so the bottom 500 px are cropped.
                    val borderRatio = if (heightRatio <= 1 || widthRatio > heightRatio) widthRatio else heightRatio
                    // The matrix is only rebuilt when the x scale differs, which avoids repeated
                    // work.
                    if (imageMatrix.getScale() != borderRatio) {
                        val matrix = imageMatrix
                        matrix.reset()

                        matrix.postScale(borderRatio, borderRatio)

                        // This is negative when the scaled drawable is wider than the view, which
                        // centres the overflow.
                        val newWidth = viewWidth - (drawableWidth * borderRatio)
                        matrix.postTranslate(newWidth / 2, 0f)

                        imageMatrix = matrix
                    }
                }
            } catch (ex: Exception) {
                AnalyticsClient.logException(ex)
            }
        }
    })
}

fun Matrix.getScale(): Float{
    val values = FloatArray(9)
    this.getValues(values)
    // values[0] is the x scale entry, which ignores skew and rotation.
    return values[0]
}
