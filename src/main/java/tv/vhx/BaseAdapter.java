/*
 * Base RecyclerView adapter that holds elements pushed through ListReceiver and tracks an expected
 * total, so callers can tell whether more pages remain. Subclasses supply holders and rendering.
 * Each bind that reaches onBindViewHolder here gives the final row a bottom margin. Data arrives
 * through setElements or addElements, and onElementsUpdated redraws the whole list.
 */
package tv.vhx;

import android.content.Context;

import androidx.annotation.CallSuper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tv.vhx.api.ListReceiver;
import tv.vhx.api.legacy.ListReceiverError;

public abstract class BaseAdapter<X, T extends BaseHolder> extends RecyclerView.Adapter<T> implements ListReceiver<X> {

    /* ---- Static variables ---- */
    public static final int OTHER = -1;
    public static final int CELL = 2;
	protected static final int HEADER = 0;
    protected static final int SECTION = 1;
    protected static final int LOADING = 3;
    protected static final int NOTIFICATION = 4;

    private final Context context;

    /* ---- Inner variables ---- */
    protected List<X> elements = new ArrayList<>();
    /**
     * Expected total count; -1 means unknown, which makes isStillLoading report true.
     */
    protected int totalElements = -1;

    /* ---- Constructors ---- */
    protected BaseAdapter(Context context) {
        this.context = context;
    }

    /* ---- Getters & Setters ---- */
    public Context getContext() {
        return this.context;
    }

    protected X getElement(int position) {
        return elements.get(position);
    }

    @Override
    public void setElements(List<X> elements, boolean section) {
        // Stores the given list itself, not a copy; the section flag is ignored here.
        this.elements = elements;
    }

    protected List<X> getElements() {
        return this.elements;
    }

    @Override
    public void onElementsUpdated(List<X> elements, int newElements) {
        notifyDataSetChanged();
    }

    @CallSuper
    @Override
    public void onBindViewHolder(T holder, int position) {
        // Compared against getItemCount(), so if a subclass overrides it to add rows, the margin
        // goes to the last of those rows.
        if (position == getItemCount() - 1) {
            //last item in list
            holder.addNeededPadding();
        } else {
            //not last item in list
            holder.clearPadding();
        }
    }

    @Override
    public void addElements(List<X> elements) {
        // The caller's list gets the existing elements inserted at its front and becomes the
        // stored list: with 3 stored and 2 new, the result is the old 3 followed by the new 2.
        List<X> allElements = elements;
        allElements.addAll(0, this.elements);
        setElements(allElements, false);
    }

    @Override
    public int getItemCount() {
        return elements.size();
    }

    protected int getLoadingCount() { return isStillLoading() ? 1 : 0; }

    @CallSuper
    public boolean isStillLoading() {
        // Example: a total of 50 with 20 loaded gives true; with 50 loaded it gives false.
        return totalElements < 0 || totalElements > elements.size();
    }

    @Override
    public void setTotalElements(int totalElements) {
        // Negative values are ignored, so once a total is set it cannot return to unknown through
        // this method.
        if (this.totalElements != totalElements && totalElements >= 0) {
            this.totalElements = totalElements;
        }
    }

    public int getElementsSize() {
        return this.elements.size();
    }

    @Override
    public abstract void onError(ListReceiverError error, int extra);
}
