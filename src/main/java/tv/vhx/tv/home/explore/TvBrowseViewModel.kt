/*
 * Holds one browse adapter for the fragment to share, forwarding refresh and disposing it when
 * cleared.
 */
package tv.vhx.tv.home.explore

import androidx.lifecycle.ViewModel

class TvBrowseViewModel : ViewModel() {

    val adapter = TvBrowseAdapter()

    override fun onCleared() {
        super.onCleared()
        adapter.dispose()
    }

    fun refresh() {
        adapter.refresh()
    }
}
