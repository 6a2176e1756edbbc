package tv.vhx.tv.home

import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment

/**
 * A home page that the browse fragment doesn't scale down while the side menu is open.
 */
class NoScaleMainFragmentAdapter<T : Fragment>(fragment: T) : BrowseSupportFragment.MainFragmentAdapter<T>(fragment) {

    init {
        isScalingEnabled = false
    }
}
