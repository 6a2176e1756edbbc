/*
 * Shows the user's My List as a paged list with pull-to-refresh. The model's paged items go to the
 * adapter, and network state drives the inline loading indicator, the swipe spinner and the
 * offline overlay. Content loads only while signed in, and a My List toggle on a row rebuilds the
 * list.
 */
package tv.vhx.lists.mylist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.VHXApplication
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.home.HomeActivity
import tv.vhx.lists.UserListFragment
import tv.vhx.util.NetworkState

open class MyListFragment : UserListFragment<MyListViewModel>() {

    override lateinit var model: MyListViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Scoped to this fragment, so the same model survives view recreation; it must be assigned
        // here because onViewCreated reads it.
        model = ViewModelProviders.of(this).get(MyListViewModel::class.java)

        return view
    }

    /**
     * super is not called, so the base class's network observer and its initial loadContent do not
     * run for this screen.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupRecyclerView()

        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                // Items inserted at the top scroll the list back to the start so they are visible.
                if (positionStart == 0) {
                    recyclerView.layoutManager?.scrollToPosition(0)
                }
            }
        })
        swipeRefreshLayout.isEnabled = VHXApplication.preferences.isLoggedIn
        swipeRefreshLayout.setOnRefreshListener {
            model.refresh()
        }

        model.items.observe(viewLifecycleOwner, Observer { list ->
            adapter.submitList(list)
        })

        model.networkState.observe(viewLifecycleOwner, Observer {
            // The adapter's indicator shows only while a load runs and the swipe spinner is not
            // already showing.
            adapter.setIsRefreshing(!swipeRefreshLayout.isRefreshing && it.status == NetworkState.Status.RUNNING)
            when (it.status) {
                NetworkState.Status.SUCCESS -> {
                    hideNoNetworkOverlay()
                    swipeRefreshLayout.isRefreshing = false
                }
                NetworkState.Status.FAILED -> {
                    swipeRefreshLayout.isRefreshing = false
                    if (adapter.isEmpty()) {
                        showNoNetworkOverlay()
                    }
                }
                else -> {}
            }
        })

        (activity as? HomeActivity)?.authenticationLiveData?.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                // Redraws every row with unchanged data when authentication changes to a non-null
                // value.
                adapter.notifyItemRangeChanged(0, adapter.itemCount)
            }
        })
    }

    override fun loadContent() {
        if (VHXApplication.preferences.isLoggedIn) {
            model.loadFirstPage()
        }
    }

    override fun onEnteredForeground() {
        super.onEnteredForeground()
        // Login state may have changed in the background; super already reloads the content.
        swipeRefreshLayout.isEnabled = VHXApplication.preferences.isLoggedIn
    }

    override fun handleMyListAction(action: VHXListItemHolder.ItemAction.MyList) {
        model.invalidateDataSources()
    }
}
