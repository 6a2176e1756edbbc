/*
 * Exposes the user's purchases as paged LiveData and reports load progress through the inherited
 * networkState. The paged list comes from the API client's data source. refresh makes a separate
 * request whose only visible effect here is a LOADING, LOADED or error state. Each subscription is
 * added to one CompositeDisposable, which is cleared in onCleared.
 */
package tv.vhx.lists.tvod

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.paging.PagedList
import androidx.paging.LivePagedListBuilder
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.extension.debugLog
import tv.vhx.lists.Listable
import tv.vhx.lists.UserListViewModel
import tv.vhx.tvod.PurchaseManager
import tv.vhx.util.NetworkState

class PurchaseViewModel: UserListViewModel() {

	private val disposables = CompositeDisposable()
	val purchases: LiveData<PagedList<Listable.Item>>
	/**
	 * mapByPage wraps every item of each fetched page in a Listable.Item before it reaches the
	 * list.
	 */
	private val dataSource: DataSource.Factory<Int, Listable.Item> = VimeoOTTApiClient.PurchaseApiClient.getPurchasesDataSource()
		.mapByPage(Function { items -> items.map { Listable.Item(it) } })

	init {
		// The page size comes from the client's collectionsPageSize setting.
		purchases = LivePagedListBuilder(dataSource, VimeoOTTApiClient.settings.collectionsPageSize).build()
	}

	override fun onCleared() {
		super.onCleared()
		disposables.clear()
	}

	fun refresh() {
		if (VHXApplication.preferences.isLoggedIn) {
			// doOnSubscribe posts LOADING before the request starts; success posts LOADED and
			// failure posts the error message.
			VimeoOTTApiClient.PurchaseApiClient.getPurchases()
					.doOnSubscribe { networkState.postValue(NetworkState.LOADING) }
					.subscribeBy(
							onError = { networkState.postValue(NetworkState.error(it.message)) },
							onSuccess = { networkState.postValue(NetworkState.LOADED) }
					)
					.addTo(disposables)
		} else {
			// When logged out, no request is made, but observers still receive a finished state.
			networkState.postValue(NetworkState.LOADED)
		}
	}

	fun deleteExpiredPurchases() {
		// Failures are only logged; networkState is left unchanged.
		PurchaseManager.deleteExpiredPurchases()
				.subscribeBy(
						onError = { debugLog("ERROR while deleting expired purchases", it) }
				)
				.addTo(disposables)
	}

}
