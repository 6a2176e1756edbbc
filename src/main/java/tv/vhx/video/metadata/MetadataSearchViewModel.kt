/*
 * Exposes a paged list of video items, built from a caller-supplied page loader, along with the
 * network state that every data source created for it shares. refresh and dispose act on whichever
 * source the factory created most recently.
 */
package tv.vhx.video.metadata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import androidx.paging.LivePagedListBuilder
import io.reactivex.Single
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item
import tv.vhx.util.NetworkState
import java.util.concurrent.TimeUnit

class MetadataSearchViewModel(
    videoDataSource: (Int) -> Single<ItemListPage<Item>> = { Single.never() },
    collectionDataSource: (Int) -> Single<ItemListPage<Item>> = { Single.never() }
) : ViewModel() {
    val networkState = MutableLiveData<NetworkState>()

    private val videoDataSourceFactory = MetadataSearchDataSource.Factory(
        { videoDataSource.invoke(it).delay(300, TimeUnit.MILLISECONDS) },
        networkState
    )

    val videos: LiveData<PagedList<Item>> =
        LivePagedListBuilder(videoDataSourceFactory, MetadataSearchDataSource.PAGE_SIZE).build()

    // Returns null if no source has been created yet. Otherwise invalidation makes paging create a
    // new source that starts again from page 1.
    fun refresh(): Unit? = videoDataSourceFactory.sourceLiveData.value?.invalidate()

    fun dispose(): Unit? = videoDataSourceFactory.sourceLiveData.value?.dispose()

    class Factory(
        private val videoDataSource: (Int) -> Single<ItemListPage<Item>>,
        private val collectionDataSource: (Int) -> Single<ItemListPage<Item>>
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MetadataSearchViewModel(videoDataSource, collectionDataSource) as T
    }
}
