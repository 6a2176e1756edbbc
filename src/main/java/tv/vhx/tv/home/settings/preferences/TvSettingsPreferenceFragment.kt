/*
 * Shows one category's settings as a single row of cards and flips a card's value when it is
 * clicked. The category travels as its enum name in the arguments set by newInstance.
 */
package tv.vhx.tv.home.settings.preferences

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import tv.vhx.tv.home.settings.Adapter
import tv.vhx.tv.home.settings.Preference
import tv.vhx.tv.home.settings.TvQaSettingsFragment

/**
 * The settings of one category as cards; choosing one switches it (a choice of a list setting picks it).
 */
class TvSettingsPreferenceFragment : RowsSupportFragment() {

    companion object {
        private const val ARG_CATEGORY = "TvSettingsPreferenceFragment.category"

        fun newInstance(category: Preference.Category): Fragment =
            TvSettingsPreferenceFragment().apply { arguments = bundleOf(ARG_CATEGORY to category.name) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // valueOf throws if the argument is missing or is not a Category name, so the fragment
        // must be built through newInstance.
        val category = Preference.Category.valueOf(requireArguments().getString(ARG_CATEGORY)!!)
        val cards = Adapter<Preference.BooleanPreference>(TvQaSettingsFragment.TvQaSettingsCardPresenter()).apply { addAll(Preference.of(category)) }
        adapter = ArrayObjectAdapter(ListRowPresenter()).apply { add(ListRow(HeaderItem(category.name), cards)) }
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            val preference = item as Preference.BooleanPreference
            preference.setValue(!preference.getValue())
            // Every card is redrawn, not just the clicked one, because turning on one choice of a
            // list setting turns the others off.
            cards.notifyItemRangeChanged(0, cards.size())
        }
    }
}
