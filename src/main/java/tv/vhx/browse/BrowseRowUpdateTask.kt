package tv.vhx.browse

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import tv.vhx.api.client.VimeoOTTApiClient

/**
 * While started, fetches the row's items again every [intervalMillis] and hands them to the row, which
 * swaps them in once it is idle.
 */
class BrowseRowUpdateTask(
    private val adapter: BrowseRowAdapter,
    private val intervalMillis: Long = TimeUnit.MINUTES.toMillis(5)
) {

    private var disposable: Disposable? = null

    fun start() {
        if (disposable?.isDisposed == false) return
        disposable = Flowable.interval(intervalMillis, intervalMillis, TimeUnit.MILLISECONDS)
            .onBackpressureDrop()
            .concatMap {
                VimeoOTTApiClient.product(adapter.product).collection(adapter.collection).items(forceUpdate = true)
            }
            .retry()
            .filter { it.items.isNotEmpty() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ adapter.items = it.items }, { })
    }

    fun stop() {
        disposable?.dispose()
        disposable = null
    }
}
