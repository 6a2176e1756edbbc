/*
 * Reports a provider's outdated items by position, using an ID set that all trackers share through
 * the companion object. Callers fill that set through getOutdatedItemsIdSet and then call outdate,
 * which asks the provider about each item.
 */
package tv.vhx.util

/**
 * Deals with flagging adapter items as "outdated"
 */

class OutdatedDataTracker<T>(
        val provider: Provider<T>
) {
    interface Provider<T> {
        val dataSource: Collection<T>
        fun isItemOutdated(item: T): Boolean
        fun notifyItemOutdated(position: Int, item: T)
    }

    companion object {
        private val outdatedItemsIdSet = HashSet<Long>()

        fun getOutdatedItemsIdSet(): HashSet<Long> {
            return outdatedItemsIdSet
        }
    }

    // -------------------------------------------------------------------------
    //region Public API
    // -------------------------------------------------------------------------

    fun outdate() {
        if (outdatedItemsIdSet.isEmpty()) {
            return
        }

        val iter = provider.dataSource.iterator()
        var index = -1

        while (iter.hasNext()) {
            ++index
            val item = iter.next()
            if (provider.isItemOutdated(item)) {
                provider.notifyItemOutdated(index, item)
            }
        }

        // Clearing the shared set here means the first tracker to run uses up the IDs for every
        // other tracker.
        outdatedItemsIdSet.clear()
    }

    //endregion
}
