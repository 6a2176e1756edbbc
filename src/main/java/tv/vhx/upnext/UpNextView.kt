/*
 * Shows a vertical list of videos from its own inflated layout and rebuilds it when new items
 * arrive. The item-action callback reaches the adapter whether it is set before or after the
 * items. A callback set first is copied into the adapter when the adapter is created, and one set
 * later is forwarded by the setter.
 */
package tv.vhx.upnext

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import tv.vhx.R
import tv.vhx.api.models.video.Video
import tv.vhx.collection.VHXListItemHolder

/**
 * Displays a list of [Video] objects fit for end-of-video-screens.
 */
class UpNextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RelativeLayout(context, attrs, defStyle) {

    /**
     * The adapter is built around this same list instance, so it is refilled in place rather than
     * replaced.
     */
    private val videos = ArrayList<Video>()
    private val recyclerView: RecyclerView by lazy { findViewById<RecyclerView>(R.id.up_next_list) }
    private var adapter: UpNextAdapter? = null

    var onUpNextItemActionCallback: ((VHXListItemHolder.ItemAction) -> Unit)? = null
        set(value) {
            field = value
            // This forwards the callback to an adapter that already exists.
            adapter?.onUpNextItemActionCallback = value
        }

    init {
        // Inflation must happen before the lazy recyclerView is first read, because the list is
        // found inside this layout.
        View.inflate(context, R.layout.up_next_view, this)

        val layoutManager = LinearLayoutManager(context)

        recyclerView.layoutManager = layoutManager
    }

    fun setUpNextItems(videos: List<Video>) {
        this.videos.run {
            clear()
            addAll(videos)
        }

        setupAdapter()
    }

    /**
     * Re-binds all the data to the currently visible views.
     */
    fun reload() {
        adapter?.notifyDataSetChanged()
    }

    private fun setupAdapter() {
        // On the first call a new adapter is created. Later calls reuse the existing adapter and
        // pass it the refreshed list.
        adapter?.run {
            updateItems(this@UpNextView.videos)
        } ?: run {
            UpNextAdapter(context, videos).apply {
                this.onUpNextItemActionCallback = this@UpNextView.onUpNextItemActionCallback
                recyclerView.adapter = this.also { adapter = it }
            }
        }
    }
}
