package tv.vhx.tv

import androidx.fragment.app.Fragment

/**
 * A TV screen that may handle Back itself before the activity does.
 */
open class TvBaseFragment : Fragment() {

    /** True when the press was handled here. */
    open fun onBackPressed(): Boolean = false
}
