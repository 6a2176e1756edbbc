/*
 * A Leanback ObjectAdapter backed by its own list. Each change to the list is followed by the
 * matching insert or remove notification, so attached views update only the affected range.
 */
package tv.vhx.tv.home.settings

import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter

class Adapter<T : Any>(presenter: Presenter) : ObjectAdapter(presenter) {
    private val dataSet: MutableList<T> = mutableListOf<T>()

    override fun size(): Int {
        return dataSet.size
    }

    override fun get(position: Int): T {
        return dataSet[position]
    }

    fun indexOf(item: T): Int {
        return dataSet.indexOf(item)
    }

    fun add(index: Int, item: T) {
        dataSet.add(index, item)
        notifyItemRangeInserted(index, 1)
    }

    fun add(item: T) {
        dataSet.add(item)
        // After the append, the new item sits at size() - 1. For example, going from 3 to 4 items
        // reports an insert at index 3.
        notifyItemRangeInserted(size() - 1, 1)
    }

    fun remove(item: T) {
        val index = indexOf(item)
        if (index != -1) {
            removeAt(index)
        }
    }

    fun removeAt(index: Int) {
        // An index out of range is ignored rather than throwing, and no notification is sent.
        if (index in 0..<dataSet.size) {
            dataSet.removeAt(index)
            notifyItemRangeRemoved(index, 1)
        }
    }

    fun addAll(elements: Collection<T>) {
        // The start index is taken before appending. For example, 5 items plus 2 new ones reports
        // 2 inserted from index 5.
        val lastIndex: Int = size()
        dataSet.addAll(elements)
        notifyItemRangeInserted(lastIndex, elements.size)
    }
}
