// Stand-in for the player SDK's video player (com.vimeo.player.core.VimeoVideoPlayer): a renderer that
// draws no video. It shows a black surface with plain controls in its container, plays by moving its
// position on a main-thread clock, and reports loading, play, pause, seek, buffering, time updates and
// the end to its listeners and analytics listener.
package com.vimeo.player.core;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vimeo.player.chromecast.CastManager;
import com.vimeo.player.controls.VimeoPlayerControls;
import com.vimeo.player.mux.MuxPlayerData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Pair;

public class VimeoVideoPlayer {
    private static final long TICK_MS = 250;
    private static final long TIME_UPDATE_MS = 10_000;

    final List<VimeoVideoPlayerListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VimeoVideoPlayerAdListener> adListeners = new CopyOnWriteArrayList<>();
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private final FrameLayout playerView;
    private final VimeoPlayerControls controls;
    private FrameLayout container;
    private FrameLayout parentView;
    private FrameLayout customAdControlsContainer;
    private VimeoAnalyticsListener vimeoAnalyticsListener;
    private int platformId;
    private String sessionId;
    private boolean shouldSendVHXAnalytics = true;
    private boolean shouldLoop;
    private MuxPlayerData muxPlayerData;
    private CastManager castManager;
    private FullscreenBehavior fullscreenBehavior;
    private PlaybackInfo playbackInfo;
    private List<TextTrack> textTracks = new ArrayList<>();
    private String selectedTextTrackId;
    private boolean started;
    private boolean playing;
    private long position;
    private long lastTick;

    public VimeoVideoPlayer(Context context, FrameLayout container) {
        this.context = context;
        playerView = new FrameLayout(context);
        playerView.setBackgroundColor(Color.BLACK);
        customAdControlsContainer = new FrameLayout(context);
        controls = new VimeoPlayerControls(this);
        playerView.addView(controls);
        listeners.add(controls);
        setParentView(container);
    }

    public Context getContext() {
        return context;
    }

    public void addVideoPlayerListener(VimeoVideoPlayerListener listener) {
        listeners.add(listener);
    }

    public void removeVideoPlayerListener(VimeoVideoPlayerListener listener) {
        listeners.remove(listener);
    }

    public void addVideoPlayerAdListener(VimeoVideoPlayerAdListener listener) {
        adListeners.add(listener);
    }

    public void removeVideoPlayerAdListener(VimeoVideoPlayerAdListener listener) {
        adListeners.remove(listener);
    }

    /** Shows the player in this container, moving it out of the one it was in. */
    public void setParentView(FrameLayout parent) {
        if (playerView.getParent() != null) ((ViewGroup) playerView.getParent()).removeView(playerView);
        container = parent;
        parentView = parent;
        parent.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The container the player is shown in, or null once it has been removed. */
    public FrameLayout getParentView() {
        return parentView;
    }

    /** Stops playback, forgets the video and takes the player out of its container. */
    public void removeVideoPlayer() {
        stop();
        playbackInfo = null;
        textTracks = new ArrayList<>();
        if (playerView.getParent() != null) ((ViewGroup) playerView.getParent()).removeView(playerView);
        parentView = null;
    }

    /** Loads a video (back into the last container if the player was removed) without starting it. */
    public void loadVideo(PlaybackInfo info) {
        stop();
        if (parentView == null && container != null) setParentView(container);
        playbackInfo = info;
        started = false;
        position = info.getInitialTime();
        selectedTextTrackId = null;
        textTracks = new ArrayList<>();
        for (Subtitle subtitle : info.getSubtitles()) textTracks.add(new TextTrack(subtitle.getId(), subtitle.getLabel(), false));
        for (VimeoVideoPlayerListener listener : listeners) listener.onLoadingVideo();
        // Loading ends on the next main-thread turn without the URL being fetched, so only a null
        // URL fails here. A real player fails on a URL it cannot fetch or play.
        handler.post(() -> {
            if (playbackInfo != info) return;
            if (info.getVideoUrl() == null) {
                error(new IllegalStateException("No video file to play"));
                return;
            }
            for (VimeoVideoPlayerListener listener : listeners) {
                listener.onVideoLoaded();
                listener.onTracksLoaded();
            }
        });
    }

    /** Starts the loaded video: it buffers, then plays from the initial time. */
    public void startPlayback() {
        PlaybackInfo info = playbackInfo;
        if (info == null || playing) return;
        for (VimeoVideoPlayerListener listener : listeners) listener.onVideoPlayerStartedBuffering();
        event(VideoEventType.START_BUFFERING);
        // Buffering ends on the next main-thread turn whatever the stream, where a real player
        // buffers until enough media has arrived.
        handler.post(() -> {
            if (playbackInfo != info || info.getVideoUrl() == null) return;
            for (VimeoVideoPlayerListener listener : listeners) listener.onVideoPlayerFinishedBuffering();
            event(VideoEventType.END_BUFFERING);
            boolean first = !started;
            started = true;
            run();
            for (VimeoVideoPlayerListener listener : listeners) {
                if (first) listener.onVideoPlayerStarted();
                else listener.onVideoPlayerResumed();
            }
            event(first ? VideoEventType.FIRST_PLAY : VideoEventType.PLAY);
        });
    }

    public void play() {
        if (!started) {
            startPlayback();
        } else if (!playing && playbackInfo != null) {
            run();
            for (VimeoVideoPlayerListener listener : listeners) listener.onVideoPlayerResumed();
            event(VideoEventType.PLAY);
        }
    }

    public void pause() {
        if (!playing) return;
        stop();
        for (VimeoVideoPlayerListener listener : listeners) listener.onVideoPlayerPaused();
        event(VideoEventType.PAUSE);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void seekToTime(long timecode) {
        if (playbackInfo == null) return;
        event(VideoEventType.SEEKING);
        long duration = getVideoDuration();
        position = Math.max(0, duration > 0 ? Math.min(timecode, duration) : timecode);
        for (VimeoVideoPlayerListener listener : listeners) listener.onVideoPlayerSeeked(position);
        event(VideoEventType.SEEK);
    }

    /** Position in milliseconds. */
    public long getCurrentTimecode() {
        return position;
    }

    /** Milliseconds played of a live stream since it was loaded. */
    public long getLiveElapsedTime() {
        return position;
    }

    /** Duration in milliseconds, 0 when unknown. */
    public long getVideoDuration() {
        return playbackInfo != null ? playbackInfo.getVideoDuration() : 0;
    }

    public PlaybackInfo getPlaybackInfo() {
        return playbackInfo;
    }

    /** The loaded video's subtitles as selectable tracks. */
    public List<TextTrack> getTextTracks() {
        return textTracks;
    }

    public String getSelectedTextTrackId() {
        return selectedTextTrackId;
    }

    /** Selects a text track by id; null turns text off. */
    public void setSelectedTextTrackId(String id) {
        selectedTextTrackId = id;
        int index = -1;
        for (int i = 0; i < textTracks.size(); i++) {
            if (Objects.equals(textTracks.get(i).getId(), id)) index = i;
        }
        for (VimeoVideoPlayerListener listener : listeners) listener.onSubtitleTrackChanged(index);
    }

    /** This renderer plays no ads. */
    public boolean isDisplayingAd() {
        return false;
    }

    public boolean isCasting() {
        return castManager != null && castManager.getPlaybackInfo() != null;
    }

    /** Takes over what the cast session is playing, if there is one. */
    public void syncWithCast() {
        PlaybackInfo cast = castManager != null ? castManager.getPlaybackInfo() : null;
        if (cast == null) return;
        stop();
        playbackInfo = cast;
        for (VimeoVideoPlayerListener listener : listeners) listener.onCastStateChanged(true);
    }

    /** The size in pixels of the surface the video is shown on. */
    public Pair<Integer, Integer> getCurrentPlaybackResolution() {
        return new Pair<>(playerView.getWidth(), playerView.getHeight());
    }

    public VimeoPlayerControls getControls() {
        return controls;
    }

    public FullscreenBehavior getFullscreenBehavior() {
        return fullscreenBehavior;
    }

    public void setFullscreenBehavior(FullscreenBehavior fullscreenBehavior) {
        this.fullscreenBehavior = fullscreenBehavior;
        if (fullscreenBehavior != null) fullscreenBehavior.player = this;
    }

    public FrameLayout getCustomAdControlsContainer() {
        return customAdControlsContainer;
    }

    public void setCustomAdControlsContainer(FrameLayout customAdControlsContainer) {
        this.customAdControlsContainer = customAdControlsContainer;
    }

    public VimeoAnalyticsListener getVimeoAnalyticsListener() {
        return vimeoAnalyticsListener;
    }

    public void setVimeoAnalyticsListener(VimeoAnalyticsListener vimeoAnalyticsListener) {
        this.vimeoAnalyticsListener = vimeoAnalyticsListener;
    }

    public int getPlatformId() {
        return platformId;
    }

    public void setPlatformId(int platformId) {
        this.platformId = platformId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean getShouldSendVHXAnalytics() {
        return shouldSendVHXAnalytics;
    }

    public void setShouldSendVHXAnalytics(boolean shouldSendVHXAnalytics) {
        this.shouldSendVHXAnalytics = shouldSendVHXAnalytics;
    }

    public boolean getShouldLoop() {
        return shouldLoop;
    }

    public void setShouldLoop(boolean shouldLoop) {
        this.shouldLoop = shouldLoop;
    }

    public MuxPlayerData getMuxPlayerData() {
        return muxPlayerData;
    }

    public void setMuxPlayerData(MuxPlayerData muxPlayerData) {
        this.muxPlayerData = muxPlayerData;
    }

    public CastManager getCastManager() {
        return castManager;
    }

    public void setCastManager(CastManager castManager) {
        this.castManager = castManager;
    }

    private void run() {
        playing = true;
        lastTick = SystemClock.elapsedRealtime();
        handler.postDelayed(tick, TICK_MS);
    }

    private void stop() {
        playing = false;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The position follows the elapsed clock with no media behind it, so it never stalls for
     * buffering as a real player can.
     */
    private void tick() {
        long now = SystemClock.elapsedRealtime();
        long before = position;
        position += now - lastTick;
        lastTick = now;
        long duration = getVideoDuration();
        if (!playbackInfo.isLive() && duration > 0 && position >= duration) {
            if (shouldLoop) {
                position = 0;
            } else {
                position = duration;
                stop();
                for (VimeoVideoPlayerListener listener : listeners) listener.onVideoPlayerFinished();
                event(VideoEventType.ENDED);
                return;
            }
        }
        for (VimeoVideoPlayerListener listener : listeners) listener.onVideoPlayerProgress(position);
        if (position / TIME_UPDATE_MS != before / TIME_UPDATE_MS) event(VideoEventType.TIMEUPDATE);
        handler.postDelayed(tick, TICK_MS);
    }

    private void error(Exception exception) {
        stop();
        for (VimeoVideoPlayerListener listener : listeners) listener.onVideoPlayerError(exception);
        event(VideoEventType.ERROR);
    }

    private void event(VideoEventType type) {
        if (vimeoAnalyticsListener != null) vimeoAnalyticsListener.onVideoEvent(type, this);
    }
}
