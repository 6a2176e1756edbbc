/*
 * Exposes the streaming service's remote endpoints as RxJava Single or Completable calls through
 * RestClient. withProduct builds a client scoped to one product. That client passes the product
 * URI to most calls and hands out child clients for a collection or a video.
 * PurchaseRemoteApiClient and PublicApi are singletons that need no product. PublicApi goes
 * through RestClient.publicApiService and takes its defaults from Branded.
 */
package tv.vhx.api.client.remote

import io.reactivex.Completable
import io.reactivex.Single
import java.util.Locale
import tv.vhx.api.ApiServices
import tv.vhx.api.CodeResponse
import tv.vhx.api.MarketingOptInDefault
import tv.vhx.api.RestClient
import tv.vhx.api.SegmentSettingsResponse
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Product
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.VideoFile
import tv.vhx.util.Branded

/**
 * "OTT" stands for "Over the Top Services", which are products offered across the Internet without a dedicated network
 * operator being involved in the control distribution, or sale of the product.
 */
object VimeoOTTRemoteApiClient {

    /**
     * Template filled with a product id to form the URI that product-scoped calls send.
     */
    private const val PRODUCT_URI = "https://api.streaming.example/products/%d"

    /**
     * Creates a new client on each call, and no state is shared between those clients.
     */
    fun withProduct(product: Product): ProductRemoteAPIClient {
        return ProductRemoteAPIClient(product)
    }

    /**
     * Holds the product and its derived URI, which collection clients reuse through this instance.
     */
    class ProductRemoteAPIClient(val product: Product) {

        /**
         * Locale.US keeps the id in ASCII digits whatever the device locale. An id of 42 formats
         * as ".../products/42".
         */
        val productURI: String =
            String.format(Locale.US, PRODUCT_URI, product.id)

        /**
         * Pages through the product's browse rows, each returned as a Collection.
         */
        fun items(page: Int, pageSize: Int): Single<ItemListPage<Collection>> {
            return RestClient.apiServices().getBrowse(productURI, page, pageSize)
        }

        fun collection(collectionId: Long): Single<Collection> {
            return RestClient.apiServices().fetchCollectionInfo(collectionId, productURI)
        }

        /**
         * Passes this client along so the collection client can reach productURI and the product's
         * site link.
         */
        fun collectionApi(collection: Collection): CollectionRemoteApiClient {
            return CollectionRemoteApiClient(collection, this)
        }

        fun video(videoId: Long): Single<Video> {
            return RestClient.apiServices().fetchVideoInfo(videoId, productURI)
        }

        fun upNextVideos(currentVideoId: Long, collectionId: Long?): Single<List<Video>> {
            return RestClient.apiServices().fetchUpNextVideos(currentVideoId, collectionId, productURI)
        }

        /**
         * The video client keeps only the video and does not use the product URI.
         */
        fun videoApi(video: Video): VideoRemoteApiClient {
            return VideoRemoteApiClient(video)
        }

        fun searchForVideos(query: String, page: Int = 1): Single<ItemListPage<Item>> {
            return RestClient.apiServices().searchForVideos(productURI, query, page)
        }

        /**
         * Metadata search where any of cast, crew, genre or tag may be null.
         */
        fun searchForVideos(cast: String?, crew: String?, genre: String?, tag: String?, page: Int = 1): Single<ItemListPage<Item>> {
            return RestClient.apiServices().metadataSearch(productURI, cast, crew, genre, tag, page)
        }

        fun searchForCollections(query: String, page: Int = 1): Single<ItemListPage<Item>> {
            return RestClient.apiServices().searchForCollections(productURI, query, page)
        }

        /**
         * Default page sizes come from ApiServices constants.
         */
        fun getResume(pageSize: Int = ApiServices.RESUME_PAGE_SIZE, page: Int = 1): Single<ItemListPage<Item>> {
            return RestClient.apiServices().getWatching(productURI, pageSize, page)
        }

        fun getWatchlist(pageSize: Int = ApiServices.WATCHLIST_PAGE_SIZE, page: Int = 1): Single<ItemListPage<Item>> {
            return RestClient.apiServices().getWatchlist(productURI, pageSize, page)
        }

        /**
         * Sends the params map unchanged, without adding the product URI.
         */
        fun addToWatchList(params: HashMap<String, String>): Completable {
            return RestClient.apiServices().addToWatchlist(params)
        }

        /**
         * Either URI may be null, and both are passed straight through.
         */
        fun removeFromWatchList(videoUri: String?, collectionUri: String?): Completable {
            return RestClient.apiServices().removeFromWatchlist(videoUri, collectionUri)
        }
    }

    class CollectionRemoteApiClient(val collection: Collection, private val productRemoteAPIClient: ProductRemoteAPIClient) {

        fun items(page: Int = 1, pageSize: Int): Single<ItemListPage<Item>> {
            // A positive collection id selects the sub-collections endpoint with the product URI.
            // Any other id uses the browse-items endpoint with the product's site href. In both
            // branches a missing href becomes an empty string.
            return if (collection.id > 0) {
                RestClient.apiServices().fetchSubCollections(collection.links.items?.href ?: "", productRemoteAPIClient.productURI, page, pageSize)
            } else {
                RestClient.apiServices().getBrowseItems(collection.links.items?.href ?: "", productRemoteAPIClient.product.links?.site?.href ?: "", page, pageSize)
            }
        }

        /**
         * Uses only the collection id, with no product URI.
         */
        fun resume(): Single<ItemListPage<Video>> {
            return RestClient.apiServices().getResumeFromCollection(collection.id)
        }
    }

    class VideoRemoteApiClient(val video: Video) {
        fun file(videoFileUrl: String): Single<List<VideoFile>> {
            // Appends offline_license=true with "&" when the URL already has a "?" anywhere, and
            // with "?" otherwise. For example, "v/files?x=1" becomes
            // "v/files?x=1&offline_license=true".
            return if (videoFileUrl.contains("?")) {
                RestClient.apiServices().fetchVideoUrl("$videoFileUrl&offline_license=true")
            } else {
                RestClient.apiServices().fetchVideoUrl("$videoFileUrl?offline_license=true")
            }
        }
    }

    /**
     * Stateless purchase calls that use URLs supplied by the caller, not the product URI.
     */
    object PurchaseRemoteApiClient {

        fun videos(videosUrl: String, page: Int): Single<ItemListPage<Video>> {
            return RestClient.apiServices().packageVideos(videosUrl, page)
        }

        fun purchases(): Single<List<Purchase>> {
            // Fetches the user details and emits only the embedded purchases list.
            return RestClient.apiServices().fetchUserDetails().map { it.userEmbedded.purchases }
        }
    }

    object PublicApi {

        /**
         * Sends the client credentials from RestClient to request an authentication code.
         */
        fun getAuthenticationCode(): Single<CodeResponse> {
            return RestClient.publicApiService().authenticateByCode(RestClient.getClientCredentials())
        }

        /**
         * The client id and secret default to the Branded values, and callers may override them.
         */
        fun fetchOAuthToken(
            code: String,
            clientId: String = Branded.clientId,
            clientSecret: String = Branded.clientSecret
        ): Single<OAuthToken> {
            return RestClient.publicApiService().fetchOAuthToken(code, clientId, clientSecret)
        }

        /**
         * The site id defaults to Branded.siteId.
         */
        fun getSegmentSettings(siteId: String = Branded.siteId): Single<SegmentSettingsResponse> {
            return RestClient.publicApiService().getSegmentSettings(siteId)
        }

        fun getMarketingOpInDefault(): Single<MarketingOptInDefault> {
            return RestClient.publicApiService().getMarketingOptInDefault()
        }
    }
}
