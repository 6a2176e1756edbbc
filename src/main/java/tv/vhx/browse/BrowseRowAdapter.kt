/*
 * The adapter fills one horizontal browse row for a collection: the first time it is attached to a
 * RecyclerView it loads the collection's items from the API, then copies them into a private
 * dataSet only while the list is idle. View types choose between item cards, extra-file cards and
 * a trailing see-more cell, while featured rows use a device-specific featured layout. Attaching
 * starts update tasks and a scroll listener that applies any items held back during scrolling, and
 * detaching stops them. The items setter, the API load and the scroll listener all apply data
 * through updateDataSet on the main thread.
 */
package tv.vhx.browse

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.item.Item
import tv.vhx.collection.ExtraFileViewHolder
import tv.vhx.extension.inflate
import tv.vhx.util.Device
import tv.vhx.util.SizeHelper
import tv.vhx.watching.ResumeManager

private const val CELL = 0
private const val SEE_MORE = 1
private const val EXTRA_FILE = 2

/**
 * A non-featured row with more than this many entries shows only this many plus one see-more cell
 * at index 20, so 35 items give a count of 21.
 */
const val SEE_MORE_LIMIT = 20

class BrowseRowAdapter(
    val product: Product,
    val collection: Collection,
    private var onActionListener: BrowseAdapter.OnActionListener? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts with three nulls so the row shows three empty placeholder cells until items arrive,
     * and each of them is bound with a null item.
     */
    private var dataSet: MutableList<Item?> = mutableListOf(null, null, null)
    private var rowPosition = -1

    var useFeatureLayout = collection.isFeatured

    /**
     * ResumeManager's collection id marks the continue-watching row.
     */
    private val isContinueWatching = collection.id == ResumeManager.RESUME_COLLECTION_FAKE_ID
    private var onScrollListener: RecyclerView.OnScrollListener? = null

    private var loadedItems = false
    private var isLoading = false

    private var browseRowUpdateTask: BrowseRowUpdateTask? = null
    var browseFeaturedRowTimerTask: BrowseFeaturedRowTimerTask? = null
    var attachedRecyclerView: RecyclerView? = null

    /**
     * The setter posts to the attached RecyclerView so dataSet changes only on the UI thread; when
     * nothing is attached no post happens, and onAttachedToRecyclerView applies the stored value
     * later.
     */
    var items: List<Item> = listOf()
        set(value) {
            field = value
            attachedRecyclerView?.post{ updateDataSet(value) }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // The featured branch picks its layout by device type alone, but the holder class below
        // still follows viewType.
        val view = if (useFeatureLayout) { // Feature Card Cells
            val layout = when (Device.type) {
                Device.Type.TABLET -> R.layout.featured_tablet_collection_cell
                else -> R.layout.featured_collection_cell
            }

            parent.inflate(layout)
        } else { // Landscape Cards Cells
            val layout = when (viewType) {
                CELL -> R.layout.browse_item
                EXTRA_FILE -> R.layout.browse_extra_file_item
                else -> R.layout.see_more_cell
            }

            parent.inflate(layout).apply {
                // Non-featured cells take a fixed width from SizeHelper whatever the parent's
                // size.
                layoutParams.width = SizeHelper.getBrowseItemWidth(parent.context)
            }
        }

        return when (viewType) {
            EXTRA_FILE ->
                ExtraFileViewHolder(view, Screen.BROWSE) { onActionListener?.onForbiddenAction() }
            else -> BrowseItemHolder(view, useFeatureLayout, onActionListener)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {

            // Only real items carry the continue-watching flag; a position past the end of dataSet
            // binds an empty cell.
            CELL -> if (position < dataSet.size) {
                (holder as? BrowseItemHolder)
                    ?.bind(dataSet[position], rowPosition, collection.id, isContinueWatching)
            } else {
                (holder as? BrowseItemHolder)?.bind(null, rowPosition, collection.id, false)
            }

            // If the entry is not an ExtraFile or the holder has another type, the holder stays
            // unbound.
            EXTRA_FILE -> {
                (dataSet[position] as? ExtraFile)?.let {
                    (holder as? ExtraFileViewHolder)?.bind(it)
                }
            }

            else -> (holder as? BrowseItemHolder)?.bind(null, rowPosition, collection.id, false)
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)

        when (holder.itemViewType) {
            CELL -> (holder as? BrowseItemHolder)?.clear()
            EXTRA_FILE -> (holder as? ExtraFileViewHolder)?.clear()
        }
    }

    override fun getItemCount(): Int = if (!useFeatureLayout && dataSet.size > SEE_MORE_LIMIT) SEE_MORE_LIMIT + 1 else dataSet.size

    override fun getItemViewType(position: Int): Int {

        return when {
            // The see-more check runs first, so index 20 becomes see-more even when that entry is
            // an ExtraFile.
            !useFeatureLayout && dataSet.size > SEE_MORE_LIMIT && position == SEE_MORE_LIMIT -> SEE_MORE
            dataSet.getOrNull(position) is ExtraFile -> EXTRA_FILE
            else -> CELL
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        this.attachedRecyclerView = recyclerView

        // The first attach starts the network load; later attaches reuse the stored items and
        // restart the tasks.
        if (!loadedItems) {
            loadItems()
        } else {
            recyclerView.post{ updateDataSet(items) }
            startUpdateTasks()
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)

        // Runs before the reference is cleared, because stopUpdateTasks needs attachedRecyclerView
        // to remove the scroll listener.
        stopUpdateTasks()
        this.attachedRecyclerView = null
    }

    override fun equals(other: Any?): Boolean {
        if (other !is BrowseRowAdapter) {
            return false
        } else {
            // Equality compares self link hrefs; an adapter whose collection has no self link
            // equals nothing, not even itself.
            val one = collection.links.self?.href ?: return false
            val two = other.collection.links.self?.href

            return one == two
        }
    }

    private fun loadItems() {
        synchronized(isLoading) {
            // isLoading is set on subscribe and cleared on terminate, so repeated attaches during
            // a request do not start another one. The filter drops empty responses, which leaves
            // the placeholders, items and loadedItems unchanged, so a later attach tries again.
            if (!isLoading) {
                VimeoOTTApiClient.product(product)
                    .collection(collection)
                    .items()
                    .filter { !it.items.isEmpty() }
                    .doOnSubscribe { isLoading = true }
                    .doOnTerminate { isLoading = false }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        items = it.items
                        loadedItems = true
                        // Tasks start only if the row is still attached; otherwise the next attach
                        // starts them.
                        if (attachedRecyclerView != null) startUpdateTasks()

                    }, {
                        onActionListener?.onError()
                    })
            }
        }
    }

    private fun setupOnScrollViewListener() {
        // Reusing the stored listener means the remove-then-add below never registers two copies.
        val listener = onScrollListener ?: object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // A drag by the user invalidates the featured timer task.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    browseFeaturedRowTimerTask?.invalidate()
                }

                // When scrolling stops, this applies any items that updateDataSet skipped while
                // the list was moving.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && dataSet != items) {
                    updateDataSet(items)
                }

            }
        }
        onScrollListener = listener
        attachedRecyclerView?.apply { removeOnScrollListener(listener); addOnScrollListener(listener) }
    }

    fun getItemAt(position: Int): Item? = dataSet.getOrNull(position)

    fun startUpdateTasks() {
        // Featured rows also run a BrowseRowUpdateTask, which is reused across restarts, and a new
        // BrowseFeaturedRowTimerTask after the old one is destroyed; either branch needs
        // loadedItems.
        if (useFeatureLayout && loadedItems) {
            (browseRowUpdateTask?: BrowseRowUpdateTask(this)).also {
                browseRowUpdateTask = it
                it.start()
            }

            browseFeaturedRowTimerTask?.destroy()
            browseFeaturedRowTimerTask = attachedRecyclerView?.let { recyclerView ->
                BrowseFeaturedRowTimerTask.create(recyclerView)
            }

            setupOnScrollViewListener()
        } else if (loadedItems) {
            setupOnScrollViewListener()
        }
    }

    fun stopUpdateTasks() {
        browseRowUpdateTask?.stop()
        browseFeaturedRowTimerTask?.destroy()

        onScrollListener?.let { listener ->
            attachedRecyclerView?.removeOnScrollListener(listener)
        }
    }

    /**
     * This value is passed to every holder on bind and stays -1 until it is set.
     */
    fun bindAdapterToRow(rowPosition: Int) {
        this.rowPosition = rowPosition
    }

    private fun updateDataSet(newList: List<Item?>) {
        // The list is replaced only when attached, idle and different; otherwise the update is
        // dropped and the scroll listener retries once the list is idle.
        if (attachedRecyclerView?.let { recyclerView ->
            recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE && dataSet != newList
            } == true) {

            // dataSet keeps the same list instance, and notifyDataSetChanged redraws the whole row
            // because nothing computes a diff.
            dataSet.clear()
            dataSet.addAll(newList)
            notifyDataSetChanged()
        }
    }
}
