package tv.vhx.browse

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit

/**
 * Advances a featured carousel by one card every [intervalMillis], going back to the first card after the
 * last one. [invalidate] starts the wait again (after the user moved the carousel); [destroy] stops it.
 */
class BrowseFeaturedRowTimerTask private constructor(
    private val recyclerView: RecyclerView,
    private val intervalMillis: Long
) {

    companion object {
        fun create(recyclerView: RecyclerView, intervalMillis: Long = TimeUnit.SECONDS.toMillis(6)) =
            BrowseFeaturedRowTimerTask(recyclerView, intervalMillis).apply { schedule() }
    }

    private val advance = Runnable {
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
        val count = recyclerView.adapter?.itemCount ?: 0
        if (layoutManager != null && count > 1 && recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            val current = layoutManager.findFirstCompletelyVisibleItemPosition()
                .takeIf { it != RecyclerView.NO_POSITION } ?: layoutManager.findFirstVisibleItemPosition()
            val next = (current + 1) % count
            if (next == 0) recyclerView.scrollToPosition(0) else recyclerView.smoothScrollToPosition(next)
        }
        schedule()
    }

    private fun schedule() {
        recyclerView.removeCallbacks(advance)
        recyclerView.postDelayed(advance, intervalMillis)
    }

    fun invalidate() = schedule()

    fun destroy() {
        recyclerView.removeCallbacks(advance)
    }
}
