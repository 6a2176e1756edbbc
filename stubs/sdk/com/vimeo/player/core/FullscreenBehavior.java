// Stand-in for the player SDK's fullscreen hook (com.vimeo.player.core.FullscreenBehavior): the app
// decides how to enter and leave fullscreen; the player's controls ask it to, and its listeners hear
// when a change has finished.
package com.vimeo.player.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public abstract class FullscreenBehavior {
    VimeoVideoPlayer player;

    public abstract boolean isFullscreen();

    public abstract void enterFullscreen();

    public abstract void exitFullscreen();

    /** The activity showing the player this behaviour is set on, or null. */
    public Activity getOwnerActivity() {
        Context context = player != null ? player.getContext() : null;
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    /** Tells the player's listeners that a change of fullscreen state has finished. */
    public void finishedFullscreenTransition(boolean isFullscreen) {
        if (player == null) return;
        for (VimeoVideoPlayerListener listener : player.listeners) listener.onFullscreenStateChanged(isFullscreen);
    }
}
