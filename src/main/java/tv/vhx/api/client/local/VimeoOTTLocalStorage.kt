/*
 * Persists the catalog, purchases and offline downloads in the application database, with DAO
 * properties that look the database up on every access. Callers follow a chain: withProduct gives
 * a ProductStorage, which hands out CollectionStorage, VideoStorage and the shared
 * PurchaseStorage. Each of these wraps its reads and writes in RxJava Single or Completable, and
 * many of them move the work onto the io scheduler. Collections and videos are linked to their
 * parents by ItemRelationship rows that carry a position, and items() rebuilds both kinds into one
 * ordered list. A video save replaces the video's files, subtitles and metadata in one
 * transaction, and overwrites its play state only with newer data.
 */
package tv.vhx.api.client.local

import android.os.Handler
import android.util.SparseArray
import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.local.collection.CollectionDao
import tv.vhx.api.client.local.collection.CollectionEmbeddedDao
import tv.vhx.api.client.local.item.ItemRelationshipDao
import tv.vhx.api.client.local.product.ProductDao
import tv.vhx.api.client.local.purchase.PurchaseDao
import tv.vhx.api.client.local.purchase.PurchaseItemDao
import tv.vhx.api.client.local.video.MetadataDao
import tv.vhx.api.client.local.video.OfflineVideoDao
import tv.vhx.api.client.local.video.VideoDao
import tv.vhx.api.client.local.video.files.VideoFileDao
import tv.vhx.api.client.local.video.playstate.PlayStateDao
import tv.vhx.api.client.local.video.subtitle.OfflineSubtitleDao
import tv.vhx.api.client.local.video.subtitle.SubtitleDao
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionEmbedded
import tv.vhx.api.models.item.ChildTypes
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.ItemRelationship
import tv.vhx.api.models.item.ParentType
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.PurchaseItem
import tv.vhx.api.models.video.Metadata
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.models.video.subtitle.OfflineSubtitle
import tv.vhx.api.models.video.subtitle.Subtitle

object VimeoOTTLocalStorage {

    /**
     * Page length that CollectionStorage.saveItems uses to turn a page number and an in-page index
     * into an absolute position; changing it alters the positions given to pages saved afterwards.
     */
    var pageSize = 50

    val offlineContent = OfflineStorage

    val subtitleStorage = SubtitleStorage

    /**
     * Each DAO property is a getter, so the DAO is fetched from VHXApplication.database on every
     * access instead of being held by this object.
     */
    private val productDao: ProductDao
        get() = VHXApplication.database.products()

    internal val purchaseDao: PurchaseDao
        get() = VHXApplication.database.purchases()

    internal val purchaseInfoDao: PurchaseItemDao
        get() = VHXApplication.database.purchaseInfos()

    internal val collectionDao: CollectionDao
        get() = VHXApplication.database.collections()

    internal val collectionEmbeddedDao: CollectionEmbeddedDao
        get() = VHXApplication.database.collectionsEmbedded()

    internal val videoDao: VideoDao
        get() = VHXApplication.database.videos()

    internal val videoFileDao: VideoFileDao
        get() = VHXApplication.database.videoFiles()

    internal val subtitleDao: SubtitleDao
        get() = VHXApplication.database.subtitles()

    internal val playStateDao: PlayStateDao
        get() = VHXApplication.database.playStates()

    internal val metadataDao: MetadataDao
        get() = VHXApplication.database.metadata()

    private val offlineVideoDao: OfflineVideoDao
        get() = VHXApplication.database.offlineVideos()

    private val offlineSubtitleDao: OfflineSubtitleDao
        get() = VHXApplication.database.offlineSubtitles()

    internal val itemRelationshipDao: ItemRelationshipDao
        get() = VHXApplication.database.items()

    /**
     * Wipes the cached catalog tables in a fixed order. Any exception is logged to analytics and
     * not rethrown, so the tables after the failing one keep their rows. Purchases and downloads
     * are kept unless deleteOfflineContent is true.
     */
    fun clear(deleteOfflineContent: Boolean) {
        try {
            productDao.deleteAll()
            collectionDao.deleteAll()
            collectionEmbeddedDao.deleteAll()
            videoDao.deleteAll()
            videoFileDao.deleteAll()
            subtitleDao.deleteAll()
            playStateDao.deleteAll()
            if (deleteOfflineContent) clearOfflineContent()
        } catch (exception: Exception) {
            AnalyticsClient.logException(exception)
        }
    }

    /**
     * Removes purchase item links before purchases, then offline videos and offline subtitles.
     * When this is called directly rather than through clear, exceptions reach the caller.
     */
    fun clearOfflineContent() {
        purchaseInfoDao.deleteAll()
        purchaseDao.deleteAll()
        offlineVideoDao.deleteAll()
        offlineSubtitleDao.deleteAll()
    }

    /**
     * Reads one product by id, subscribed on the io scheduler.
     */
    fun getProduct(id: Long): Single<Product> {
        return VHXApplication.database.products().get(id).subscribeOn(Schedulers.io())
    }

    /**
     * Entry point of the storage chain; no database work happens until a method of the returned
     * ProductStorage is called.
     */
    fun withProduct(product: Product): ProductStorage {
        return ProductStorage(product)
    }

    /**
     * Builds a parent's children as one list ordered by each relationship's stored index. Both
     * relationship queries run inside one transaction so they read the same state, and the work
     * runs lazily on the io scheduler when the Single is subscribed.
     */
    internal fun items(parentId: Long, @ParentType parentType: Int): Single<List<Item>> {
        return Single.fromCallable {
            var items = emptyList<Item>()
            VHXApplication.database.runInTransaction {
                val collections = itemRelationshipDao.collectionItems(parentId, parentType)
                val collectionsCount = collections.size
                val videos = itemRelationshipDao.videoItems(parentId, parentType)
                val videosCount = videos.size
                // One loop over the longer list visits every row of both lists; the bounds checks
                // skip the shorter list once it runs out.
                val contentCount = maxOf(collectionsCount, videosCount)
                // SparseArray keeps its keys sorted ascending, so inserting by index sorts the
                // mixed items. Example: videos at indices 0 and 2 and a collection at 1 come out
                // as video, collection, video.
                val sortedContent = SparseArray<Item>(collections.size + videos.size)

                repeat(contentCount) { index ->
                    if (index < videosCount) {
                        val video = videos[index]
                        sortedContent.put(video.index, video.video)
                    }

                    // Within a step the collection is put after the video; when two rows share an
                    // index, only the entry put last remains.
                    if (index < collectionsCount) {
                        val collection = collections[index]
                        sortedContent.put(collection.index, collection.collection)
                    }
                }
                items = sortedContent.toList()
            }

            items
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Reads values by position, which SparseArray orders by ascending key, so the list follows the
     * order of the keys.
     */
    internal fun <T> SparseArray<T>.toList(): List<T> = (0 until size()).map { valueAt(it) }

    /**
     * Scope for storage operations under one product; it holds the product, but only store reads
     * it.
     */
    class ProductStorage(val product: Product) {

        /**
         * Scheduled directly on the io scheduler and not returned, so callers get no signal of
         * completion or failure.
         */
        fun store() {
            Schedulers.io().scheduleDirect {
                productDao.save(product)
            }
        }

        /**
         * Saves every collection of the page in one DAO call and emits the same page back, so the
         * call can sit inside a network chain.
         */
        fun storeItems(listPage: ItemListPage<Collection>): Single<ItemListPage<Collection>> {
            return Single.fromCallable {
                    collectionDao.save(*listPage.items.toTypedArray())
                    listPage
                }.subscribeOn(Schedulers.io())
        }

        fun collection(collectionId: Long): CollectionStorage {
            return CollectionStorage(collectionId)
        }

        /**
         * Only the id is kept, so this collection is not put in the cache and get() reads it from
         * the database.
         */
        fun collection(collection: Collection): CollectionStorage {
            return CollectionStorage(collection.id)
        }

        fun video(videoId: Long): VideoStorage {
            return VideoStorage(videoId)
        }

        /**
         * Unlike the collection overload, this fills the VideoStorage cache, so get() emits this
         * object without a database read.
         */
        fun video(video: Video): VideoStorage {
            return VideoStorage(video)
        }

        /**
         * Returns the shared PurchaseStorage object; purchases are not scoped to the product.
         */
        fun purchase(): PurchaseStorage {
            return PurchaseStorage
        }

    }

    // Relationships owned by a collection use parent type 1; child type 1 is a collection, 0 a video.
    class CollectionStorage(val collectionId: Long) {

        /**
         * Set only by save; reads through get() do not fill it.
         */
        private var cachedCollection: Collection? = null

        /**
         * Resolves the collection from the cache, or by zipping the collection row with its
         * embedded data. A missing or failing embedded lookup becomes an empty CollectionEmbedded,
         * so the embedded side never fails the zip.
         */
        private val asyncCollection: Single<Collection>
            get() {
                return cachedCollection?.let {
                    Single.just(it)
                } ?: run {
                    val asyncCollectionEmbedded = collectionEmbeddedDao.getByCollection(collectionId)
                        .toSingle(CollectionEmbedded())
                        .onErrorReturn { CollectionEmbedded() }
                    collectionDao
                        .get(collectionId)
                        .zipWith(asyncCollectionEmbedded, BiFunction { collection, embedded ->
                            collection.embedded = embedded
                            collection
                        })
                }
            }

        /**
         * Saves the collection and its embedded data in one transaction and returns the collection
         * argument. A trailer is saved as a video first so the embedded row can point to it by
         * trailerId and collectionId, and an embedded object that isEmpty is not written. When the
         * database is not open, the save is posted to a Handler to retry after 100 ms, and the
         * method returns without having written anything.
         */
        internal fun saveInternal(collection: Collection): Collection {
            if (VHXApplication.database.isOpen) {
                VHXApplication.database.runInTransaction {
                    collectionDao.save(collection)
                    collection.embedded?.let { embedded ->
                        embedded.trailer?.let { video ->
                            VideoStorage.save(video)
                            embedded.trailerId = video.id
                            embedded.collectionId = collection.id
                        }

                        if (!embedded.isEmpty()) {
                            collectionEmbeddedDao.save(embedded)
                        }
                    }
                }
            } else {
                Handler().postDelayed({ saveInternal(collection) }, 100)
            }

            return collection
        }

        fun get(): Single<Collection> {
            return asyncCollection.subscribeOn(Schedulers.io())
        }

        /**
         * Caches the collection first, so later get, items and saveItems calls on this instance
         * use it without a read. Single.just receives saveInternal's result, so the write happens
         * when save is called, and subscribing only emits that result.
         */
        fun save(collection: Collection): Single<Collection> {
            this.cachedCollection = collection
            return Single.just(saveInternal(collection)).subscribeOn(Schedulers.io())
        }

        /**
         * Resolves the collection first, then loads its children through the outer items with
         * parent type 1.
         */
        fun items(): Single<List<Item>> {
            return asyncCollection.flatMap {
                items(it.id, 1)
            }
        }

        /**
         * Returns videos only, in the order the DAO gives them; rows whose video is null are
         * dropped.
         */
        fun videos(): Single<List<Video>> {
            return asyncCollection.map { collection ->
                itemRelationshipDao.videoItems(collection.id, 1).mapNotNull { it.video }
            }
        }

        /**
         * Stores one page of mixed children with their positions, then emits the page. Position is
         * the index plus (page - 1) * pageSize: with the default pageSize of 50, item 4 on page 3
         * gets 104. Items that are neither a Collection nor a Video get no relation, but they
         * still use up an index.
         */
        fun saveItems(listPage: ItemListPage<Item>, page: Int = 1): Single<ItemListPage<Item>> {
            return asyncCollection.flatMap { collection ->
                val videos = ArrayList<Video>(listPage.items.size)
                val collections = ArrayList<Collection>(listPage.items.size)
                // Built in item order with null placeholders, so this list lines up with
                // listPage.items until filterNotNull drops the nulls.
                val relations = ArrayList<ItemRelationship?>(listPage.items.size).apply {
                    listPage.items.forEachIndexed { index, item ->
                        val type = when (item) {
                            is Collection -> {
                                collections.add(item)
                                ChildTypes.COLLECTION
                            }
                            is Video -> {
                                videos.add(item)
                                ChildTypes.VIDEO
                            }
                            else -> null
                        }

                        val relation = type?.let {
                            val positionOffset = (page - 1) * pageSize
                            ItemRelationship(collection.id, item.id, 1, type, index + positionOffset)
                        }

                        add(relation)
                    }
                }

                // The parent collection is saved again along with its children, so its row is
                // written in the same chain as the new relations.
                val saveCollections = Completable.fromAction {
                   saveInternal(collection)
                   collections.forEach { saveInternal(it) }
                }

                val saveVideos = Completable.fromAction {
                    videos.forEach { video -> VideoStorage.save(video) }
                }

                val saveRelations = Completable.fromAction {
                    itemRelationshipDao.save(*relations.filterNotNull().toTypedArray())
                }

                // Runs the collection, video and relation steps in sequence; a failure stops the
                // later steps and fails the Single.
                saveCollections
                    .andThen(saveVideos)
                    .andThen(saveRelations)
                    .toSingleDefault(listPage)
            }
        }

        /**
         * Removes every relationship owned by this collection; the collection row and the child
         * rows stay.
         */
        fun clearItems(): Completable {
            return Completable.fromCallable {
                itemRelationshipDao.deleteAll(collectionId, 1)
            }.subscribeOn(Schedulers.io())
        }

        /**
         * Emits true when the DAO counts at least one relation that matches this collection, the
         * item's id and the item's child type.
         */
        fun collectionContains(item: Item): Single<Boolean> {
            return itemRelationshipDao.contains(collectionId, 1, item.id, ChildTypes.fromItem(item))
                .map { it > 0 }
                .subscribeOn(Schedulers.io())
        }

        fun deleteItem(item: Item): Completable {
            return Completable.fromAction {
                itemRelationshipDao.delete(collectionId, 1, item.id, ChildTypes.fromItem(item))
            }.subscribeOn(Schedulers.io())
        }

        /**
         * Appends the item after the current children, so with 3 existing relations it gets index
         * 3. The count and the save run inside one transaction.
         */
        fun addItem(item: Item): Completable {
            return Completable.fromAction {
               VHXApplication.database.runInTransaction {
                   val index = itemRelationshipDao.count(collectionId, 1)
                   val relation = ItemRelationship(collectionId, item.id, 1, ChildTypes.fromItem(item), index)
                   itemRelationshipDao.save(relation)
               }
            }.subscribeOn(Schedulers.io())
        }
    }

    /**
     * Handle for one video, opened either by id or by a video object that fills the cache.
     */
    class VideoStorage {

        /**
         * Used when no video is cached, and as the owner id of a play state created in
         * updatePlayState.
         */
        var videoId = 0L
        private var cachedVideo: Video? = null

        constructor(videoId: Long) {
            this.videoId = videoId
        }

        constructor(video: Video) {
            this.cachedVideo = video
            this.videoId = video.id
        }

        /**
         * Each access builds a new Single from the cache or from a database query. Success stores
         * the video in cachedVideo, so after the first successful read later reads skip the query.
         */
        private val asyncVideo: Single<Video>
            get() {
                val asyncVideo = cachedVideo?.let {
                    Single.just(it)
                } ?: queryDatabase(videoId)

                return asyncVideo.doOnSuccess { cachedVideo = it }.subscribeOn(Schedulers.io())
            }

        /**
         * Loads the video row, then fills cast, crew, release dates, ratings, genres, tags and the
         * canonical collection from their own tables inside one transaction.
         */
        private fun queryDatabase(videoId: Long): Single<Video> {
            return videoDao.get(videoId)
                .map { video ->
                    VHXApplication.database.runInTransaction {
                        video.cast = metadataDao.getCastMembers(video.id)
                        video.crew = metadataDao.getCrewMembers(video.id)
                        video.releaseDates = metadataDao.getReleaseDates(video.id)
                        video.ratings = metadataDao.getRatings(video.id)
                        video.genres = metadataDao.getGenres(video.id)
                        video.tags = metadataDao.getTags(video.id)
                        video.canonicalCollection = metadataDao.getCanonicalCollection(video.id)
                    }

                    video
                }
        }

        fun get(): Single<Video> {
            return asyncVideo
        }

        /**
         * Updates the cache before the write runs, so get() sees the new value even while the
         * write is still pending or after it fails.
         */
        fun saveAsync(value: Video): Single<Video> {
            cachedVideo = value
            return Single.fromCallable {
                save(value)
                value
            }.subscribeOn(Schedulers.io())
        }

        fun subtitles(): Single<List<Subtitle>> {
            return asyncVideo.flatMap {
                subtitleDao.listByVideo(it.id)
            }
        }

        fun playState(): Single<PlayState> {
            return asyncVideo.flatMap {
                playStateDao.getByVideo(it.id)
            }
        }

        /**
         * Saves playback progress given in milliseconds as whole seconds: a timecode of 90500
         * stores 90. If loading the video or its play state fails, a new state is built for
         * videoId with the cached video's duration, or 0. A null duration keeps the stored
         * duration, and timestamp records the save time in seconds.
         */
        fun updatePlayState(timecode: Long, duration: Long? = null): Completable {
            return playState()
                .onErrorReturn { PlayState(videoId = videoId, durationInSeconds = cachedVideo?.duration?.seconds ?: 0) }
                .flatMapCompletable { state ->
                    state.timeCodeInSeconds = TimeUnit.MILLISECONDS.toSeconds(timecode)
                    state.durationInSeconds = duration?.let { TimeUnit.MILLISECONDS.toSeconds(it) } ?: state.durationInSeconds
                    state.timestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())

                    Completable.fromAction {
                        playStateDao.save(state)
                    }
                }.subscribeOn(Schedulers.io())
        }

        companion object {

            /**
             * Writes a video and its dependent rows in one transaction. The local play state is
             * read first and blocks the calling thread, and a default PlayState is used when that
             * read fails.
             */
            fun save(video: Video) {
                val localPlayState = playStateDao.getByVideo(video.id)
                    .onErrorReturn { PlayState() }
                    .blockingGet()

                VHXApplication.database.runInTransaction {
                    videoDao.save(video)
                    // The incoming play state is saved only when its timestamp is greater than the
                    // local one: with a local timestamp of 1000, an incoming 1200 is saved, while
                    // an incoming 1000 or 900 keeps the local row.
                    video.playState?.takeIf { it.timestamp > localPlayState.timestamp }?.let { playState ->
                        playStateDao.save(playState.copy(videoId = video.id))
                    }

                    // Files and subtitles are replaced as a whole: the video's old rows are
                    // deleted, and each new row is tagged with the video id before it is inserted.
                    videoFileDao.deleteByVideo(video.id)
                    videoFileDao.save(*video.videoEmbedded.files.onEach { it.videoId = video.id }.toTypedArray())

                    subtitleDao.deleteByVideo(video.id)
                    subtitleDao.save(*video.tracks.subtitles.onEach { it.videoId = video.id }.toTypedArray())

                    // The canonical collection is stored as a relation row keyed to the video, and
                    // its parent, when present, is also saved as a collection row.
                    video.canonicalCollection?.let { collection ->
                        val relation = Metadata.CanonicalCollectionRelation(
                            id = collection.id,
                            videoId = video.id,
                            parentCollectionId = collection.parent?.id,
                            name = collection.name,
                            href = collection.href
                        )

                        collection.parent?.let { collectionDao.save(it) }
                        metadataDao.save(relation)
                    }

                    // Each metadata list replaces the video's old rows and is tagged with the video
                    // id before saving; a null list leaves existing rows untouched.
                    video.cast?.let { metadataDao.deleteCastMembers(video.id); metadataDao.save(*it.onEach { cast -> cast.parentId = video.id }.toTypedArray()) }
                    video.crew?.let { metadataDao.deleteCrewMembers(video.id); metadataDao.save(*it.onEach { crewMember -> crewMember.parentId = video.id }.toTypedArray()) }
                    video.releaseDates?.let { metadataDao.deleteReleaseDates(video.id); metadataDao.save(*it.onEach { releaseDate -> releaseDate.parentId = video.id }.toTypedArray()) }
                    video.ratings?.let { metadataDao.deleteRatings(video.id); metadataDao.save(*it.onEach { rating -> rating.parentId = video.id }.toTypedArray()) }
                    video.genres?.let { metadataDao.deleteGenres(video.id); metadataDao.save(*it.onEach { genre -> genre.parentId = video.id }.toTypedArray()) }
                    video.tags?.let { metadataDao.deleteTags(video.id); metadataDao.save(*it.onEach { tag -> tag.parentId = video.id }.toTypedArray()) }
                }
            }
        }
    }

    /**
     * Shared purchase storage; the reads that return a DAO result directly leave its threading
     * unchanged.
     */
    object PurchaseStorage {

        val purchasesCount: Single<Int>
            get() {
                return purchaseDao.count().subscribeOn(Schedulers.io())
            }

        fun get(purchaseId: Long): Single<Purchase> {
            return purchaseDao.get(purchaseId)
        }

        fun getPurchasesFlowable(): Flowable<List<Purchase>> {
            return purchaseDao.getAllAsFlowable()
        }

        fun getPurchasesDataSource(): DataSource.Factory<Int, Purchase> {
            return purchaseDao.getPurchasesDataSource()
        }

        /**
         * Upsert: tries an update first and inserts only when the update changed no rows.
         */
        fun save(purchase: Purchase): Completable {
            return Completable.fromAction {
                if (purchaseDao.update(purchase) == 0) {
                    purchaseDao.save(purchase)
                }
            }.subscribeOn(Schedulers.io())
        }

        /**
         * Applies the same update-or-insert to each purchase in list order, inside one action.
         */
        fun save(purchases: List<Purchase>): Completable {
            return Completable.fromAction {
                purchases.forEach { purchase ->
                    if (purchaseDao.update(purchase) == 0) {
                        purchaseDao.save(purchase)
                    }
                }
            }.subscribeOn(Schedulers.io())
        }

        /**
         * Loads the purchase's item links first. Then, in one transaction, it deletes the offline
         * copies of linked items whose type is "video" and deletes the purchase row. Items of
         * other types keep their offline rows.
         */
        fun delete(purchaseId: Long): Completable {
            return purchaseInfoDao.getForPurchase(purchaseId).flatMapCompletable { itemInfos ->
                Completable.fromAction {
                    VHXApplication.database.runInTransaction {
                        itemInfos.filter { it.itemType == "video" }.forEach { offlineContent.delete(it.itemId) }
                        purchaseDao.delete(purchaseId)
                    }
                }
            }.subscribeOn(Schedulers.io())
        }

        fun getExpiredPurchases() : Single<List<Purchase>> {
            return purchaseDao.getExpiredPurchases().subscribeOn(Schedulers.io())
        }

        /**
         * Links each item to the purchase by id in one DAO call; the item's type is not passed
         * here.
         */
        fun saveItems(purchaseId: Long, content: List<Item>): Completable {
            return Completable.fromAction {
                purchaseInfoDao.saveItems(*content.map { PurchaseItem(purchaseId, it.id) }.toTypedArray())
            }.subscribeOn(Schedulers.io())
        }

        fun getPurchaseInfos(purchaseId: Long): Single<List<PurchaseItem>> {
            return purchaseInfoDao.getForPurchase(purchaseId)
        }

        fun getPurchaseInfoForVideo(itemId: Long): Single<PurchaseItem> {
            return purchaseInfoDao.getForItem(itemId)
        }
    }

    /**
     * Reads one subtitle by id, with no scheduler applied.
     */
    object SubtitleStorage {
        fun get(subtitleId: Long): Single<Subtitle> {
            return subtitleDao.get(subtitleId)
        }
    }

    /**
     * Passes calls straight to the offline video and subtitle DAOs. None of these methods applies
     * a scheduler, so threading is left to the caller.
     */
    object OfflineStorage {

        val all: Single<List<OfflineVideo>>
            get() = offlineVideoDao.all()

        fun allAsLiveData(): LiveData<List<OfflineVideo>> =
            offlineVideoDao.allAsLiveData()

        fun getAsFlowable(videoId: Long): Flowable<OfflineVideo> =
            offlineVideoDao.getAsFlowable(videoId)

        fun firstWaitingConnectionDownload(): Single<OfflineVideo> =
            offlineVideoDao.firstWaitingConnectionDownload()

        fun firstQueuedDownload(): Single<OfflineVideo> =
            offlineVideoDao.firstQueuedDownload()

        /**
         * Returns a plain Int, so it blocks the calling thread until the count is read.
         */
        fun countRunningDownloads(): Int =
            offlineVideoDao.countRunningDownloads()

        /**
         * Updates the status and byte progress of one download row in a single DAO call.
         */
        fun updateDownload(id: Long, status: Int, currentBytes: Long, totalBytes: Long) {
            offlineVideoDao.updateDownload(id, status, currentBytes, totalBytes)
        }

        fun updateDownloadStatus(id: Long, status: Int) {
            offlineVideoDao.updateStatus(id, status)
        }

        fun get(offlineVideoId: Long): Single<OfflineVideo> = offlineVideoDao.get(offlineVideoId)

        fun has(offlineVideoId: Long): Single<Boolean> = offlineVideoDao.has(offlineVideoId)

        fun hasCompleted(offlineVideoId: Long): Single<Boolean> = offlineVideoDao.hasCompleted(offlineVideoId)

        fun getOfflineSubtitle(offlineVideoId: Long): Single<List<OfflineSubtitle>> =
            offlineSubtitleDao.getByOfflineVideoId(offlineVideoId)

        fun getQueuedSubtitles(): Single<List<OfflineSubtitle>> = offlineSubtitleDao.getQueuedSubtitles()

        fun deleteAll() = offlineVideoDao.deleteAll()

        fun save(offlineVideo: OfflineVideo) = offlineVideoDao.save(offlineVideo)

        fun update(offlineVideo: OfflineVideo) = offlineVideoDao.update(offlineVideo)

        fun save(offlineSubtitle: OfflineSubtitle) = offlineSubtitleDao.save(offlineSubtitle)

        fun delete(offlineVideo: OfflineVideo) = offlineVideoDao.delete(offlineVideo)

        fun delete(offlineVideoId: Long) = offlineVideoDao.delete(offlineVideoId)

        fun completedDownloads(): Single<List<OfflineVideo>> = offlineVideoDao.completedDownloads()

        fun notCompletedDownloads(): Single<List<OfflineVideo>> = offlineVideoDao.notCompletedDownloads()

        /**
         * Forwards the license fields for one offline video unchanged; the nullable values are
         * passed through as given.
         */
        fun updateLicense(offlineVideoId: Long,
                          licenseUrl: String?,
                          merchant: String?,
                          assetId: String?,
                          expirationDate: Long,
                          offlineLicenseId: ByteArray?) {
            offlineVideoDao.updateLicense(offlineVideoId,
                licenseUrl,
                merchant,
                assetId,
                expirationDate,
                offlineLicenseId)
        }

        fun updateDownloadPath(offlineVideoId: Long, path: String) {
            offlineVideoDao.updatePath(offlineVideoId, path)
        }

        /**
         * Blocking read, on the caller's thread, of the order value for the next download.
         */
        fun blockingGetNextDownloadOrder(): Int = offlineVideoDao.blockingGetNextDownloadOrder()

        fun countOfflineVideos(): Single<Int> = offlineVideoDao.count()
    }
}
