/*
 * Scroll listener that asks a subclass for the next page when the visible window nears the end of
 * the adapter's elements, but only while that adapter is attached and still loading. The
 * fetchingPage flag blocks repeat requests until the element count grows past the count last seen.
 */
package tv.vhx;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class LoadPageOnScroll extends RecyclerView.OnScrollListener {

    private int previousTotal = 0;
    private int visibleItemCount, totalItemCount, firstVisibleItem;
    /**
     * Starts true, so nothing is fetched until the first elements arrive; if a fetch adds no
     * elements, it stays true and no further page is requested.
     */
    private boolean fetchingPage = true;
    protected BaseAdapter adapter;

    public LoadPageOnScroll (BaseAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        if (this.adapter == null
                || this.adapter != recyclerView.getAdapter()
                || !this.adapter.isStillLoading()) {
            return;
        }

        totalItemCount = adapter.getElementsSize();

        if (fetchingPage && (totalItemCount > previousTotal)) {
            fetchingPage = false;
            previousTotal = totalItemCount;
        }

        visibleItemCount = recyclerView.getChildCount();
        firstVisibleItem = getFirstVisibleItem(recyclerView);

        // fetch the next page when the end of the list is within 5 items
        if (!fetchingPage && (totalItemCount - visibleItemCount) <= (firstVisibleItem + 5)) {
            // Example: 40 elements, 8 children and a first visible position of 27 give 32 <= 32,
            // so a page is requested.
            fetchingPage = true;
            fetchNextPage();
        }

    }

    /**
     * Casts the layout manager, so the RecyclerView must use a LinearLayoutManager or a subclass
     * of it.
     */
    private int getFirstVisibleItem(RecyclerView recyclerView) {
        return ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    public abstract void fetchNextPage();

    public void setAdapter (BaseAdapter adapter) {
        this.adapter = adapter;
    }
}
