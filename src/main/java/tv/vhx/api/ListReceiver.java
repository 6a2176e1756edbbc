/*
 * Callback contract for list data: replacing or appending elements, update notices, the expected
 * total, errors, and the context to work in.
 */
package tv.vhx.api;

import android.content.Context;

import androidx.annotation.CallSuper;

import java.util.List;

import tv.vhx.api.legacy.ListReceiverError;

public interface ListReceiver<X> {

    void setElements(List<X> elements, boolean section);

    @CallSuper
    void  onElementsUpdated(List<X> elements, int newElements);

    void addElements(List<X> elements);

    void setTotalElements(int totalElements);

    @CallSuper
    void onError(ListReceiverError error, int extra);

    Context getContext();
}
