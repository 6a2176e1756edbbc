/*
 * Lists recent search texts under one header row, and the header appears only while at least one
 * text exists. Because of the header, adapter positions are one past the data index. add and
 * remove translate between the two and fall back to a full refresh when the header appears or
 * disappears. Taps and clears go out through the listener, which each holder receives when it is
 * created.
 */
package tv.vhx.search

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R

class SearchSuggestionAdapter(val context: Context): RecyclerView.Adapter<SearchSuggestionHolder>() {

    private val dataSet = mutableListOf<String>()

    companion object {
        private const val HEADER = R.layout.search_header_cell
        private const val RECENT = R.layout.search_recent_cell
    }

    var listener: ((SuggestionSelectedResult) -> Unit)? = null

    /**
     * Zero rows when empty, otherwise the texts plus the header. Three texts give four rows.
     */
    override fun getItemCount() = if (dataSet.isEmpty()) 0 else dataSet.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SearchSuggestionHolder(
            LayoutInflater.from(parent.context).inflate(viewType, parent, false),
            listener)

    override fun onBindViewHolder(holder: SearchSuggestionHolder, position: Int) {
        when (getItemViewType(position)) {
            HEADER -> holder.bindHeader(context.getString(R.string.search_history_title_text))
            RECENT -> holder.bindRecent(dataSet[position - 1])
        }
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0) return HEADER

        return RECENT
    }

    fun setData(dataSet: List<String>) {
        this.dataSet.clear()
        this.dataSet.addAll(dataSet)
        notifyDataSetChanged()
    }

    fun add(item: String, position: Int = dataSet.size) {
        dataSet.add(position, item)
        // The first text also brings in the header, so two rows appear at once. Otherwise,
        // inserting at index 0 notifies adapter position 1.
        if (dataSet.size == 1) notifyDataSetChanged() else notifyItemInserted(position + 1)
    }

    fun remove(position: Int) {
        // Removing the last text drops the header too, so the whole list is refreshed and the
        // given position is ignored.
        if (dataSet.size == 1) {
            dataSet.clear()
            notifyDataSetChanged()
        } else {
            dataSet.removeAt(position - 1)
            notifyItemRemoved(position)
        }
    }

    fun remove(item: String) {
        val position = dataSet.indexOf(item)
        if (position != -1) {
            // Adapter positions are shifted by one for the header row
            remove(position + 1)
        }
    }

    sealed class SuggestionSelectedResult {
        class OnRecentSelected(val position: Int, val text: String): SuggestionSelectedResult()
        class OnRecentCleared(val position: Int, val text: String): SuggestionSelectedResult()
    }
}
