package tv.vhx.tv.data

import android.os.Parcelable
import io.reactivex.Single
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item

/**
 * A source of item pages (1-based) that travels in a fragment's arguments.
 */
interface PagedDataSource : Parcelable {
    fun getPage(page: Int): Single<out ItemListPage<out Item>>
}
