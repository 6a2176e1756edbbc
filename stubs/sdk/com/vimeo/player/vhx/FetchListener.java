// Stand-in for the player SDK's fetch callback (com.vimeo.player.vhx.FetchListener).
package com.vimeo.player.vhx;

public interface FetchListener<T> {
    void onSuccess(T result);

    void onFailure(Throwable throwable);
}
