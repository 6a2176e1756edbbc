/*
 * Base view holder that shows or hides an optional lock overlay and sets the bottom margin that
 * adapters use to pad the last row.
 */
package tv.vhx;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import tv.vhx.comment.CommentHolder;
import tv.vhx.util.SizeHelper;

public class BaseHolder extends RecyclerView.ViewHolder {

    private final View lockOverlay;

    /* ---- Constructors ---- */
    protected BaseHolder(View itemView) {
        super(itemView);
        // Null when the layout has no lock overlay; decideLock then does nothing.
        lockOverlay = itemView.findViewById(R.id.lock_overlay);
    }

    /* ---- Public interface ---- */
    protected void decideLock(boolean lock) {
        if(lockOverlay != null){
            lockOverlay.setVisibility(lock ? View.VISIBLE : View.GONE);
        }
    }

    public void addNeededPadding() {
        int size = SizeHelper.getPixels(itemView.getContext(), 16);
        // Comment rows get an extra 70 on top of the base 16, each converted by
        // SizeHelper.getPixels.
        if (this instanceof CommentHolder) {
            size += SizeHelper.getPixels(itemView.getContext(), 70);
        }
        ((RecyclerView.LayoutParams) itemView.getLayoutParams()).bottomMargin = size;
    }

    public void clearPadding() {
        ((RecyclerView.LayoutParams) itemView.getLayoutParams()).bottomMargin = 0;
    }
}
