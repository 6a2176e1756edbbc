/*
 * Answers purchase questions from a cached list of purchased videos and wraps the purchases API
 * results for the library screens. Both isPurchaseVideo checks read lastPurchaseVideosFetch, which
 * is not set within this object, so they return false until it is set. getPurchasesCollection and
 * hasPurchases return Singles built on the purchases API client calls.
 */
package tv.vhx.tvod

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient.PurchaseApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionWithItems
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video

object PurchaseManager {

    /**
     * Id given to the synthetic purchases collection built in getPurchasesCollection.
     */
    const val PURCHASE_COLLECTION_FAKE_ID = -3L

    var lastPurchaseVideosFetch: List<Video>? = null

    fun isPurchaseVideo(item: Item): Boolean {
        if (item !is Video) {
            return false
        }
        // A null cache makes the comparison null == true, so the method returns false.
        return lastPurchaseVideosFetch?.any { it.id == item.id } == true
    }

    fun isPurchaseVideo(videoId: Long): Boolean {
        return lastPurchaseVideosFetch?.any { it.id == videoId } == true
    }

    fun getPurchasesCollection(): Single<CollectionWithItems> {
        return PurchaseApiClient.getPurchases().map {

            // Each purchase counts as both an item and a video, and the single page holds the
            // whole list.
            val count = it.size

            val collection = Collection(
                    id = PURCHASE_COLLECTION_FAKE_ID,
                    name = VHXApplication.getString(R.string.library_tabs_purchases_title_text),
                    itemsCount = count,
                    videosCount = count
            )

            val page = ItemListPage<Item>(
                    total = count,
                    count = count,
                    items = it
            )

            CollectionWithItems(collection, page)
        }
    }

    fun deleteExpiredPurchases(): Completable {
        return Completable.fromAction {
        }.subscribeOn(Schedulers.io())
    }

    fun hasPurchases(): Single<Boolean> {
        return PurchaseApiClient.getPurchasesCount().map { it > 0 }
    }

}
