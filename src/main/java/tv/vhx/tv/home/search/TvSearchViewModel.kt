package tv.vhx.tv.home.search

import androidx.lifecycle.ViewModel

/** Keeps the search results for the activity's life, so they're there again when Search is reopened. */
class TvSearchViewModel : ViewModel() {

    val adapter = TvSearchAdapter()

    fun setupSearchDataSources(query: String) = adapter.setupSearchDataSources(query)

    fun refresh() = adapter.refresh()
}
