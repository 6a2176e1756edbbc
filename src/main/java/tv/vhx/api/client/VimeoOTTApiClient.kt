/*
 * Combines a remote API client with local storage to serve the app's content data, handing out
 * per-product, per-collection and per-video clients whose reads mostly try storage first and fall
 * back to the network, saving what the network returns. ProductApiClient instances are looked up
 * by product id, and each one builds collection and video clients that share its product-scoped
 * remote client and storage. Collection and video clients build a narrower remote client once,
 * from their loaded model, and memoize it, so the first call that needs it may load the model
 * first. Purchases and offline downloads go through two singleton objects that mostly delegate to
 * local storage; purchases are fetched remotely, filtered, adjusted and saved before being
 * returned. Settings holds page sizes and forwards the collections page size into storage whenever
 * it is replaced.
 */
package tv.vhx.api.client

import androidx.paging.DataSource
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.client.remote.VimeoOTTRemoteApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.PurchaseItem
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.VideoFile
import tv.vhx.api.models.video.handleRedirection
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.models.video.subtitle.OfflineSubtitle
import tv.vhx.api.models.video.subtitle.Subtitle
import tv.vhx.extension.infoLog
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.tvod.PurchaseManager
import tv.vhx.util.Branded
import tv.vhx.watching.ResumeManager

object VimeoOTTApiClient {

    private val remoteClient = VimeoOTTRemoteApiClient

    internal val localStorage = VimeoOTTLocalStorage

    //Offline content client (without Product configuration)
    val offlineContentApi = OfflineContentApi

    val publicApi = VimeoOTTRemoteApiClient.PublicApi

    /**
     * Settings has only vals, so assigning a new instance here is the only way to change page
     * sizes, and it keeps storage's page size matching collectionsPageSize.
     */
    var settings: Settings = Settings()
        set(value) {
            field = value
            //When setting the collections page size, also update it on the saving strategy handler
            localStorage.pageSize = field.collectionsPageSize
        }

    private val productApiCache = ApiClientCache<ProductApiClient>()

    /**
     * Uses the product id as the cache key and passes a factory that builds a ProductApiClient for
     * this product; whether an existing entry is reused is up to ApiClientCache.
     */
    fun product(product: Product) = productApiCache.get(product.id) { ProductApiClient(product) }

    /**
     * The wipe is scheduled on the io scheduler and this returns at once, so callers cannot wait
     * for it and a read issued right after may still see old data.
     */
    fun clearLocalStorage(deleteOfflineContent: Boolean) {
        Schedulers.io().scheduleDirect {
            localStorage.clear(deleteOfflineContent)
        }
    }

    fun clearOfflineContent() {
        Schedulers.io().scheduleDirect { localStorage.clearOfflineContent() }
    }

    /**
     * Binds one product: its remote client and storage are created once here and reused by every
     * collection and video client made from it.
     */
    class ProductApiClient(val product: Product) {

        val productRemoteAPIClient = remoteClient.withProduct(product)
        val productStorage = localStorage.withProduct(product)

        /**
         * Fetches one browse page of browsePageSize collections, swaps in the live resume and
         * my-list collections, then stores the page; the Single emits what storeItems emits, all
         * on io.
         */
        fun items(page: Int): Single<ItemListPage<Collection>> =
            productRemoteAPIClient.items(page, settings.browsePageSize)
                .flatMap { setupDynamicCollections(it) }
                .flatMap { productStorage.storeItems(it) }
                .subscribeOn(Schedulers.io())

        fun subtitle(subtitleId: Long): Single<Subtitle> {
            // Reads only from the shared subtitle storage, with no network fallback.
            return localStorage.subtitleStorage.get(subtitleId)
        }

        /**
         * Waits for both managers' collections, then replaces any collection whose slug matches
         * the resume or my-list slug resource with the live one at the same index, keeping page
         * order. Example: a page [A, resume, B] becomes [A, resumeCollection, B]. The same page
         * object is mutated and returned.
         */
        private fun setupDynamicCollections(collectionListPage: ItemListPage<Collection>): Single<ItemListPage<Collection>> {
            return resumeManager.getCollection()
                .zipWith(myListManager.getCollection()) { resumeCollection, myListCollection ->
                    Pair(resumeCollection, myListCollection)
                }
                .map {
                    val originalCollectionPage: MutableList<Collection> = collectionListPage.items.toMutableList()

                    for (i in originalCollectionPage.indices) {
                        val collection = originalCollectionPage[i]
                        if (collection.slug == VHXApplication.getString(R.string.resume_slug)) {
                            originalCollectionPage[i] = it.first
                        } else if (collection.slug == VHXApplication.getString(R.string.my_list_slug)) {
                            originalCollectionPage[i] = it.second
                        }
                    }

                    collectionListPage.items = originalCollectionPage
                    collectionListPage
                }
        }

        /**
         * Each call builds a new CollectionApiClient, so its memoized remote client is not shared
         * between calls.
         */
        fun collection(collection: Collection) = CollectionApiClient(collection.id, this)

        fun collection(collectionId: Long) = CollectionApiClient(collectionId, this)

        fun video(video: Video) = VideoApiClient(video, this)

        fun video(videoId: Long) = VideoApiClient(videoId, this)

        fun searchForVideos(query: String, page: Int = 1) =
            productRemoteAPIClient.searchForVideos(query, page)

        fun searchForVideos(cast: String?, crew: String?, genre: String?, tag: String?, page: Int = 1) =
            productRemoteAPIClient.searchForVideos(cast, crew, genre, tag, page)

        fun searchCollections(query: String, page: Int = 1) =
            productRemoteAPIClient.searchForCollections(query, page)

        /**
         * Created on first access and bound to this product; the first items() call triggers it
         * through setupDynamicCollections.
         */
        val resumeManager: ResumeManager by lazy {
            ResumeManager(this)
        }

        val myListManager: MyListManager by lazy {
            MyListManager(this)
        }
    }

    /**
     * Handles one collection id: reads prefer stored copies, network results are saved before
     * being emitted, and a per-collection remote client is built once from the loaded collection.
     */
    class CollectionApiClient(collectionId: Long, val productApiClient: ProductApiClient) {

        private var cachedCollectionRemoteApiClient: VimeoOTTRemoteApiClient.CollectionRemoteApiClient? = null

        private val collectionStorage = productApiClient.productStorage.collection(collectionId)

        /**
         * With forceUpdate false, the stored collection is emitted and the network is used only if
         * reading storage errors; with true, the remote fetch runs and its result is saved before
         * it is emitted.
         */
        fun get(forceUpdate: Boolean = false): Single<Collection> {
            var single = productApiClient.productRemoteAPIClient.collection(collectionStorage.collectionId)
                .flatMap { save(it) }
            if (forceUpdate == false) {
                single = collectionStorage.get().onErrorResumeNext(single)
            }
            return single.subscribeOn(Schedulers.io())
        }

        fun save(collection: Collection) = collectionStorage.save(collection)

        fun contains(item: Item) = collectionStorage.collectionContains(item)

        private fun getAsyncRemoteClient(): Single<VimeoOTTRemoteApiClient.CollectionRemoteApiClient> {
            // Returns the memoized client if set; otherwise loads the collection through get(),
            // which prefers storage, and stores the client built from it for later calls.
            return cachedCollectionRemoteApiClient?.let { Single.just(it) } ?: get().map {
                productApiClient.productRemoteAPIClient.collectionApi(it)
                    .apply { cachedCollectionRemoteApiClient = this }
            }
        }

        /**
         * Page 1 without forceUpdate merges two sources, so the Flowable emits both the stored
         * items, wrapped in an ItemListPage with their count, and the saved remote page, in
         * whichever order they arrive. Other pages, or forced refreshes, emit only the remote
         * page.
         */
        fun items(page: Int = 1, forceUpdate: Boolean = false): Flowable<ItemListPage<Item>> {
            val single = getAsyncRemoteClient()
                .flatMap {
                    // A positive id, or one of RESUME_COLLECTION_FAKE_ID,
                    // PURCHASE_COLLECTION_FAKE_ID and MY_LIST_COLLECTION_FAKE_ID, uses
                    // collectionsPageSize (50 by default); any other id, such as zero, uses
                    // browsePageSize (15 by default).
                    val pageSize =
                        if (it.collection.id > 0 || listOf(ResumeManager.RESUME_COLLECTION_FAKE_ID, PurchaseManager.PURCHASE_COLLECTION_FAKE_ID, MyListManager.MY_LIST_COLLECTION_FAKE_ID).contains(it.collection.id)) {
                            settings.collectionsPageSize
                        } else {
                            settings.browsePageSize
                        }

                    it.items(page, pageSize)
                }
                .flatMap { collectionStorage.saveItems(it, page) }

            val result = if (page == 1 && forceUpdate == false) {
                collectionStorage
                    .items()
                    .map { ItemListPage(it.size, items = it) }
                    .mergeWith(single)
            } else {
                single.toFlowable()
            }
            return result.subscribeOn(Schedulers.io())
        }

        /**
         * Shares the memoized collection client, so the first call may load the collection before
         * asking for resume videos.
         */
        fun resume(): Single<ItemListPage<Video>> =
            getAsyncRemoteClient()
                .flatMap { it.resume() }
                .subscribeOn(Schedulers.io())
    }

    /**
     * Handles one video, built from either an id or a Video; both constructors only record the
     * product client and get video storage from product storage.
     */
    class VideoApiClient {

        private var cachedVideoRemoteApiClient: VimeoOTTRemoteApiClient.VideoRemoteApiClient? = null

        private val productApiClient: ProductApiClient

        val videoStorage: VimeoOTTLocalStorage.VideoStorage

        constructor(videoId: Long, productApiClient: ProductApiClient) {
            this.productApiClient = productApiClient
            videoStorage = productApiClient.productStorage.video(videoId)
        }

        constructor(video: Video, productApiClient: ProductApiClient) {
            this.productApiClient = productApiClient
            videoStorage = productApiClient.productStorage.video(video)
        }

        private fun getAsyncRemoteClient(): Single<VimeoOTTRemoteApiClient.VideoRemoteApiClient> {
            // Same memoization as in CollectionApiClient: the first call loads the video through
            // the deprecated get(), which prefers storage, and keeps the client built from it.
            return cachedVideoRemoteApiClient?.let { Single.just(it) } ?: get().map {
                productApiClient.productRemoteAPIClient.videoApi(it)
                    .apply { cachedVideoRemoteApiClient = this }
            }
        }

        //In this case we want to avoid the getAsync that uses cached api client, avoiding the recursive loop
        private fun fetchRemoteAndSave(): Single<Video> {
            // Goes straight to the product's remote client by id and emits the video that
            // saveAsync returns, so storage is written before subscribers see it.
            return productApiClient.productRemoteAPIClient.video(videoStorage.videoId).flatMap {
                videoStorage.saveAsync(it)
            }
        }


        enum class FetchPriorityStrategy {
            LOCAL,
            REMOTE,
            COMBINED
        }

        /**
         * LOCAL emits the stored video or its error. REMOTE emits the fetched and saved video.
         * COMBINED emits the stored video, or a remote fetch if storage errors, and then always a
         * fresh remote fetch, so callers get two emissions in that order.
         */
        fun get(fetchStrategy: FetchPriorityStrategy): Flowable<Video> {
            return when (fetchStrategy) {
                FetchPriorityStrategy.LOCAL ->
                    productApiClient.productStorage.video(videoStorage.videoId)
                        .get()
                        .toFlowable()

                FetchPriorityStrategy.REMOTE -> {
                    fetchRemoteAndSave()
                        .flatMap { videoStorage.saveAsync(it) }.toFlowable()
                }

                FetchPriorityStrategy.COMBINED -> {
                    productApiClient.productStorage.video(videoStorage.videoId)
                        .get()
                        //getting from local throws an error, so we query remote and save it locally
                        .onErrorResumeNext(fetchRemoteAndSave())
                        .concatWith(fetchRemoteAndSave())
                }
            }
        }

        @Deprecated("Use get(fetchStrategy: FetchPriorityStrategy) instead")
        fun get(forceUpdate: Boolean = false): Single<Video> {
            return if (forceUpdate) {
                get(FetchPriorityStrategy.REMOTE).firstOrError()
            } else {
                get(FetchPriorityStrategy.LOCAL)
                    .onErrorResumeNext(get(FetchPriorityStrategy.REMOTE))
                    .firstOrError()
            }.subscribeOn(Schedulers.io())
        }

        /**
         * Asks the video's remote client for the files at this URL and keeps only the first entry,
         * applying handleRedirection before emitting; an empty list makes first() throw, failing
         * the Single.
         */
        fun file(videoFileUrl: String): Single<VideoFile> =
            getAsyncRemoteClient()
                .flatMap {
                    it.file(videoFileUrl)
                        .map {
                            it.first().apply {
                                handleRedirection()
                            }
                        }
                }

        /**
         * Stored subtitles win; if reading storage errors, the video is fetched and saved, and its
         * tracks' subtitles are returned.
         */
        fun subtitles(): Single<List<Subtitle>> =
            videoStorage.subtitles()
                .onErrorResumeNext { _ ->
                    //Video not on local storage. Must fetch and save
                    fetchRemoteAndSave().map { it.tracks.subtitles }
                }
                .subscribeOn(Schedulers.io())

        /**
         * Same fallback as subtitles(): a storage error leads to a remote fetch and save, then the
         * fetched video's play state is returned.
         */
        fun playState(): Single<PlayState> =
            videoStorage.playState()
                .onErrorResumeNext { _ ->
                    //Video not on local storage. Must fetch and save
                    fetchRemoteAndSave().map { it.playState }
                }
                .subscribeOn(Schedulers.io())

        /**
         * Null, zero and negative collection ids are sent as null, so only a positive id scopes
         * up-next to a collection. Example: upNextVideos(0) sends the same request as
         * upNextVideos().
         */
        fun upNextVideos(collectionId: Long? = null): Single<List<Video>> =
            productApiClient.productRemoteAPIClient
                .upNextVideos(
                    currentVideoId = videoStorage.videoId,
                    collectionId = collectionId.takeIf { it != null && it > 0L }
                )

        /**
         * The server receives the timecode converted from milliseconds to whole seconds,
         * truncated, so 90500 ms is sent as 90; duration goes only to local storage.
         */
        fun updatePlayState(timecode: Long, duration: Long? = null): Completable =
            videoStorage
                .updatePlayState(timecode, duration)
                // Kept on the device first, then reported to the server.
                .andThen(RestClient.apiServices().updatePlayState(videoStorage.videoId, mapOf("timecode" to TimeUnit.MILLISECONDS.toSeconds(timecode))))
    }

    /**
     * Purchases for the logged-in user: the remote list is filtered, adjusted and stored, while
     * the other reads come from purchase storage.
     */
    object PurchaseApiClient {
        private val remoteApi = VimeoOTTRemoteApiClient.PurchaseRemoteApiClient

        fun getPurchasesCount(): Single<Int> {
            // Logged-out users always get 0 without storage being read.
            return if (VHXApplication.preferences.isLoggedIn()) {
                VimeoOTTLocalStorage.PurchaseStorage.purchasesCount
            } else {
                Single.just(0)
            }
        }

        /**
         * Lets callers write PurchaseApiClient { getPurchases() } with this object as receiver; it
         * runs the block and returns its result.
         */
        operator fun <R> invoke(block: PurchaseApiClient.() -> R): R {
            return block()
        }

        fun getPurchase(purchaseId: Long): Single<Purchase> {
            return VimeoOTTLocalStorage.PurchaseStorage.get(purchaseId).subscribeOn(Schedulers.io())
        }

        /**
         * Read only when the app uses the QA server, where it replaces the expiry of each purchase
         * kept by getPurchases.
         */
        var forceExpiresAt: Date? = null

        fun getPurchases(): Single<List<Purchase>> {
            return remoteApi.purchases()
                .flatMap { purchases: List<Purchase> ->
                    val paidPurchases: List<Purchase> = purchases.filter { it.siteId == Branded.siteId && !it.videosUrl.isNullOrBlank() && it.id != Branded.id }
                    val finalPurchases: List<Purchase> = paidPurchases.mapNotNull { purchase ->
                        if (purchase.expiresAt == null && purchase.purchaseType == "rental") {
                            val calendar = Calendar.getInstance()
                            calendar.timeInMillis += 260000000L
                            purchase.expiresAt = Date(calendar.timeInMillis)
                        }

                        // On the QA server with forceExpiresAt set, every expiry is overwritten
                        // and any purchase that is then expired returns null and is dropped by
                        // mapNotNull; otherwise nothing is dropped at this step.
                        if (VHXApplication.isUsingQaServer && forceExpiresAt != null) {
                            purchase.expiresAt = forceExpiresAt
                        }

                        purchase.takeUnless {
                            VHXApplication.isUsingQaServer && forceExpiresAt != null && it.isExpired
                        }
                    }
                    // The filtered list is written to storage first, then the same list is
                    // emitted.
                    VimeoOTTLocalStorage.PurchaseStorage.save(finalPurchases).toSingle { finalPurchases }
                }
                .subscribeOn(Schedulers.io())
        }

        /**
         * Fetch purchased videos, save them locally and return the list
         */
        fun videos(item: Purchase, page: Int): Single<ItemListPage<Video>> {
            return videos(item.id, item.videosUrl ?: "" , page)
        }

        /**
         * Page 1 replaces PurchaseManager.lastPurchaseVideosFetch with a copy of the page's items;
         * later pages append only when a list already exists, and a null list stays null. Pages
         * must therefore be requested from 1 upward for the list to accumulate. The page is saved
         * under purchaseId before it is emitted.
         */
        fun videos(purchaseId: Long, videosUrl: String, page: Int): Single<ItemListPage<Video>> {
            return remoteApi.videos(videosUrl = videosUrl, page = page)
                .flatMap { itemListPage ->
                    // Save list to PurchaseManager
                    if (page == 1) {
                        PurchaseManager.lastPurchaseVideosFetch = ArrayList(itemListPage.items)
                    } else {
                        PurchaseManager.lastPurchaseVideosFetch = PurchaseManager.lastPurchaseVideosFetch?.plus(itemListPage.items)
                    }
                    VimeoOTTLocalStorage.PurchaseStorage.saveItems(purchaseId = purchaseId, content = itemListPage.items).toSingle { itemListPage }
                }
                .subscribeOn(Schedulers.io())
        }

        fun deletePurchase(purchaseId: Long): Completable {
            return VimeoOTTLocalStorage.PurchaseStorage.delete(purchaseId)
        }

        fun getExpiredPurchases(): Single<List<Purchase>> {
            return VimeoOTTLocalStorage.PurchaseStorage.getExpiredPurchases()
        }

        fun getPurchaseInfos(purchaseId: Long): Single<List<PurchaseItem>> {
            return VimeoOTTLocalStorage.PurchaseStorage.getPurchaseInfos(purchaseId)
        }

        fun getPurchaseInfoForVideo(videoId: Long): Single<PurchaseItem> {
            return VimeoOTTLocalStorage.PurchaseStorage.getPurchaseInfoForVideo(videoId)
        }

        fun getPurchasesFlowable(): Flowable<List<Purchase>> {
            return VimeoOTTLocalStorage.PurchaseStorage.getPurchasesFlowable()
        }

        fun getPurchasesDataSource(): DataSource.Factory<Int, Purchase> {
            return VimeoOTTLocalStorage.PurchaseStorage.getPurchasesDataSource()
        }
    }

    /**
     * Passes calls straight to offline-content storage, without product scoping; saves, updates
     * and deletes of OfflineVideo first log the id, and the status when it is available.
     */
    object OfflineContentApi {
        fun getAllVideos() = localStorage.offlineContent.all

        fun getAllAsLiveData() = localStorage.offlineContent.allAsLiveData()

        fun getAsFlowable(videoId: Long) = localStorage.offlineContent.getAsFlowable(videoId)

        fun firstWaitingConnectionDownload() = localStorage.offlineContent.firstWaitingConnectionDownload()

        fun firstQueuedDownload() = localStorage.offlineContent.firstQueuedDownload()

        fun countRunningDownloads() = localStorage.offlineContent.countRunningDownloads()

        /**
         * Records progress and status together; updateDownloadStatus changes the status alone.
         */
        fun updateDownload(id: Long, status: Int, currentBytes: Long, totalBytes: Long) {
            localStorage.offlineContent.updateDownload(id, status, currentBytes, totalBytes)
        }

        fun updateDownloadStatus(id: Long, status: Int) {
            localStorage.offlineContent.updateDownloadStatus(id, status)
        }

        fun get(offlineVideoId: Long) = localStorage.offlineContent.get(
            offlineVideoId = offlineVideoId
        )

        fun has(offlineVideoId: Long) = localStorage.offlineContent.has(
            offlineVideoId = offlineVideoId
        )

        fun hasCompleted(offlineVideoId: Long) = localStorage.offlineContent.hasCompleted(
            offlineVideoId = offlineVideoId
        )

        fun getOfflineSubtitles(offlineVideoId: Long): Single<List<OfflineSubtitle>> {
            return localStorage.offlineContent.getOfflineSubtitle(offlineVideoId)
        }

        fun getQueuedSubtitles(): Single<List<OfflineSubtitle>> {
            return localStorage.offlineContent.getQueuedSubtitles()
        }

        fun deleteAll() {
            localStorage.offlineContent.deleteAll()
        }

        fun save(offlineVideo: OfflineVideo) {
            infoLog("[DATABASE] - SAVING OfflineVideo - id:${offlineVideo.id}; status:${offlineVideo.status}")
            localStorage.offlineContent.save(offlineVideo)
        }

        fun update(offlineVideo: OfflineVideo) {
            infoLog("[DATABASE] - UPDATING OfflineVideo - id:${offlineVideo.id}; status:${offlineVideo.status}")
            localStorage.offlineContent.update(offlineVideo)
        }

        fun save(offlineSubtitle: OfflineSubtitle) {
            localStorage.offlineContent.save(offlineSubtitle)
        }

        fun delete(offlineVideo: OfflineVideo) {
            infoLog("[DATABASE] - DELETING OfflineVideo - id:${offlineVideo.id}; status:${offlineVideo.status}")
            localStorage.offlineContent.delete(offlineVideo)
        }

        fun delete(offlineVideoId: Long) {
            infoLog("[DATABASE] - DELETING OfflineVideo - id:${offlineVideoId};")
            localStorage.offlineContent.delete(offlineVideoId)
        }

        fun updateLicense(
            offlineVideoId: Long,
            licenseUrl: String?,
            merchant: String?,
            assetId: String?,
            expirationDate: Long,
            offlineLicenseId: ByteArray?
        ) {
            // License fields are passed by name, so they cannot be swapped by argument order.
            localStorage.offlineContent.updateLicense(
                offlineVideoId = offlineVideoId,
                licenseUrl = licenseUrl,
                merchant = merchant,
                assetId = assetId,
                expirationDate = expirationDate,
                offlineLicenseId = offlineLicenseId
            )
        }

        fun updateDownloadPath(id: Long, path: String) {
            localStorage.offlineContent.updateDownloadPath(id, path)
        }

        fun completedDownloads() = localStorage.offlineContent.completedDownloads()

        fun notCompletedDownloads() = localStorage.offlineContent.notCompletedDownloads()

        fun blockingGetNextDownloadOrder() = localStorage.offlineContent.blockingGetNextDownloadOrder()

        fun countOfflineVideos() = localStorage.offlineContent.countOfflineVideos()
    }

    /**
     * Defaults give 15 items per browse page and 50 per collection page; CollectionApiClient.items
     * decides which size a collection uses.
     */
    data class Settings(val browsePageSize: Int = 15, val collectionsPageSize: Int = 50)
}
