package tv.vhx.tv.utils

import io.reactivex.Single
import io.reactivex.SingleObserver
import tv.vhx.api.models.ItemListPage

object PagedArrays {

    /**
     * A page source's answer that holds nothing: the adapter adds no rows for it.
     */
    class Result<T> : Single<ItemListPage<T>>() {
        override fun subscribeActual(observer: SingleObserver<in ItemListPage<T>>) =
            just(ItemListPage<T>(0, 0)).subscribe(observer)
    }
}
