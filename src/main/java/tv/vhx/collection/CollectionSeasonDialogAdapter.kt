package tv.vhx.collection

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView

/**
 * The seasons of [seasonAdapter] as a single-choice list for a dialog (the tablet's season picker); a pick
 * is reported through the season adapter's observer, as its own rows do.
 */
class CollectionSeasonDialogAdapter(private val context: Context, private val seasonAdapter: CollectionSeasonAdapter) : BaseAdapter() {

    override fun getCount() = seasonAdapter.items.size

    override fun getItem(position: Int) = seasonAdapter.items[position]

    override fun getItemId(position: Int) = seasonAdapter.items[position].id

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = (convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false)) as CheckedTextView
        view.text = getItem(position).name
        view.isChecked = position == seasonAdapter.selectedSeason
        view.setOnClickListener {
            seasonAdapter.selectedSeason = position
            seasonAdapter.seasonObserver?.invoke(CollectionSeasonAdapter.SeasonObserver.Selected(position, seasonAdapter.items))
        }
        return view
    }
}
