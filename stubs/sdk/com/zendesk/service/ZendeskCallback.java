// Stand-in for the support SDK's result callback (com.zendesk.service.ZendeskCallback); called on the
// main thread.
package com.zendesk.service;

public abstract class ZendeskCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onError(ErrorResponse errorResponse);
}
