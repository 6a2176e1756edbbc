// Stand-in for the player SDK's playback listener (com.vimeo.player.core.VimeoVideoPlayerListener).
package com.vimeo.player.core;

public interface VimeoVideoPlayerListener {
    void onCastStateChanged(boolean isCasting);

    void onFullscreenStateChanged(boolean isFullscreen);

    void onLoadingVideo();

    void onVideoLoaded();

    void onVideoPlayerStarted();

    void onVideoPlayerPaused();

    void onVideoPlayerResumed();

    void onVideoPlayerFinished();

    void onVideoPlayerError(Exception exception);

    void onVideoPlayerProgress(long currentTimecode);

    void onVideoPlayerSeeked(long newTimecode);

    void onVideoPlayerStartedBuffering();

    void onVideoPlayerFinishedBuffering();

    void onTracksLoaded();

    void onSubtitleTrackChanged(int currentSubtitleTrackIndex);
}
