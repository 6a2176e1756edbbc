/*
 * Keeps a locally stored "resume watching" collection under a fixed id and refreshes its items
 * from the product's remote resume endpoint. getCollection loads the stored collection and creates
 * one if loading fails. It also rewrites the slug, type and links whenever the stored items link
 * no longer matches the current resume URI. refreshContinueWatching clears the stored items,
 * fetches and saves new ones, then pairs them with that collection. When the user hides continue
 * watching, it returns the collection with an empty page and makes no remote call.
 */
package tv.vhx.watching

import io.reactivex.Single
import io.reactivex.functions.Function
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionLinks
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.CollectionWithItems
import java.util.Locale

class ResumeManager(private val productApiClient: VimeoOTTApiClient.ProductApiClient) {

    private val collectionStorage: VimeoOTTLocalStorage.CollectionStorage = VimeoOTTLocalStorage.CollectionStorage(RESUME_COLLECTION_FAKE_ID)

    fun getCollection(): Single<Collection> {
        val productURI = String.format(Locale.US, PRODUCT_URI, productApiClient.product.id)
        val resumeURI = String.format(Locale.US, RESUME_URI, VHXApplication.preferences.baseUrl, productURI)
        // Any error from the stored lookup, not only a missing entry, falls back to saving a fresh
        // collection. That collection's name and slug come from string resources.
        return collectionStorage.get()
                .onErrorResumeNext(Function { error ->
                    collectionStorage.save(Collection(
                            id = RESUME_COLLECTION_FAKE_ID,
                            name = VHXApplication.getString(R.string.general_section_resume_watching_text),
                            slug = VHXApplication.getString(R.string.resume_slug),
                            type = CollectionType.DYNAMIC,
                            links = CollectionLinks(
                                    itemsURI = resumeURI,
                                    thumbnailURI = resumeURI,
                                    wallpaperURI = resumeURI
                            )
                    ))
                })
                .flatMap { collection ->

                    if (collection.links.items?.href.isNullOrBlank() || collection.links.items?.href != resumeURI || collection.slug == null || collection.type == CollectionType.PLAYLIST) {
                        // The collection is repaired when the items link is blank or differs from
                        // the current URI (for example after baseUrl changes), the slug is null,
                        // or the type is PLAYLIST. copy keeps the stored id and name.
                        collectionStorage.save(
                                collection.copy(
                                        slug = VHXApplication.getString(R.string.resume_slug),
                                        type = CollectionType.DYNAMIC,
                                        links = CollectionLinks(
                                                itemsURI = resumeURI,
                                                thumbnailURI = resumeURI,
                                                wallpaperURI = resumeURI
                                        )
                                )
                        )
                    }
                    else {
                        Single.just(collection)
                    }
                }
    }

    fun refreshContinueWatching(): Single<CollectionWithItems> {

        return if (VHXApplication.preferences.hideContinueWatching) {
            getCollection().map { collection ->
                CollectionWithItems(collection, ItemListPage())
            }
        } else {
            // Items are cleared before the fetch, so if getResume fails, the stored collection is
            // left with no items. The page the save returns is the one paired with the collection.
            collectionStorage.clearItems()
                    .andThen(productApiClient.productRemoteAPIClient.getResume())
                    .flatMap { collectionStorage.saveItems(it) }
                    .flatMap { itemListPage ->
                        getCollection().map { collection ->
                            CollectionWithItems(collection, itemListPage)
                        }
                    }
        }
    }

    companion object {

        private const val PRODUCT_URI = "https://api.vhx.tv/products/%d"
        private const val RESUME_URI = "%s/me/watching?product=%s&per_page=500"
        /**
         * The same id serves as the storage key and as the created collection's id, and it is
         * public so other code can refer to it.
         */
        const val RESUME_COLLECTION_FAKE_ID = -1L

    }

}
