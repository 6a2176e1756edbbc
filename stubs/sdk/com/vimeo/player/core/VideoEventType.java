// Stand-in for the player SDK's analytics event names (com.vimeo.player.core.VideoEventType).
package com.vimeo.player.core;

import java.util.Locale;

public enum VideoEventType {
    ERROR, FIRST_PLAY, PLAY, PAUSE, START_BUFFERING, END_BUFFERING, TIMEUPDATE, SEEKING, SEEK, ENDED,
    AD_STARTED, AD_FINISHED, AD_FAIL, AD_SKIP, AD_CLICKED;

    /** The event name sent to analytics, e.g. "firstplay". */
    public final String value = name().toLowerCase(Locale.ROOT).replace("_", "");
}
