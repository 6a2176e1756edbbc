/*
 * Declares the app's HTTP endpoints as a Retrofit interface, from which Retrofit generates the
 * actual calls. Each request returns an RxJava Single carrying the decoded body, or a Completable
 * that only signals success or failure. Most calls scope their results with a product URL that is
 * sent with encoded = true, so Retrofit inserts it as given without percent-encoding it again.
 * Paged endpoints return an ItemListPage and start at page 1 unless told otherwise. Methods with
 * an @Url parameter take an address from the caller in place of a fixed path.
 */
package tv.vhx.api

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.User
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.VideoFile
import tv.vhx.api.models.video.comment.Comment

interface ApiServices {

    companion object {
        /**
         * Default per_page for getWatching, so one request returns up to 50 resume items.
         */
        const val RESUME_PAGE_SIZE = 50
        /**
         * Default per_page for getWatchlist, which is large enough that the first page usually
         * holds the whole list.
         */
        const val WATCHLIST_PAGE_SIZE = 500
    }

    // region User

    @GET("/me/")
    fun fetchUserDetails(): Single<User>

    // endregion


    // region Watching / Resume

    /**
     * Fetch the list of resume videos for a product
     * @param _productUrl Product URL
     * @param _pageNumber Page number
     * @param _itemCount Number of items per page
     */
    @GET("/me/watching")
    fun getWatching(
        @Query("product", encoded = true) _productUrl: String,
        @Query("per_page") _itemCount: Int = RESUME_PAGE_SIZE,
        @Query("page") _pageNumber: Int = 1
    ): Single<ItemListPage<Item>>

    /**
     * Fetch the list of resume videos for a specific collection.
     * @param _collectionId Collection ID
     */
    @GET("/collections/{id}/watching")
    fun getResumeFromCollection(
        @Path("id") _collectionId: Long
    ): Single<ItemListPage<Video>>

    // endregion


    // region Watchlist

    @GET("/me/watchlist?show_all=true")
    fun getWatchlist(
        @Query("product", encoded = true) _productUrl: String,
        @Query("per_page") _itemCount: Int = WATCHLIST_PAGE_SIZE,
        @Query("page") _pageNumber: Int = 1
    ): Single<ItemListPage<Item>>

    /**
     * The map becomes the request body, with each key turned into a field of that body.
     */
    @PUT("/me/watchlist")
    fun addToWatchlist(
        @Body _params: Map<String, String>
    ): Completable

    /**
     * Retrofit leaves out a query parameter whose value is null, so a caller can pass only a video
     * or only a collection.
     */
    @DELETE("/me/watchlist")
    fun removeFromWatchlist(
        @Query("video") _videoIdentifier: String?,
        @Query("collection") _collectionIdentifier: String?
    ): Completable

    /** The position reached in a video, in whole seconds, as {"timecode": seconds}. */
    @PUT("/videos/{id}/play_state")
    fun updatePlayState(
        @Path("id") _videoId: Long,
        @Body _params: Map<String, Long>
    ): Completable

    // endregion


    // region Collections

    @GET("/browse?show_all=true")
    fun getBrowse(
        @Query("product", encoded = true) _productUrl: String,
        @Query("page") _pageNumber: Int,
        @Query("per_page") _itemCount: Int
    ): Single<ItemListPage<Collection>>

    /**
     * Fetches one collection by numeric id, scoped to the given product.
     */
    @GET("/collections/{id}")
    fun fetchCollectionInfo(
        @Path("id") _collectionId: Long,
        @Query("product", encoded = true) _productUrl: String
    ): Single<Collection>

    /**
     * The caller's URL replaces the path, and page is appended to it as a query parameter.
     */
    @GET
    fun packageVideos(
        @Url _pageUrl: String,
        @Query("page") _pageNumber: Int = 1
    ): Single<ItemListPage<Video>>

    // endregion


    // region Videos

    @GET("/videos/{id}")
    fun fetchVideoInfo(
        @Path("id") _videoId: Long,
        @Query("product", encoded = true) _productUrl: String
    ): Single<Video>

    /**
     * If the collection id is null, the collection parameter is left out and only the video and
     * product are sent.
     */
    @GET("/videos/{id}/up_next")
    fun fetchUpNextVideos(
        @Path("id") _videoId: Long,
        @Query("collection") _collectionId: Long?,
        @Query("product", encoded = true) _productUrl: String
    ): Single<List<Video>>

    /**
     * Expects the response at this URL to be a JSON array of video files.
     */
    @GET
    fun fetchVideoUrl(
        @Url _url: String
    ): Single<List<VideoFile>>

    // endregion


    // region Search

    @GET("/collections")
    fun searchForCollections(
        @Query("product", encoded = true) _productUrl: String,
        @Query("query") _query: String,
        @Query("page") _pageNumber: Int = 1
    ): Single<ItemListPage<Item>>

    /**
     * Same query and paging as searchForCollections, but run against videos.
     */
    @GET("/videos")
    fun searchForVideos(
        @Query("product", encoded = true) _productUrl: String,
        @Query("query") _query: String,
        @Query("page") _pageNumber: Int = 1
    ): Single<ItemListPage<Item>>

    /**
     * Each filter left null is dropped, so a call with only defaults sends metadata_search=1 and
     * page=1.
     */
    @GET("/videos?metadata_search=1")
    fun metadataSearch(
        @Query("product", encoded = true) _productUrl: String? = null,
        @Query("casts") _cast: String? = null,
        @Query("crew") _crew: String? = null,
        @Query("genres") _genre: String? = null,
        @Query("tags") _tag: String? = null,
        @Query("page") _pageNumber: Int = 1
    ): Single<ItemListPage<Item>>

    /**
     * Pages through the given URL for one site, 50 results per page by default.
     */
    @GET
    fun getBrowseItems(
        @Url _pageUrl: String,
        @Query("site") _backofficeId: String,
        @Query("page") _pageNumber: Int,
        @Query("per_page") _resultsPerPage: Int = 50
    ): Single<ItemListPage<Item>>

    /**
     * Sends extras=true unless told otherwise, 50 results per page by default.
     */
    @GET
    fun fetchSubCollections(
        @Url _pageUrl: String,
        @Query("product", encoded = true) _productUrl: String,
        @Query("page") _pageNumber: Int,
        @Query("per_page") _resultsPerPage: Int = 50,
        @Query("extras") _extras: Boolean = true
    ): Single<ItemListPage<Item>>

    // endregion


    // region Comments

    @GET
    fun fetchComments(
        @Url _commentsUrl: String,
        @Query("page") _pageNumber: Int,
        @Query("per_page") _resultsPerPage: Int = 50
    ): Single<ItemListPage<Comment>>

    /**
     * Loads one comment from a full URL rather than from an id.
     */
    @GET
    fun fetchComment(@Url _commentUrl: String): Single<Comment>

    /**
     * Only success or failure comes back; no body is decoded.
     */
    @DELETE("/comments/{id}")
    fun deleteComment(@Path("id") _commentId: Long): Completable

    // endregion


    // region Reporting

    @FormUrlEncoded
    @POST("/comments/{id}/report")
    fun reportComment(
        @Path("id") _commentId: Long,
        @Field("unnecessary") _reason: String? = null
    ): Completable

    // endregion

}
