/*
 * Keeps the user's watchlist in step across the remote API, a local collection store under a fixed
 * id, and the in-memory cache. getCollection returns the stored collection, creating or repairing
 * it so it carries a watchlist href. Fetches fill the cache and store page by page. Add and remove
 * call the API first, then local storage, and change the cache and send analytics only after both
 * complete.
 */
package tv.vhx.lists.mylist

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionLinks
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.CollectionWithItems
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video

class MyListManager(private val productApiClient: VimeoOTTApiClient.ProductApiClient) {

    companion object {
        const val MY_LIST_COLLECTION_FAKE_ID = -2L
        private const val WATCHLIST_URI = "%s/me/watchlist?show_all=true&product=%s&per_page=500"
        private const val PRODUCT_URI = "https://api.vhx.tv/products/%d"
    }

    private val collectionStorage = VimeoOTTLocalStorage.CollectionStorage(MY_LIST_COLLECTION_FAKE_ID)
    /**
     * Items fetched so far, with new additions at the front; every access in these files,
     * MyListViewModel's included, locks on the list itself.
     */
    val cache = arrayListOf<Item>()

    fun getCollection(): Single<Collection> {
        val uri = String.format(Locale.US, PRODUCT_URI, productApiClient.product.id)
        val watchlistHref = String.format(Locale.US, WATCHLIST_URI, VHXApplication.preferences.baseUrl, uri)
        return collectionStorage.get()
                .onErrorResumeNext {
                    // When reading the stored collection fails, a new dynamic collection is saved
                    // and used, with the localized name and slug and the watchlist href for all
                    // three links.
                    collectionStorage.save(Collection(
                            id = MY_LIST_COLLECTION_FAKE_ID,
                            name = VHXApplication.getString(R.string.general_section_my_list_text),
                            slug = VHXApplication.getString(R.string.my_list_slug),
                            type = CollectionType.DYNAMIC,
                            links = CollectionLinks(watchlistHref, watchlistHref, watchlistHref))
                    )
                }
                .flatMap {
                    // A stored collection with no items href, no slug, or PLAYLIST type is saved
                    // again as DYNAMIC with current links, keeping its id and name.
                    if (it.links.items?.href.isNullOrBlank() || it.slug == null || it.type == CollectionType.PLAYLIST) {
                        collectionStorage.save(
                                it.copy(
                                        slug = VHXApplication.getString(R.string.my_list_slug),
                                        type = CollectionType.DYNAMIC,
                                        links = CollectionLinks(watchlistHref, watchlistHref, watchlistHref)
                                )
                        )
                    }
                    else {
                        Single.just(it)
                    }
                }
    }

    fun fetchMyListItems(page: Int): Single<ItemListPage<Item>> {
        return productApiClient.productRemoteAPIClient.getWatchlist(page = page)
                .flatMap { list ->
                    synchronized(cache) {
                        // Page 1 restarts the cache and later pages append, so pages must arrive
                        // in order for the cache to match the server.
                        if (page == 1) {
                            cache.clear()
                        }

                        cache.addAll(list.items)
                    }

                    collectionStorage.saveItems(list, page)
                }
                .subscribeOn(Schedulers.io())
    }

    fun refreshMyList(): Single<CollectionWithItems> {
        // Stored items are cleared before page 1 is fetched, so the saved page lands on an empty
        // list; the collection is read last.
        return collectionStorage.clearItems()
                .andThen(fetchMyListItems(1))
                .flatMap { page ->
                    getCollection().map { collection ->
                        CollectionWithItems(collection, page)
                    }
                }
    }

    fun isOnMyList(itemId: Long): Boolean {
        // Linear scan of cached pages only, so an item on a page not yet fetched reports false.
        return synchronized(cache) { cache.any { it.id == itemId } }
    }

    fun isOnMyList(item: Item): Boolean {
        return isOnMyList(item.id)
    }

    fun addToWatchlist(item: Item, parentCollectionId: Long?, screen: Screen): Completable {
        val map = hashMapOf<String, String>()
        // Each type is sent under its own key with its self href, blank if missing; other Item
        // types send an empty map.
        when (item) {
            is Video -> map["video"] = item.links.self.href ?: ""
            is Collection -> map["collection"] = item.links?.self?.href ?: ""
        }
        // concatWith starts the local add only after the API call completes, so a failed request
        // leaves storage, cache and analytics untouched.
        return productApiClient.productRemoteAPIClient.addToWatchList(map)
                .concatWith(collectionStorage.addItem(item))
                .doOnComplete {
                    synchronized(cache) { cache.add(0, item) }
                    // For videos the reported parent is the given id, else the up-next collection,
                    // else the canonical collection, else its parent.
                    when (item) {
                        is Collection -> AnalyticsClient.sendEvent(PlatformEventType.ADD_MY_LIST, screen, item.id, null)
                        is Video -> AnalyticsClient.sendEvent(PlatformEventType.ADD_MY_LIST, screen, parentCollectionId ?: (item.upNextCollection?.id ?: item.canonicalCollection?.id ?: item.canonicalCollection?.parent?.id), item.id)
                    }
                }
    }

    fun removeFromWatchlist(item: Item, parentCollectionId: Long?, screen: Screen): Completable {
        // For a video or collection only one href is non-null; the API and local delete run in
        // sequence as when adding.
        return productApiClient.productRemoteAPIClient.removeFromWatchList((item as? Video)?.links?.self?.href, (item as? Collection)?.links?.self?.href)
                .concatWith(collectionStorage.deleteItem(item))
                .doOnComplete {
                    // Removes every cached entry with this id, duplicates included.
                    synchronized(cache) { cache.removeAll { it.id == item.id } }
                    when (item) {
                        is Collection -> AnalyticsClient.sendEvent(PlatformEventType.RM_MY_LIST, screen, item.id, null)
                        is Video -> AnalyticsClient.sendEvent(PlatformEventType.RM_MY_LIST, screen, parentCollectionId ?: (item.upNextCollection?.id ?: item.canonicalCollection?.id ?: item.canonicalCollection?.parent?.id), item.id)
                    }
                }
    }

    fun clearCache() {
        synchronized(cache) { cache.clear() }
    }
}
