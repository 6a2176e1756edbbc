/*
 * Loads three item lists for the TV library and reports when all three have arrived. refresh()
 * cancels pending loads, zeroes a bit mask, sets LOADING and starts each list's fetch on the IO
 * scheduler. Each result is written to its own LiveData on the main thread, which ORs that list's
 * bit into the mask. observeListsFetched reports true once the mask is complete and then posts
 * LOADED. A failed fetch only sets an error state, so its bit stays unset for that round.
 */
package tv.vhx.tv.home.library

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.VHXApplication
import tv.vhx.api.models.item.Item
import tv.vhx.tvod.PurchaseManager
import tv.vhx.util.NetworkState
import tv.vhx.util.download.manager.productApiClient

class TvLibraryViewModel : ViewModel() {

    companion object {
        const val CONTINUE_FETCH_MASK = 0b001
        const val MY_LIST_FETCH_MASK = 0b010
        const val PURCHASES_FETCH_MASK = 0b100

        /**
         * Combines to 0b111 (7), the mask value meaning every list was delivered.
         */
        const val ALL_FETCH_MASK = CONTINUE_FETCH_MASK or MY_LIST_FETCH_MASK or PURCHASES_FETCH_MASK
    }

    /**
     * Holds the three in-flight subscriptions so refresh() can cancel them and onCleared() can
     * dispose them.
     */
    private val disposables = CompositeDisposable()

    // Holds a bit per list, set once that list has been delivered
    private val fetchListener = MediatorLiveData<Int>().apply { value = 0 }

    val networkState = MutableLiveData<NetworkState>()
    val continueWatching = MutableLiveData<List<Item>>()
    val myList = MutableLiveData<List<Item>>()
    val purchases = MutableLiveData<List<Item>>()


    init {
        // Fires on every new value, including empty lists. OR-ing is idempotent, so a repeated
        // delivery leaves the mask unchanged.
        fetchListener.addSource(continueWatching) {
            fetchListener.value = (fetchListener.value ?: 0).or(CONTINUE_FETCH_MASK)
        }
        fetchListener.addSource(myList) {
            fetchListener.value = (fetchListener.value ?: 0).or(MY_LIST_FETCH_MASK)
        }
        fetchListener.addSource(purchases) {
            fetchListener.value = (fetchListener.value ?: 0).or(PURCHASES_FETCH_MASK)
        }
    }

    override fun onCleared() {
        super.onCleared()

        // Cancels pending fetches so their callbacks no longer write to the LiveData.
        disposables.dispose()
    }

    fun observeListsFetched(owner: LifecycleOwner, onStatusChanged: (Boolean) -> Unit) =
        fetchListener.run {
            // Gives an immediate answer: true only if all bits are set and at least one list has
            // items. For example, 0b111 with three empty lists gives false.
            onStatusChanged(value == ALL_FETCH_MASK && !isEmpty())

            observe(owner, Observer {
                // Unlike the initial check, this path ignores emptiness. It only ever reports
                // true, never false.
                if (it == ALL_FETCH_MASK) {
                    onStatusChanged(true)
                    networkState.postValue(NetworkState.LOADED)
                }
            })
        }

    private fun loadContinueWatching() {
        // An error here leaves continueWatching and its bit untouched.
        productApiClient.resumeManager.refreshContinueWatching()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.items.items }
            .subscribeBy(
                onSuccess = { continueWatching.value = it },
                onError = { networkState.value = NetworkState.error(it.message) }
            )
            .addTo(disposables)
    }

    private fun loadMyList() {
        productApiClient.myListManager.refreshMyList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.items.items }
            .subscribeBy(
                onSuccess = { myList.value = it },
                onError = { networkState.value = NetworkState.error(it.message) }
            )
            .addTo(disposables)
    }

    private fun loadPurchases() {
        PurchaseManager.getPurchasesCollection()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.items.items }
            .subscribeBy(
                onSuccess = { purchases.value = it },
                onError = { networkState.value = NetworkState.error(it.message) }
            )
            .addTo(disposables)
    }

    /**
     * Also true before any delivery, since unset values are null.
     */
    fun isEmpty() =
        continueWatching.value.isNullOrEmpty() &&
                myList.value.isNullOrEmpty() &&
                purchases.value.isNullOrEmpty()

    fun refresh() {
        // Skipped while logged out or while a round is already loading. An error state allows a
        // new round.
        if (VHXApplication.preferences.isLoggedIn && networkState.value != NetworkState.LOADING) {
            // Cleared before the loads start, so the mask reaches ALL_FETCH_MASK (0b001 | 0b010 |
            // 0b100 = 0b111) only after this round's three deliveries.
            // Earlier loads still pending are cancelled so they cannot set bits for this round.
            disposables.clear()
            fetchListener.value = 0

            networkState.value = NetworkState.LOADING

            loadContinueWatching()
            loadMyList()
            loadPurchases()
        }
    }

    fun clear() {
        // Because these are mediator sources, assigning empty lists sets all three bits while
        // fetchListener is observed.
        continueWatching.value = emptyList()
        myList.value = emptyList()
        purchases.value = emptyList()
    }
}
