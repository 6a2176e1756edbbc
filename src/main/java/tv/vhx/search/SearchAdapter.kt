/*
 * Feeds search results into a RecyclerView, showing either the result cells or one placeholder row
 * whose look depends on the current stage. Callers append pages with setData, start over with
 * clear, and report failures through onError, each of which refreshes the list. Selection and
 * network-error events go out through one listener, which is handed to each item holder as it is
 * bound.
 */
package tv.vhx.search

import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.legacy.ListReceiverError
import tv.vhx.api.models.item.Item
import tv.vhx.extension.inflate
import tv.vhx.search.SearchAdapter.Stage.*
import tv.vhx.util.Device

class SearchAdapter(@StringRes val emptyMessageRes: Int) : androidx.recyclerview.widget.RecyclerView.Adapter<SearchHolder>() {

    companion object {
        /**
         * Layout resource ids double as view types, so onCreateViewHolder inflates the view type
         * directly.
         */
        const val ITEM = R.layout.search_cell_layout
        const val ITEM_LARGE = R.layout.search_cell_layout_tablet
        const val LOADING = R.layout.cell_loading
        const val MESSAGE = R.layout.search_cell_message
    }

    private val dataSet = mutableListOf<Item>()
    var onSearchItemSelectedListener: ((SearchItemSelectedResult) -> Unit)? = null
    var stage: Stage? = null

    /**
     * An empty list still shows one row, the loading or message placeholder.
     */
    override fun getItemCount(): Int = if (dataSet.isEmpty()) 1 else dataSet.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchHolder =
        SearchHolder(parent.inflate(viewType))

    override fun onBindViewHolder(holder: SearchHolder, position: Int) {
        when (getItemViewType(position)) {
            in setOf(ITEM, ITEM_LARGE) -> {
                holder.bindItem(dataSet[position])
                holder.setOnSearchItemSelectedListener(onSearchItemSelectedListener)
            }
            // Stretches the spinner row to the full height of the list.
            LOADING -> holder.itemView.layoutParams?.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
            else -> when {
                stage == NO_INPUT -> holder.bindMessage(R.string.search_greetings_message_text)
                stage == NO_RESULTS -> holder.bindMessage(emptyMessageRes)
                else -> holder.itemView.visibility = View.INVISIBLE
            }
        }
    }

    override fun getItemViewType(position: Int) = when {
        dataSet.isNotEmpty() && Device.type == Device.Type.TABLET -> ITEM_LARGE
        dataSet.isNotEmpty() -> ITEM
        else -> when {
            stage == SEARCHING -> LOADING
            else -> MESSAGE
        }
    }

    /**
     * Appends rather than replaces, so pages build up until clear(). The stage becomes NO_RESULTS
     * only if nothing has been loaded at all.
     */
    fun setData(elements: List<Item>) {
        dataSet.addAll(elements)
        stage = if(dataSet.isEmpty()) NO_RESULTS else LOADED
        notifyDataSetChanged()
    }

    fun clear() {
        dataSet.clear()
        notifyDataSetChanged()
    }

    fun onError(error: ListReceiverError, page: Int) {
        if(error.isNetworkError) {
            onSearchItemSelectedListener?.invoke(SearchItemSelectedResult.NetworkError)
        }
        // Only a failed first page switches to the no-results message. Later pages keep what is
        // already shown.
        if(page == 1) {
            stage = NO_RESULTS
            notifyDataSetChanged()
        }
    }

    enum class Stage { NO_INPUT, SEARCHING, LOADED, NO_RESULTS }

    sealed class SearchItemSelectedResult {
        class Selected(val view: View, val item: Item) : SearchItemSelectedResult()
        object NetworkError: SearchItemSelectedResult()
    }
}
