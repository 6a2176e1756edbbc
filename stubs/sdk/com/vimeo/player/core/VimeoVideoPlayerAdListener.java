// Stand-in for the player SDK's ad listener (com.vimeo.player.core.VimeoVideoPlayerAdListener).
package com.vimeo.player.core;

public interface VimeoVideoPlayerAdListener {
    void onVideoPlayerAdStarted();

    void onVideoPlayerAdFinished();

    void onVideoPlayerAdError(Exception exception);

    void onVideoPlayerAdClicked();

    void onVideoPlayerAdTapped();

    void onVideoPlayerAdSkipped();
}
