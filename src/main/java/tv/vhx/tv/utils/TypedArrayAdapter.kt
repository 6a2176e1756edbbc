/*
 * Backs a leanback ObjectAdapter with an ArrayList and notifies observers after each change to
 * that list. items is that same list typed as read-only, so it reflects later changes. setItems
 * either replaces everything with one general change, or runs DiffUtil against a snapshot and
 * passes on the fine-grained inserts, removes, moves and changes.
 */
package tv.vhx.tv.utils

import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback

/**
 * An object adapter over a typed list. Every change notifies the adapter's observers.
 */
open class TypedArrayAdapter<T> : ObjectAdapter {

    private val list = ArrayList<T>()
    val items: List<T> get() = list

    constructor(presenterSelector: PresenterSelector) : super(presenterSelector)

    constructor(presenter: Presenter?) : super(presenter)

    override fun size(): Int = list.size

    /**
     * Throws for a position outside 0 until size().
     */
    override operator fun get(position: Int): T = list[position]

    open fun add(item: T) = add(list.size, item)

    /**
     * index may be anything from 0 to size(); the one inserted position is notified.
     */
    open fun add(index: Int, item: T) {
        list.add(index, item)
        notifyItemRangeInserted(index, 1)
    }

    open fun addAll(index: Int, items: Collection<T>) {
        list.addAll(index, items)
        notifyItemRangeInserted(index, items.size)
    }

    /** Without a callback the whole list is replaced; with one, only the differences are notified. */
    open fun setItems(itemList: List<T>, callback: DiffCallback<T>?) {
        // Without a callback, observers get a single notifyChanged and rebind everything.
        if (callback == null) {
            list.clear()
            list.addAll(itemList)
            notifyChanged()
            return
        }
        // A snapshot is needed because the list is replaced before the diff is dispatched, while
        // the diff must compare old items with new ones.
        val old = ArrayList(list)
        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = itemList.size
            // The non-null assertions mean items passed with a callback must not be null.
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) = callback.areItemsTheSame(old[oldPosition]!!, itemList[newPosition]!!)
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) = callback.areContentsTheSame(old[oldPosition]!!, itemList[newPosition]!!)
        })
        // The list is replaced before dispatching, so observers that read items during a
        // notification already see the new list.
        list.clear()
        list.addAll(itemList)
        result.dispatchUpdatesTo(object : ListUpdateCallback {
            override fun onInserted(position: Int, count: Int) = notifyItemRangeInserted(position, count)
            override fun onRemoved(position: Int, count: Int) = notifyItemRangeRemoved(position, count)
            override fun onMoved(fromPosition: Int, toPosition: Int) = notifyItemMoved(fromPosition, toPosition)
            override fun onChanged(position: Int, count: Int, payload: Any?) = notifyItemRangeChanged(position, count, payload)
        })
    }

    fun clear() {
        list.clear()
        notifyChanged()
    }

    /**
     * Removes only the first equal item; when the item is absent it returns false and sends no
     * notification.
     */
    fun remove(item: T): Boolean {
        val index = list.indexOf(item)
        if (index < 0) return false
        list.removeAt(index)
        notifyItemRangeRemoved(index, 1)
        return true
    }

    /**
     * Accepts Any? so callers can look up objects that are not typed as T.
     */
    fun indexOf(item: Any?): Int = list.indexOf(item)
}
