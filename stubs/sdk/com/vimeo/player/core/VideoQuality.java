// Stand-in for the player SDK's playable rendition (com.vimeo.player.core.VideoQuality).
package com.vimeo.player.core;

public abstract class VideoQuality {
    /** The URL the rendition is played from. */
    public abstract String fetchUrl();
}
