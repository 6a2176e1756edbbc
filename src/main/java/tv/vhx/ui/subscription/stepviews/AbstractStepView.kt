package tv.vhx.ui.subscription.stepviews

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import tv.vhx.R

/**
 * Base of the gate's step views: a title, the step's own content ([contentLayoutId], a merge layout put
 * into step_body), an error text and a progress overlay that holds off taps while the step works.
 */
abstract class AbstractStepView(context: Context, @LayoutRes contentLayoutId: Int = 0) : FrameLayout(context) {

    init {
        View.inflate(context, R.layout.step_view, this)
        if (contentLayoutId != 0) View.inflate(context, contentLayoutId, findViewById<ViewGroup>(R.id.step_body))
    }

    val titleTextView: TextView = findViewById(R.id.step_title)
    private val errorTextView: TextView = findViewById(R.id.step_error)
    private val progressView: View = findViewById(R.id.step_progress)

    var isLoading = false
        set(value) {
            field = value
            progressView.visibility = if (value) View.VISIBLE else View.GONE
            if (value) errorTextView.visibility = View.GONE
        }

    fun showError(@StringRes message: Int) = showError(context.getString(message))

    fun showError(message: CharSequence?) {
        errorTextView.text = message
        errorTextView.visibility = View.VISIBLE
    }
}
