// Stand-in for the player SDK's video info (com.vimeo.player.vhx.model.VHXVideoInfo): the API
// server's video JSON plus its files list, as VHXClient loads them.
package com.vimeo.player.vhx.model;

import com.google.gson.annotations.SerializedName;
import com.vimeo.player.core.PlaybackInfo;
import com.vimeo.player.core.Subtitle;
import com.vimeo.player.core.VideoQuality;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VHXVideoInfo {
    public enum LiveStatus {
        PENDING, STARTED, DISCONNECTED, ENDED;

        /** The status named by the API's live_status text, or null for another text. */
        public static LiveStatus fromString(String value) {
            for (LiveStatus status : values()) {
                if (status.name().equalsIgnoreCase(value)) return status;
            }
            return null;
        }
    }

    public enum AdaptiveType {
        HLS_H264("hls", "m3u8"), DASH_H264("dash", "mpd");

        private final List<String> formats;

        AdaptiveType(String... formats) {
            this.formats = Arrays.asList(formats);
        }

        /** The type of a file of this format (hls/m3u8, dash/mpd) and codec (h264), or null. */
        public static AdaptiveType find(String format, String codec) {
            for (AdaptiveType type : values()) {
                if (type.formats.contains(format.toLowerCase()) && "h264".equalsIgnoreCase(codec)) return type;
            }
            return null;
        }
    }

    static class Href {
        String href;
    }

    static class Links {
        Href files;
        Href advertising;
        Href source;
        Href vtt;
    }

    static class Track {
        String id;
        String label;
        String language;
        @SerializedName("_links")
        Links links;
    }

    static class Tracks {
        List<Track> subtitles;
    }

    static class Duration {
        long seconds;
    }

    static class Thumbnail {
        String medium;
    }

    static class Metadata {
        @SerializedName("series_name")
        String seriesName;
        @SerializedName("movie_name")
        String movieName;
    }

    long id;
    String title;
    String description;
    @SerializedName("is_free")
    boolean free;
    @SerializedName("is_drm_enabled")
    boolean drmEnabled;
    @SerializedName("live_video")
    boolean liveVideo;
    @SerializedName("live_status")
    String liveStatus;
    Duration duration;
    Thumbnail thumbnail;
    Tracks tracks;
    Metadata metadata;
    @SerializedName("_links")
    Links links;
    transient List<VHXVideoQuality> qualities = new ArrayList<>();

    public long getVhxId() {
        return id;
    }

    public boolean isFree() {
        return free;
    }

    public boolean isDrmProtected() {
        return drmEnabled;
    }

    /** The live status, or null for a video that is not a live stream. */
    public LiveStatus getLiveStatus() {
        return liveVideo ? LiveStatus.fromString(liveStatus) : null;
    }

    /** A live stream that is on air, interrupted, or yet to start. */
    public boolean isLiveOrPending() {
        LiveStatus status = getLiveStatus();
        return status != null && status != LiveStatus.ENDED;
    }

    public String getCustomAdsUrl() {
        return links != null && links.advertising != null ? links.advertising.href : null;
    }

    public String getFilesHref() {
        return links != null && links.files != null ? links.files.href : null;
    }

    public String getContentType() {
        if (metadata == null) return null;
        return metadata.seriesName != null ? "episode" : metadata.movieName != null ? "movie" : null;
    }

    public String getParentName() {
        if (metadata == null) return null;
        return metadata.seriesName != null ? metadata.seriesName : metadata.movieName;
    }

    public List<Subtitle> getSubtitles() {
        List<Subtitle> subtitles = new ArrayList<>();
        if (tracks == null || tracks.subtitles == null) return subtitles;
        for (Track track : tracks.subtitles) {
            String url = track.links != null && track.links.vtt != null ? track.links.vtt.href : null;
            subtitles.add(new Subtitle(track.id != null ? track.id : track.language, track.language, track.label, url));
        }
        return subtitles;
    }

    public List<VHXVideoQuality> getQualities() {
        return qualities;
    }

    public void setQualities(List<VHXVideoQuality> qualities) {
        this.qualities = qualities;
    }

    public VHXVideoQuality getAdaptiveQuality(AdaptiveType type) {
        for (VHXVideoQuality quality : qualities) {
            if (quality.format != null && AdaptiveType.find(quality.format, quality.codec) == type) return quality;
        }
        return null;
    }

    /** A builder for the first adaptive file (HLS, else DASH), else the first file. */
    public PlaybackInfo.Builder getPlaybackInfoBuilder() {
        VideoQuality selected = getAdaptiveQuality(AdaptiveType.HLS_H264);
        if (selected == null) selected = getAdaptiveQuality(AdaptiveType.DASH_H264);
        if (selected == null && !qualities.isEmpty()) selected = qualities.get(0);
        return getPlaybackInfoBuilder(qualities, selected);
    }

    public PlaybackInfo.Builder getPlaybackInfoBuilder(List<? extends VideoQuality> videoQualities, VideoQuality selected) {
        LiveStatus status = getLiveStatus();
        PlaybackInfo base = new PlaybackInfo.Builder((String) null)
                .setVideoId(id)
                .setVideoTitle(title)
                .setVideoDescription(description)
                .setVideoDuration(duration != null ? duration.seconds * 1000 : 0)
                .setVideoThumbnail(thumbnail != null ? thumbnail.medium : null)
                .setSubtitles(getSubtitles())
                .setLive(status == LiveStatus.STARTED || status == LiveStatus.DISCONNECTED)
                .build();
        return new PlaybackInfo.Builder(base, videoQualities, selected);
    }
}
