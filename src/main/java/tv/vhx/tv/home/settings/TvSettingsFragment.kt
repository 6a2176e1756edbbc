/*
 * Inflates the TV settings layout, fills its version text view from VHXApplication.version, and
 * plugs into a leanback BrowseSupportFragment through a lazily built NoScaleMainFragmentAdapter.
 * Once the view exists, onViewCreated reports it to the adapter's fragment host.
 */
package tv.vhx.tv.home.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.tv.home.NoScaleMainFragmentAdapter

class TvSettingsFragment : Fragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

  /**
   * Lazy, so one adapter instance is handed to the browse container and then notified in
   * onViewCreated.
   */
  private val fragmentAdapter by lazy { NoScaleMainFragmentAdapter<TvSettingsFragment>(this) }

  override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> = fragmentAdapter

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.fragment_tv_settings, container, false)
    val version = view.findViewById<TextView>(R.id.version)
    version.text = VHXApplication.version
    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    fragmentAdapter.fragmentHost.notifyViewCreated(fragmentAdapter)
  }

}
