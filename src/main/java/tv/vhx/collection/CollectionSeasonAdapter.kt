/*
 * Shows a collection's seasons as a selectable list and reports changes through the seasonObserver
 * callback. requestItems loads the collection's items from the API client, keeps only the
 * Collection entries, and replaces the items list when they differ. Each change is reported as
 * SeasonsLoaded. A click records selectedSeason and reports Selected with the clicked index.
 * Events carry the items list itself, not a copy. The request subscriptions are disposed when the
 * adapter is detached from its RecyclerView.
 */
package tv.vhx.collection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import tv.vhx.BaseHolder
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection

class CollectionSeasonAdapter(
        private val product: Product,
        private val collection: Collection,
        var selectedSeason: Int
) : RecyclerView.Adapter<CollectionSeasonAdapter.SeasonsHolder>() {

    private val disposables = CompositeDisposable()
    val items = mutableListOf<Collection>()
    /**
     * Set this before requestItems or any click, or the events are dropped.
     */
    var seasonObserver : ((SeasonObserver) -> Unit)? = null

    /**
     * The events sent to seasonObserver: a selection, a loaded list, or a failed request.
     */
    sealed class SeasonObserver {
        class Selected(val index: Int, val seasons: List<Collection>) : SeasonObserver()
        class SeasonsLoaded(val seasons: List<Collection>) : SeasonObserver()
        object NetworkError : SeasonObserver()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeasonsHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.seasons_cell, parent, false)
        val holder = SeasonsHolder(itemView)
        val delayMillis = TimeUnit.SECONDS.toMillis(1)
        holder.itemView.setOnClickListener {
            // Ignore further clicks until the delay has passed
            holder.itemView.isEnabled = false
            holder.itemView.postDelayed({ holder.itemView.isEnabled = true }, delayMillis)
            // itemPosition is the position from this holder's last bind.
            selectedSeason = holder.itemPosition
            seasonObserver?.invoke(SeasonObserver.Selected(holder.itemPosition, items))
        }

        return holder
    }

    override fun onBindViewHolder(holder: SeasonsHolder, position: Int) {
        val item = items[position]
        // With 3 seasons and selectedSeason 1, position 1 shows the check, and position 2 hides
        // its divider line because it is last.
        holder.bind(item.name, position, position == selectedSeason, position == items.lastIndex)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // clear() disposes the active requests but leaves the container usable, so requestItems
        // can add new ones later.
        disposables.clear()
    }

    fun requestItems() {
        // Responses with no items are filtered out, so an empty collection reaches only
        // onComplete.
        val flowable = VimeoOTTApiClient.product(product)
                .collection(collection)
                .items()
                .observeOn(AndroidSchedulers.mainThread())
                .filter { it.items.isNotEmpty() }
                .observeOn(AndroidSchedulers.mainThread())

        disposables.add(flowable
                .subscribeBy(
                        onNext = {
                            val seasons = it.items.filterIsInstance<Collection>()
                            if (items != seasons) {
                                items.clear()
                                items.addAll(seasons)
                                seasonObserver?.invoke(SeasonObserver.SeasonsLoaded(items))
                            }
                        },
                        onError = {
                            seasonObserver?.invoke(SeasonObserver.NetworkError)
                        },
                        onComplete = {
                            if (items.isEmpty()) {
                                // This tells the observer that loading finished with no seasons,
                                // since every empty response was filtered out.
                                seasonObserver?.invoke(SeasonObserver.SeasonsLoaded(items))
                            }
                        }
                ))
    }

    class SeasonsHolder(itemView: View) : BaseHolder(itemView) {

        private val title: TextView = itemView.findViewById(R.id.seasons_title)
        private val check: View = itemView.findViewById(R.id.seasons_icon)
        private val line: View = itemView.findViewById(R.id.seasons_line)

        internal var itemPosition = 0

        fun bind(text: String, position: Int, selected: Boolean, last: Boolean) {
            this.title.text = text
            check.visibility = if (selected) View.VISIBLE else View.GONE
            line.visibility = if (last) View.GONE else View.VISIBLE
            // The click listener reads this position.
            itemPosition = position
        }
    }
}
