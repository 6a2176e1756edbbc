/*
 * Turns optional cast and crew lists into one flat list of header rows and person rows for a
 * RecyclerView. The constructor fills dataSet once, and the view holder switches each row's three
 * text views between header mode and person mode. On TV a single combined header comes first, and
 * only the name view is focusable and clickable. Elsewhere cast and crew get separate headers, and
 * the whole row is clickable. A click on a person row reports its Metadata and adapter position to
 * onItemSelected.
 */
package tv.vhx.video.metadata

import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.models.video.Metadata
import tv.vhx.extension.inflate
import tv.vhx.util.Device

class MetadataAdapter(
    cast : MutableList<Metadata.CastMember>?,
    crew : MutableList<Metadata.CrewMember>?,
    private val onItemSelected : ((Metadata, Int) -> Unit)? = null
) : RecyclerView.Adapter<MetadataAdapter.MetadataViewHolder>() {

    /**
     * Holds entries in display order; only init fills it and only clear empties it.
     */
    private val dataSet : ArrayList<MetadataEntry> = arrayListOf()

    private val isTvDevice by lazy { Device.type == Device.Type.TV }

    private val layoutResource =
        if (isTvDevice) R.layout.row_tv_metadata
        else R.layout.row_metadata

    /**
     * For example, 2 cast and 1 crew give Header, cast, cast, crew on TV and Header, cast, cast,
     * Header, crew elsewhere. When both lists are null or empty, no rows are added at all, not
     * even a header.
     */
    init {
        if (isTvDevice) {
            if (!cast.isNullOrEmpty() || !crew.isNullOrEmpty()) {
                dataSet.add(MetadataEntry.Header(R.string.item_details_header_cast_crew_text))
                cast?.let { list -> dataSet.addAll(list.map { MetadataEntry.Item(it.actor, it.character, it) }) }
                crew?.let { list -> dataSet.addAll(list.map { MetadataEntry.Item(it.name, it.role, it) }) }
            }
        } else {
            if (!cast.isNullOrEmpty()) {
                dataSet.add(MetadataEntry.Header(R.string.item_details_header_cast_text))
                dataSet.addAll(cast.map { MetadataEntry.Item(it.actor, it.character, it) })
            }
            if (!crew.isNullOrEmpty()) {
                dataSet.add(MetadataEntry.Header(R.string.item_details_header_crew_text))
                dataSet.addAll(crew.map { MetadataEntry.Item(it.name, it.role, it) })
            }
        }
    }

    override fun onCreateViewHolder(parent : ViewGroup, viewType : Int) : MetadataViewHolder {
        return MetadataViewHolder(parent.inflate(layoutResource))
    }

    override fun getItemCount() : Int {
        return dataSet.size
    }

    override fun onBindViewHolder(holder : MetadataViewHolder, position : Int) {
        holder.bind(dataSet[position])
    }

    fun firstCrewEntryIndex() : Int {
        // Returns -1 when there is no crew; headers fail the type check, so the example above
        // gives 3 on TV and 4 elsewhere.
        return dataSet.indexOfFirst { it is MetadataEntry.Item && it.metadata is Metadata.CrewMember }
    }

    fun clear() {
        dataSet.clear()
        notifyDataSetChanged()
    }

    sealed class MetadataEntry {
        class Item(val name : String?, val role : String?, val metadata: Metadata) : MetadataEntry()
        class Header(@StringRes val titleResId : Int) : MetadataEntry()
    }

    inner class MetadataViewHolder(view : View) : RecyclerView.ViewHolder(view) {
        init {
            (if (isTvDevice) itemView.findViewById<AppCompatTextView>(R.id.name) else itemView).run {
                isFocusable = isTvDevice
                setOnClickListener {
                    (dataSet.getOrNull(adapterPosition) as? MetadataEntry.Item)?.metadata?.let {
                        onItemSelected?.invoke(it, adapterPosition)
                    }
                }
            }
        }

        fun bind(metadata: MetadataEntry) {
            when (metadata) {
                is MetadataEntry.Header -> {
                    // View.foreground exists only from API 23 (M), hence the version check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { itemView.foreground = null }
                    // Holders are reused between header rows and person rows, so each branch sets
                    // all three views. A header row hides name and role with INVISIBLE, which
                    // keeps their space, while a person row hides the header with GONE so it takes
                    // none.
                    itemView.findViewById<AppCompatTextView>(R.id.name).visibility = View.INVISIBLE
                    itemView.findViewById<AppCompatTextView>(R.id.role).visibility = View.INVISIBLE
                    itemView.findViewById<AppCompatTextView>(R.id.header).run {
                        visibility = View.VISIBLE
                        text = itemView.context.getString(metadata.titleResId)
                    }
                }
                is MetadataEntry.Item -> {
                    itemView.findViewById<AppCompatTextView>(R.id.header).visibility = View.GONE
                    itemView.findViewById<AppCompatTextView>(R.id.name).run {
                        visibility = View.VISIBLE
                        // A null name leaves the text empty; otherwise only the first character is
                        // upper-cased.
                        text = metadata.name?.capitalize()
                    }
                    itemView.findViewById<AppCompatTextView>(R.id.role).run {
                        visibility = View.VISIBLE
                        text = metadata.role?.capitalize()
                    }
                }
            }
        }
    }
}
