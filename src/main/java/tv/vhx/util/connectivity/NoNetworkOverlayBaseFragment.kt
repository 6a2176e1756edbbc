package tv.vhx.util.connectivity

import android.view.ViewGroup
import androidx.annotation.CallSuper
import tv.vhx.BaseFragment

/**
 * A screen that can cover its content with a [NetworkErrorView]; its retry button calls [onNetworkRetry].
 */
abstract class NoNetworkOverlayBaseFragment : BaseFragment() {

    private var networkErrorView: NetworkErrorView? = null

    /** Where the overlay goes; the fragment's root view unless overridden. */
    open fun getNoNetworkOverlayContainer(): ViewGroup? = view as? ViewGroup

    fun showNoNetworkOverlay() {
        val errorView = networkErrorView ?: getNoNetworkOverlayContainer()?.let { container ->
            NetworkErrorView(container.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                onRetryButtonListener = { onNetworkRetry() }
                showOnContainer(container)
            }
        }
        networkErrorView = errorView
        // A failed retry ends up here again: the retry button comes back.
        errorView?.stopLoading()
    }

    fun hideNoNetworkOverlay() {
        networkErrorView?.dismiss()
        networkErrorView = null
    }

    @CallSuper
    open fun onNetworkRetry() {
        networkErrorView?.startLoading()
    }
}
