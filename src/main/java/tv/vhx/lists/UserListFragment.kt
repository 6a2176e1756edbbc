/*
 * Provides a base screen for user lists: subclasses supply the view model and loadContent. This
 * class inflates the list layout, attaches one shared adapter and routes item taps either to a
 * detail screen chosen by item type or to an overridable My List hook. onViewCreated sets up the
 * list, ties the model's network state to the offline overlay, then loads. Foregrounding and
 * network retry reload the same way.
 */
package tv.vhx.lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video
import tv.vhx.collection.CollectionFragment
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.home.HomeTabBarFragment
import tv.vhx.tvod.PurchaseFragment
import tv.vhx.ui.subscription.LaunchAnimation
import tv.vhx.ui.subscription.LaunchOptions
import tv.vhx.util.NetworkState
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment
import tv.vhx.video.VideoDetailFragment

abstract class UserListFragment<M: UserListViewModel> : NoNetworkOverlayBaseFragment(), UserListAdapter.ActionListener {

    abstract var model: M
    /**
     * Looked up on each access through view!!, so it works only between onCreateView and
     * onDestroyView; reading it at any other time throws.
     */
    protected val recyclerView: RecyclerView
        get() = view!!.findViewById<RecyclerView>(R.id.video_recycler_view)

    /**
     * Created once per fragment and kept when the view is recreated; the fragment itself receives
     * the adapter's button callbacks.
     */
    protected val adapter: UserListAdapter by lazy {
        UserListAdapter(this)
    }

    protected val swipeRefreshLayout: SwipeRefreshLayout
        get() = view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)

    /**
     * Only Selected and MyList actions are handled, and any other action is ignored. A subclass
     * can replace this whole dispatch; setupRecyclerView reads it when it attaches the adapter.
     */
    open val actionListener: ((VHXListItemHolder.ItemAction) -> Unit) = { action ->
        if (action is VHXListItemHolder.ItemAction.Selected) {
            handleItemSelectedAction(action)
        } else if (action is VHXListItemHolder.ItemAction.MyList) {
            handleMyListAction(action)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_video_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupRecyclerView()

        // Pull-to-refresh is off in the base screen.
        swipeRefreshLayout.isEnabled = false
        model.networkState.observe(viewLifecycleOwner, Observer { networkState ->
            when (networkState.status) {
                NetworkState.Status.FAILED -> {
                    // The overlay is shown only over an empty list, so a failure while rows are on
                    // screen leaves them visible.
                    if (adapter.isEmpty()) {
                        showNoNetworkOverlay()
                    }
                }
                NetworkState.Status.SUCCESS -> hideNoNetworkOverlay()
                else -> {}
            }
        })

        // Runs after the observer is registered, so the state changes from this load reach it.
        loadContent()
    }

    override fun onEnteredForeground() {
        super.onEnteredForeground()
        loadContent()
    }

    override fun onNetworkRetry() {
        super.onNetworkRetry()
        loadContent()
    }

    override fun onSignUpBtnClicked() {
        homeActivity?.launchSubscriptionGate(LaunchOptions(launchAnimation = LaunchAnimation.SLIDE))
    }

    override fun onExploreBtnClicked() {
        homeActivity?.selectTab(HomeTabBarFragment.HomeTabBarItem.BROWSE)
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    protected fun setupRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = adapter.apply { onItemActionCallback = actionListener }
    }

    open fun handleItemSelectedAction(action: VHXListItemHolder.ItemAction.Selected) {
        val item = action.item
        // Videos open their detail screen, purchases open the purchase screen, and any other item
        // is treated as a collection.
        val fragment: ModalBaseFragment = when (item) {
            is Video -> VideoDetailFragment.newInstance(item.id)
            is Purchase -> PurchaseFragment.newInstance(item.id)
            else -> CollectionFragment.newInstance(item.id)
        }
        // Thumbnail of the tapped row, handed to navigation together with the item id as a string.
        val thumb = action.view.findViewById<View>(R.id.item_thumb)

        homeActivity?.navigateToFragment(fragment, item.id.toString(), thumb)
    }

    abstract fun loadContent()

    open fun handleMyListAction(action: VHXListItemHolder.ItemAction.MyList) {
        // override
    }
}
