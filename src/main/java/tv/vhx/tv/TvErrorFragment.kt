package tv.vhx.tv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import tv.vhx.util.connectivity.NetworkErrorView

/**
 * A full-screen connection error with a retry button, which shows loading until [stopLoading].
 */
class TvErrorFragment : Fragment() {

    companion object {
        fun newInstance(retryAction: () -> Unit) = TvErrorFragment().apply { setRetryAction(retryAction) }
    }

    private var retryAction: () -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        NetworkErrorView(inflater.context).apply {
            onRetryButtonListener = {
                startLoading()
                retryAction()
            }
        }

    fun stopLoading() {
        (view as? NetworkErrorView)?.stopLoading()
    }

    fun setRetryAction(action: () -> Unit) {
        retryAction = action
    }
}
