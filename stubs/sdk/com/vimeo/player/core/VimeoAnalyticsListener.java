// Stand-in for the player SDK's analytics hook (com.vimeo.player.core.VimeoAnalyticsListener): the
// player reports each playback event, TIMEUPDATE every 10 seconds of playback.
package com.vimeo.player.core;

public interface VimeoAnalyticsListener {
    void onVideoEvent(VideoEventType type, VimeoVideoPlayer player);
}
