/*
 * Shows the offline videos in a list, or a single empty-state row when there is nothing to show.
 * Users who are not logged in always get the empty row, because the download count is forced to 0
 * for them. The view type, the item count and the item ids all come from that count. View types
 * are layout resource ids, so the empty layout can be inflated straight from the view type. The
 * fragment replaces the whole list through setData and removes single rows through remove.
 */
package tv.vhx.lists.offline

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.security.InvalidParameterException
import java.util.ArrayList
import kotlin.math.max
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.extension.inflate
import tv.vhx.lists.EmptyListViewHolder
import tv.vhx.permission.PermissionManager

class OfflineVideoAdapter(private val actionListener: ActionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Layout ids serve as view types, so onCreateViewHolder can pass viewType straight to
         * inflate.
         */
        const val TYPE_EMPTY = R.layout.empty_list_layout
        const val TYPE_VIDEO = R.layout.offline_video_cell
    }

    interface ActionListener : EmptyListViewHolder.ActionListener {
        fun onItemSelected(view: View, position: Int, vhxId: Long) {}
        fun deleteItem(position: Int, videoId: Long) {}
    }

    private var offlineVideosList = ArrayList<OfflineVideo>()

    init {
        setHasStableIds(false)
    }

    private fun getDownloadCount(): Int {
        // Returning 0 when logged out makes every later decision show the empty row, even if
        // videos are stored.
        return if (VHXApplication.preferences.isLoggedIn) offlineVideosList.size else 0
    }

    override fun getItemId(position: Int): Long {
        // Check the type of the view at the position
        return if (getItemViewType(position) == TYPE_EMPTY) {
            // We return the layout id to prevent collision with the ids of the videos.
            TYPE_EMPTY.toLong()
        } else {
            // A position with no video falls back to id 0.
            offlineVideosList.getOrNull(position)?.id ?: 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            TYPE_EMPTY -> {
                val view = parent.inflate(viewType)
                EmptyListViewHolder(view, actionListener)
            }
            TYPE_VIDEO -> {
                val view = OfflineVideoView(parent.context)
                OfflineVideoHolder(view, actionListener)
            }
            else -> throw InvalidParameterException("Invalid ViewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is OfflineVideoHolder -> holder.bind(offlineVideosList[position])
            is EmptyListViewHolder -> {
                val hasPermission = PermissionManager.hasPermission()
                // Logged in without permission gets the not-subscribed text; every other case gets
                // the plain empty text.
                val emptyStateText = if (VHXApplication.preferences.isLoggedIn && !hasPermission) {
                    R.string.library_offline_not_subscribed_message_text
                } else {
                    R.string.library_offline_empty_state_message_text
                }

                holder.bind(R.drawable.ic_offline, emptyStateText, hasPermission)
            }

            else ->  throw InvalidParameterException("Invalid ViewHolder type")
        }
    }

    /**
     * There is always at least one row: 0 downloads gives 1 placeholder, and 4 downloads gives 4
     * rows.
     */
    override fun getItemCount(): Int = max(getDownloadCount(), 1)

    /**
     * The type depends only on the count, so all rows share one type.
     */
    override fun getItemViewType(position: Int): Int = if (getDownloadCount() == 0) TYPE_EMPTY else TYPE_VIDEO

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)

        if (holder is OfflineVideoHolder) {
            holder.unbind()
        }
    }

    fun setData(dataSet: List<OfflineVideo>) {
        offlineVideosList.clear()
        offlineVideosList.addAll(dataSet)
        // Ids are not stable and there is no diff, so the whole list is redrawn.
        notifyDataSetChanged()
    }

    fun add(video: OfflineVideo) {
        offlineVideosList.add(video)
        // if the empty message is being shown we need to remove it
        if (itemCount == 1) {
            notifyItemRemoved(0);
        }
        notifyItemInserted(offlineVideosList.size - 1)
    }

    fun remove(position: Int) {
        val dataSize = offlineVideosList.size
        // Only positions that refer to a stored video are removed; other positions do nothing.
        if (position in 0..dataSize && dataSize > position) {
            offlineVideosList.removeAt(position)
            notifyItemRemoved(position)
            // the empty message takes the last video's place
            if (offlineVideosList.isEmpty()) {
                // The item count stays 1 when the last video goes, so the placeholder is reported
                // inserted at 0 after the removal.
                notifyItemInserted(0)
            }
        }
    }
}
