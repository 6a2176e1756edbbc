/*
 * Renders a collection's description and its two action buttons, and reports taps to the screen
 * through [onActionListener] as an ActionType. Setting [collection] redraws the row. A
 * start-watching tap checks permission first, then loads the items to play on an Rx chain whose
 * result is delivered on the main thread. Pending loads are held in [disposables] until [dispose]
 * drops them.
 */
package tv.vhx.ui.collections

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.descriptionPlainText
import tv.vhx.api.models.video.Video
import tv.vhx.branded.getBrandedProductApiClient
import tv.vhx.permission.PermissionManager
import tv.vhx.util.ui.theme.ThemeManager

/**
 * The collection page's detail row: the description, and buttons to start watching (the video in progress,
 * else the first one, over a series' seasons) and to watch the trailer when there is one.
 */
class CollectionDetailView(context: Context) : LinearLayout(context) {

    sealed class ActionType {
        object WatchTrailer : ActionType()
        class StartWatching(val watchList: List<Item>) : ActionType()
        object PermissionRequired : ActionType()
    }

    /**
     * Every assignment reruns [refresh], even of the same collection, so the text and the trailer
     * button always follow it.
     */
    var collection: Collection? = null
        set(value) {
            field = value
            refresh()
        }

    var onActionListener: ((ActionType) -> Unit)? = null

    private val description = TextView(context)
    private val startWatchingButton = Button(context)
    private val trailerButton = Button(context)
    private val disposables = CompositeDisposable()

    init {
        orientation = VERTICAL
        layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        val padding = resources.getDimensionPixelSize(R.dimen.collection_header_padding)
        setPadding(padding, padding, padding, 0)
        description.setTextColor(ThemeManager.getAttributeColor(context, R.attr.secondaryTextColor))
        addView(description)
        startWatchingButton.setText(R.string.item_details_start_watching_button)
        startWatchingButton.setOnClickListener { startWatching() }
        addView(startWatchingButton)
        trailerButton.setText(R.string.item_details_watch_trailer_button)
        trailerButton.setOnClickListener { onActionListener?.invoke(ActionType.WatchTrailer) }
        addView(trailerButton)
    }

    fun refresh() {
        description.text = collection?.descriptionPlainText
        // A missing collection or trailer id counts as 0, so the button shows only for a positive
        // id.
        trailerButton.visibility = if ((collection?.trailerId ?: 0) > 0) VISIBLE else GONE
    }

    /**
     * Cancels any start-watching load still running, so its listener isn't called after the row is
     * gone; a cleared composite stays usable for later taps.
     */
    fun dispose() {
        disposables.clear()
    }

    private fun startWatching() {
        val collection = collection ?: return
        // Access is checked before any request, so a collection the user can't watch causes no
        // network load.
        if (!PermissionManager.hasPermission(collection)) {
            onActionListener?.invoke(ActionType.PermissionRequired)
            return
        }
        firstItems(collection)
            .flatMap { items ->
                // A series lists its seasons: their videos are watched, in season order.
                val seasons = items.filterIsInstance<Collection>()
                // Season first pages are fetched one after another and joined in order: a series
                // whose seasons hold 3 and 2 videos yields those 5 videos, first season first. Any
                // other collection, or a series that lists no seasons, uses its own first page as
                // it is.
                if (collection.type == CollectionType.SERIES && seasons.isNotEmpty()) Single.concat(seasons.map { firstItems(it) }).toList().map { it.flatten() } else Single.just(items)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ items ->
                onActionListener?.invoke(ActionType.StartWatching(items.filterIsInstance<Video>()))
            }, { /* Nothing to watch: the list shows the network error. */ })
            .addTo(disposables)
    }

    /**
     * Requests page 1 of the collection's items and takes the first emission, failing if none
     * comes; null entries are removed.
     */
    private fun firstItems(collection: Collection): Single<List<Item>> =
        VimeoOTTApiClient.getBrandedProductApiClient().collection(collection).items(1, true)
            .firstOrError()
            .map { page -> page.items.filterNotNull() }
}
