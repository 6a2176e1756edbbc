/*
 * Binds the start-watching button of the purchase page's header row to the given listener.
 */
package tv.vhx.tvod

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R

/** The purchase page's header row (purchase_info_detail_view): its start-watching button. */
class PurchaseInfoViewHolder(view: View, listener: (View, Int, PurchaseActionType) -> Unit) : RecyclerView.ViewHolder(view) {
    init {
        view.findViewById<View>(R.id.purchase_start_watching).setOnClickListener {
            // The position is read at click time and may not match a bound row.
            listener(itemView, adapterPosition, PurchaseActionType.StartWatching)
        }
    }
}
