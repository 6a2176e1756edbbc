/*
 * Adds a list preference that shows its stored value next to its title and opens a themed dialog
 * of radio-button rows instead of the stock choice list. Which row is checked comes from the
 * getSelectedValue callback set by the owner, not from the preference's own value. Tapping a row
 * passes its index to itemSelectedListener and dismisses the dialog. The dialog finds its
 * preference through the key that newInstance stores in its arguments, and show uses that key in
 * the fragment tag.
 */
package tv.vhx.settings

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import androidx.preference.ListPreference
import androidx.preference.ListPreferenceDialogFragmentCompat
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import tv.vhx.R
import tv.vhx.extension.inflate

class CustomListPreference : ListPreference {

    /**
     * Called each time a row is drawn; a row is checked when the returned string equals that row's
     * entry value, and a null callback or result leaves every row unchecked.
     */
    var getSelectedValue: (() -> String?)? = null
    /**
     * Receives the index into entries of the tapped row; the dialog closes right after the call.
     */
    var itemSelectedListener: ((Int) -> Unit)? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        // The widget layout must contain pref_value, which onBindViewHolder fills.
        widgetLayoutResource = R.layout.preference_with_value
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        // Shows the stored entry value, not its display title; an unset value gives empty text.
        holder?.itemView?.findViewById<TextView>(R.id.pref_value)?.text = value
    }

    data class Item(val title: CharSequence, val value: CharSequence)

    class Dialog : ListPreferenceDialogFragmentCompat() {

        companion object {
            /**
             * The same argument name the base preference dialog reads its preference key from, so
             * the key stored here lets the dialog find its preference.
             */
            const val KEY = "key"

            fun newInstance(preference: Preference): Dialog {
                return Dialog().apply {
                    val bundle = Bundle()
                    bundle.putString(KEY, preference.key)
                    arguments = bundle
                }
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): android.app.Dialog {
            // Shadows the fragment's context, so the builder and any inflated content view both
            // use the ThemedDialog style.
            val context = ContextThemeWrapper(context, R.style.ThemedDialog)
            val builder = AlertDialog.Builder(context)
                .setTitle(preference.dialogTitle)
                .setIcon(preference.dialogIcon)
                .setPositiveButton(preference.positiveButtonText, this)
                .setNegativeButton(preference.negativeButtonText, this)
            // With a dialog layout the view is bound and shown; without one, the dialog message is
            // shown instead.
            val contentView = onCreateDialogView(context)
            if (contentView != null) {
                onBindDialogView(contentView)
                builder.setView(contentView)
            } else {
                builder.setMessage(preference.dialogMessage)
            }
            // Runs last, so the row adapter is added after the title, icon and buttons are set.
            onPrepareDialogBuilder(builder)
            return builder.create()
        }

        override fun onPrepareDialogBuilder(builder: AlertDialog.Builder?) {
            super.onPrepareDialogBuilder(builder)

            (preference as? CustomListPreference)?.run {
                val items = mutableListOf<Item>()
                // Pairs each entry with the value at the same index; for example, entries [Low,
                // High] and values [l, h] give Item(Low, l) and Item(High, h). A shorter
                // entryValues array throws here.
                entries.forEachIndexed { index, item ->
                    val value = entryValues[index]
                    items.add(Item(item, value))
                }
                val data = items.toList()
                // Inside run the receiver is the preference, so the dialog itself is reached
                // through this@Dialog.
                val adapter = Adapter(data, getSelectedValue) { position ->
                    itemSelectedListener?.invoke(position)
                    this@Dialog.dismiss()
                }
                // No click listener is passed here, because each row handles its own clicks in the
                // adapter.
                builder?.setAdapter(adapter, null)
            }
        }

        /**
         * If the arguments carry no key, the tag ends in the text "null".
         */
        fun show(fm: FragmentManager) = show(fm, "CustomListPreference_${arguments?.getString(KEY).toString()}")
    }

    /**
     * Draws one radio row per item and forwards taps through itemSelectedListener.
     */
    private class Adapter(
        private val dataSet: List<Item>,
        val getSelectedValue: (() -> String?)?,
        val itemSelectedListener: ((Int) -> Unit)?
    ): BaseAdapter() {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var row: View? = convertView
            // Reuses a recycled row when one is given, so its old click listener is overwritten
            // below.
            if(row == null) {
                row = parent.inflate(R.layout.custom_prefrence_list_row)
            }

            row!!.findViewById<TextView>(R.id.pref_title)?.text = dataSet[position].title
            // Redraws the list, so every radio button rereads getSelectedValue, then reports the
            // position captured when the row was bound.
            val clickAction: (View) -> Unit = { item: View ->
                notifyDataSetChanged()
                itemSelectedListener?.invoke(position)
            }
            row.findViewById<RadioButton>(R.id.pref_radio_btn)?.run {
                isChecked = (getSelectedValue?.invoke() == dataSet[position].value)
                setOnClickListener(clickAction)
            }
            // The radio button and the whole row share one action, so tapping either does the same
            // thing.
            row.setOnClickListener(clickAction)
            return row
        }

        override fun getItem(position: Int): Item {
            return dataSet[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return dataSet.size
        }
    }
}
