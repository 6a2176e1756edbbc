package tv.vhx.util.adapters.pagination

import androidx.recyclerview.widget.RecyclerView
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video

/**
 * A [PaginatedAdapter] whose items can be listed in another order: [sortIndex] 0 keeps the server's order
 * (date released), 1 sorts by name A–Z and 2 Z–A. Only videos and collections move; other rows (headers,
 * files) keep their places.
 */
abstract class VHXSortedPaginatedAdapter<X, T : RecyclerView.ViewHolder> : PaginatedAdapter<X, T>() {

    /** Setting it loads the items again from the first page, in the new order. */
    var sortIndex = 0
        set(value) {
            field = value
            reset()
        }

    override fun sortItems(items: MutableList<X>) {
        val byName = compareBy<Item, String>(String.CASE_INSENSITIVE_ORDER) { it.name ?: "" }
        val comparator = when (sortIndex) {
            1 -> byName
            2 -> byName.reversed()
            else -> return
        }
        val slots = items.indices.filter { items[it] is Video || items[it] is Collection }
        val sorted = slots.map { items[it] as Item }.sortedWith(comparator)
        @Suppress("UNCHECKED_CAST")
        slots.forEachIndexed { index, slot -> items[slot] = sorted[index] as X }
    }
}
