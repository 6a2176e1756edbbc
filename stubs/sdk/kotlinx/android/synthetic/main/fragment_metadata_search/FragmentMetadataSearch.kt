// Stands in for the view accessors that the kotlin-android-extensions compiler plugin makes from
// res/layout/fragment_metadata_search.xml: that plugin doesn't run with this build's Kotlin (README).
package kotlinx.android.synthetic.main.fragment_metadata_search

import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.util.connectivity.NetworkErrorView

private fun <T : View> Fragment.find(id: Int): T = requireView().findViewById(id)

val Fragment.toolbar: Toolbar get() = find(R.id.toolbar)
val Fragment.searchResultRecyclerView: RecyclerView get() = find(R.id.searchResultRecyclerView)
val Fragment.networkErrorView: NetworkErrorView get() = find(R.id.networkErrorView)
val Fragment.loadingView: View get() = find(R.id.loadingView)
