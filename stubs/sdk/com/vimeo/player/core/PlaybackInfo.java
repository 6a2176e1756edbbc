// Stand-in for the player SDK's description of what to play (com.vimeo.player.core.PlaybackInfo and
// its Builder): it carries what it is given.
package com.vimeo.player.core;

import com.vimeo.player.drm.CastlabsWidevineDrmCallback;

import java.util.ArrayList;
import java.util.List;

public class PlaybackInfo implements Cloneable {
    private String url;
    private String adsUrl;
    private boolean customAds;
    private Integer accentColor;
    private int maxBitrate = Integer.MAX_VALUE;
    private int maxVideoHeight = Integer.MAX_VALUE;
    private long videoId;
    private long initialTime;
    private String mimeType;
    private String videoTitle;
    private String videoDescription;
    private long videoDuration;
    private String videoThumbnail;
    private boolean live;
    private List<Subtitle> subtitles = new ArrayList<>();
    private List<VideoQuality> videoQualities = new ArrayList<>();
    private VideoQuality selectedVideoQuality;
    private CastlabsWidevineDrmCallback mediaDrmCallback;
    private byte[] offlineLicenseId;

    /** The URL to play: the selected quality's, else the one given to the builder. */
    public String getVideoUrl() {
        return selectedVideoQuality != null ? selectedVideoQuality.fetchUrl() : url;
    }

    public String getAdsUrl() {
        return adsUrl;
    }

    public boolean isCustomAds() {
        return customAds;
    }

    public Integer getAccentColor() {
        return accentColor;
    }

    public int getMaxBitrate() {
        return maxBitrate;
    }

    public int getMaxVideoHeight() {
        return maxVideoHeight;
    }

    public long getVideoId() {
        return videoId;
    }

    /** Start position in milliseconds. */
    public long getInitialTime() {
        return initialTime;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public String getVideoDescription() {
        return videoDescription;
    }

    /** Duration in milliseconds. */
    public long getVideoDuration() {
        return videoDuration;
    }

    public String getVideoThumbnail() {
        return videoThumbnail;
    }

    public boolean isLive() {
        return live;
    }

    public List<Subtitle> getSubtitles() {
        return subtitles;
    }

    public List<VideoQuality> getVideoQualities() {
        return videoQualities;
    }

    public VideoQuality getSelectedVideoQuality() {
        return selectedVideoQuality;
    }

    public CastlabsWidevineDrmCallback getMediaDrmCallback() {
        return mediaDrmCallback;
    }

    public byte[] getOfflineLicenseId() {
        return offlineLicenseId;
    }

    PlaybackInfo copy() {
        try {
            return (PlaybackInfo) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public static class Builder {
        private final PlaybackInfo info;

        public Builder(String url) {
            info = new PlaybackInfo();
            info.url = url;
        }

        public Builder(PlaybackInfo playbackInfo) {
            info = playbackInfo.copy();
        }

        public Builder(PlaybackInfo playbackInfo, List<? extends VideoQuality> videoQualities, VideoQuality selectedVideoQuality) {
            this(playbackInfo);
            info.videoQualities = new ArrayList<>(videoQualities);
            info.selectedVideoQuality = selectedVideoQuality;
        }

        public Builder setSubtitles(List<Subtitle> subtitles) {
            info.subtitles = subtitles != null ? subtitles : new ArrayList<>();
            return this;
        }

        public Builder setInitialTime(long initialTime) {
            info.initialTime = initialTime;
            return this;
        }

        public Builder setInitialTime(int initialTime) {
            return setInitialTime((long) initialTime);
        }

        public Builder setAdsUrl(String adsUrl) {
            return setAdsUrl(adsUrl, false);
        }

        public Builder setAdsUrl(String adsUrl, boolean customAds) {
            info.adsUrl = adsUrl;
            info.customAds = customAds;
            return this;
        }

        public Builder setAccentColor(int accentColor) {
            info.accentColor = accentColor;
            return this;
        }

        /** The colour as hexadecimal ARGB or RGB digits, as Integer.toHexString gives. */
        public Builder setAccentColor(String accentColor) {
            int color = (int) Long.parseLong(accentColor, 16);
            return setAccentColor(accentColor.length() <= 6 ? 0xff000000 | color : color);
        }

        public Builder setMaxBitrate(int maxBitrate) {
            info.maxBitrate = maxBitrate;
            return this;
        }

        public Builder setMaxVideoHeight(int maxVideoHeight) {
            info.maxVideoHeight = maxVideoHeight;
            return this;
        }

        public Builder setVideoId(long videoId) {
            info.videoId = videoId;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            info.mimeType = mimeType;
            return this;
        }

        public Builder setVideoTitle(String videoTitle) {
            info.videoTitle = videoTitle;
            return this;
        }

        public Builder setVideoDescription(String videoDescription) {
            info.videoDescription = videoDescription;
            return this;
        }

        public Builder setVideoDuration(long videoDuration) {
            info.videoDuration = videoDuration;
            return this;
        }

        public Builder setVideoThumbnail(String videoThumbnail) {
            info.videoThumbnail = videoThumbnail;
            return this;
        }

        public Builder setLive(boolean live) {
            info.live = live;
            return this;
        }

        public Builder setMediaDrmCallback(CastlabsWidevineDrmCallback mediaDrmCallback) {
            info.mediaDrmCallback = mediaDrmCallback;
            return this;
        }

        public Builder setOfflineLicenseId(byte[] offlineLicenseId) {
            info.offlineLicenseId = offlineLicenseId;
            return this;
        }

        public PlaybackInfo build() {
            return info.copy();
        }
    }
}
