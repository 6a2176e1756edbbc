/*
 * Shows one Leanback row of QA preferences as cards and handles clicks on them. A boolean
 * preference is flipped in place, and a list preference opens its category in a settings
 * preference screen through the home activity. The row reads directly from the fragment's
 * preferences list through an inner ObjectAdapter. After a click only that card is redrawn, and on
 * resume every card is rebound. Destroying the fragment restarts the application through
 * VHXApplication when an activity is still attached.
 */
package tv.vhx.tv.home.settings

import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.BaseOnItemViewClickedListener
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.settings.preferences.TvSettingsPreferenceFragment

class TvQaSettingsFragment : RowsSupportFragment(), BaseOnItemViewClickedListener<Row> {
    /**
     * This is built lazily on first access in onCreate. Inside this class, Adapter() resolves to
     * the inner Adapter below, not the package-level generic Adapter, so the row's items come
     * straight from preferences.
     */
    private val rowsAdapter by lazy {
        ArrayObjectAdapter(ListRowPresenter(4)).apply {
            add(ListRow(HeaderItem("Qa Settings"), Adapter()))
        }
    }

    /**
     * The order here is the card order, and it is also the index used to refresh a clicked card.
     * The Amazon-install entry is appended last.
     */
    private val preferences = mutableListOf<Preference<*>>(
            Preference.signInOnly,
            Preference.hasPassword,
            Preference.enableAnalytics,
            Preference.invalidateToken,
            Preference.failSubscription,
            Preference.hideWelcomeGate
    ).apply {
        if (VHXApplication.wasInstalledFromAmazon) {
            add(Preference.signUpEvenWithSubscription)
        }
    }

    /**
     * Ignores the requested offset and only sets the grid's window alignment to
     * WINDOW_ALIGN_NO_EDGE.
     */
    override fun setAlignment(windowAlignOffsetFromTop: Int) {
        verticalGridView?.windowAlignment = BaseGridView.WINDOW_ALIGN_NO_EDGE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = rowsAdapter
        onItemViewClickedListener = this
    }

    override fun onResume() {
        super.onResume()
        // Rebinds every row so the cards show values that may have changed while another screen
        // was on top.
        adapter?.notifyItemRangeChanged(0, adapter.size())
    }

    override fun onDestroy() {
        super.onDestroy()
        activity?.let { VHXApplication.restart(it) }
    }

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        pref: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        when (pref) {
            is Preference.BooleanPreference -> {

                // The welcome-gate toggle goes through a confirmation dialog. Only the confirm
                // button flips the value, then signs out and restarts the application; cancel
                // leaves the value as it was.
                if (pref == Preference.hideWelcomeGate) {
                    val dialog = TvFullScreenDialog.newInstance("", getString(R.string.qa_settings_hide_gate_dialog_message_text))
                        .setupConfirmButton(R.string.general_ok_button) {
                            pref.setValue(!pref.getValue()) // Change the value before processing on
                            VHXApplication.signOut()
                            activity?.let(VHXApplication::restart)
                        }
                        .setupCancelButton(R.string.general_cancel_button)
                    dialog.show(childFragmentManager)
                } else {
                    pref.setValue(!pref.getValue())
                }
            }
            is Preference.ListPreference -> {
                // Navigation happens only when the hosting activity is a TvHomeActivity; otherwise
                // the click does nothing here.
                val fragment = TvSettingsPreferenceFragment.newInstance(pref.category)
                val homeActivity = activity as? TvHomeActivity
                homeActivity?.navigateToFragment(fragment)
            }
            else -> {
                TODO("Handle click for other types of preferences")
            }
        }
        // The card's position equals its index in preferences, because the inner Adapter maps
        // positions directly onto that list. The cast expects the click to come from a ListRow.
        val rowAdapter = (row as ListRow).adapter
        rowAdapter.notifyItemRangeChanged(preferences.indexOf(pref), 1)
    }

    /** Shows the [preferences] list as cards. */
    private inner class Adapter : ObjectAdapter(TvQaSettingsCardPresenter()) {
        override fun size(): Int {
            return preferences.size
        }

        override fun get(position: Int): Preference<*> {
            return preferences[position]
        }
    }

    /**
     * Creates a TvSettingsCardView for each card and binds the item as a Preference. Unbinding
     * does nothing.
     */
    internal class TvQaSettingsCardPresenter() : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup): PreferenceViewHolder {
            val context = parent.context
            return PreferenceViewHolder(TvSettingsCardView(context))
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            (viewHolder as PreferenceViewHolder).bind(item as Preference<*>)
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) {}

    }

    internal class PreferenceViewHolder(view: View) : Presenter.ViewHolder(view) {
        /**
         * The title starts as the preference name. Boolean preferences get a check or close icon
         * depending on their value. List preferences hide the icon and put the name and the
         * current value on two lines; for example, name A with value B gives "A\nB".
         */
        fun bind(pref: Preference<*>) {
            view.apply {
                val titlePlaceholder = findViewById<AppCompatTextView>(R.id.settingsCardTitle)

                titlePlaceholder.text = pref.name
                when (pref) {
                    is Preference.BooleanPreference -> {
                        val value = pref.getValue()
                        when(value) {
                            true -> findViewById<AppCompatImageView>(R.id.settingsCardIcon).setImageResource(R.drawable.ic_check_light)
                            false -> findViewById<AppCompatImageView>(R.id.settingsCardIcon).setImageResource(R.drawable.ic_close_light)
                        }
                    }
                    is Preference.ListPreference -> {
                        findViewById<AppCompatImageView>(R.id.settingsCardIcon).visibility = View.GONE
                        val string = "${pref.name}\n${pref.getValue()}"
                        findViewById<AppCompatTextView>(R.id.settingsCardTitle).apply {
                            text = string
                        }
                    }
                    else -> {
                        findViewById<AppCompatImageView>(R.id.settingsCardIcon).visibility = View.GONE
                    }
                }
            }
        }
    }
}
