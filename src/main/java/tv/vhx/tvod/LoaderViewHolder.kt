package tv.vhx.tvod

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The loading row (cell_loading) at the end of a paginated list. */
class LoaderViewHolder(view: View) : RecyclerView.ViewHolder(view)
