/*
 * Shows a list of videos as rows in a RecyclerView, keeping its own copy of that list. updateItems
 * swaps the contents and redraws every row, and each row's item actions go to
 * onUpNextItemActionCallback.
 */
package tv.vhx.upnext

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.video.Video
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.util.Device

/**
 * The videos that play after the current one, as list rows; a row's actions go to the callback.
 */
class UpNextAdapter(context: Context, videos: List<Video>) : RecyclerView.Adapter<VHXListItemHolder>() {

    private val inflater = LayoutInflater.from(context)
    /**
     * This is a copy of the constructor's list, so clearing it in updateItems leaves the caller's
     * list untouched.
     */
    private val videos = ArrayList(videos)

    var onUpNextItemActionCallback: ((VHXListItemHolder.ItemAction) -> Unit)? = null

    fun updateItems(videos: List<Video>) {
        this.videos.clear()
        this.videos.addAll(videos)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VHXListItemHolder {
        // Phones get the phone row layout; tablets and TVs both get the tablet layout.
        val layout = if (Device.type == Device.Type.PHONE) R.layout.phone_collection_item_layout else R.layout.tablet_collection_item_layout
        return VHXListItemHolder(inflater.inflate(layout, parent, false), null, Screen.VIDEO_DETAIL).apply {
            // The callback is read when the action happens, so one set after the rows were created
            // still receives their actions; while it is null, actions are dropped.
            setOnItemActionCallback { onUpNextItemActionCallback?.invoke(it) }
        }
    }

    override fun onBindViewHolder(holder: VHXListItemHolder, position: Int) {
        // The second argument is true only for the final row, e.g. position 4 of 5 videos.
        holder.bind(videos[position], position == videos.size - 1)
    }

    override fun getItemCount(): Int = videos.size
}
