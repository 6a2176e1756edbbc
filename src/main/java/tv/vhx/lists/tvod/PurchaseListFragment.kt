/*
 * Shows the signed-in user's purchases in a paged list by observing PurchaseViewModel's purchases
 * and network state. Through onPurchasesFetched it reports whether any purchases were found. While
 * the fragment is resumed and in the foreground, a handler redraws the whole list every 30
 * seconds; pausing or going to the background cancels that loop. The model is assigned in
 * onCreateView, so onResume and loadContent must run after it.
 */
package tv.vhx.lists.tvod

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import tv.vhx.VHXApplication
import tv.vhx.lists.Listable
import tv.vhx.lists.UserListFragment
import tv.vhx.util.NetworkState
import tv.vhx.util.download.ConnectivityHelper

open class PurchaseListFragment: UserListFragment<PurchaseViewModel>() {

	init {
		adapter.isPurchasesAdapter = true
	}

	override lateinit var model : PurchaseViewModel

	/**
	 * Receives true only after a successful load that leaves the adapter non-empty, and false at
	 * once when not logged in.
	 */
	var onPurchasesFetched : ((Boolean) -> Unit)? = null

	private val refreshHandler = Handler()
	private val refreshRunnable = object : Runnable {
		override fun run() {
			adapter.notifyDataSetChanged()
			// The runnable reposts itself, so it keeps firing until removeCallbacks cancels it.
			refreshHandler.postDelayed(this, REFRESH_INTERVAL)
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = super.onCreateView(inflater, container, savedInstanceState)
		model = ViewModelProviders.of(this).get(PurchaseViewModel::class.java)
		return view
	}

	override fun onResume() {
		super.onResume()
		// Removing first keeps repeated onResume calls from stacking duplicate observers on the
		// same LiveData.
		model.purchases.removeObservers(this)
		model.networkState.removeObservers(this)
		model.purchases.observe(this, Observer {
			// The unchecked cast works because the model's list holds Listable.Item values, viewed
			// here as Listable.
			@Suppress("UNCHECKED_CAST")
			adapter.submitList(it as PagedList<Listable>)
		})
		if (VHXApplication.preferences.isLoggedIn) {
			model.networkState.observe(this, Observer {
				adapter.setIsRefreshing(it.status == NetworkState.Status.RUNNING)
				when (it.status) {
					NetworkState.Status.SUCCESS -> {
						onPurchasesFetched?.invoke(!adapter.isEmpty())
					}
					NetworkState.Status.FAILED -> {
						// A failure while the network is reachable shows nothing here; only loss
						// of connectivity brings up the overlay.
						if (!ConnectivityHelper.hasNetworkAccess) {
							showNoNetworkOverlay()
						}
					}
					else -> {}
				}
			})
		}
		else {
			onPurchasesFetched?.invoke(false)
		}
		// A hidden fragment gets no refresh loop until onEnteredForeground schedules one.
		if (isVisible) {
			scheduleRefresh()
		}
	}

	override fun onPause() {
		super.onPause()
		refreshHandler.removeCallbacks(refreshRunnable)
	}

	// UserListFragment

	override fun loadContent() {
		model.refresh()
	}

	// UserListFragment

	override fun onEnteredForeground() {
		super.onEnteredForeground()
		// Expired purchases are cleared before the next redraw, so rows for them disappear.
		model.deleteExpiredPurchases()
		scheduleRefresh()
	}

	override fun onEnteredBackground() {
		super.onEnteredBackground()
		refreshHandler.removeCallbacks(refreshRunnable)
	}

	// Private

	private fun scheduleRefresh() {
		// Clearing any pending post first guarantees a single loop even when onResume and
		// onEnteredForeground both schedule one.
		refreshHandler.removeCallbacks(refreshRunnable)
		refreshHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL)
	}

	// Internal

	companion object {
		/**
		 * 1000 × 30 = 30,000 ms between redraws.
		 */
		private const val REFRESH_INTERVAL = 1000L * 30 //30sec
	}

}
