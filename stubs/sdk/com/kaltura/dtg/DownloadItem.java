// Stand-in for the download-to-go library's item (com.kaltura.dtg.DownloadItem, its tracks and track
// selector): one file fetched over HTTP by ContentManager. Its one VIDEO track is the file itself.
package com.kaltura.dtg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadItem {
    public enum TrackType { VIDEO, AUDIO, TEXT }

    public static class Track {
        private final TrackType type;
        private final int height;
        private final long bitrate;

        Track(TrackType type, int height, long bitrate) {
            this.type = type;
            this.height = height;
            this.bitrate = bitrate;
        }

        public TrackType getType() {
            return type;
        }

        /** Video height in pixels, 0 when the file does not say. */
        public int getHeight() {
            return height;
        }

        /** Bits per second, 0 when the file does not say. */
        public long getBitrate() {
            return bitrate;
        }
    }

    public interface OnTrackSelectionListener {
        void onTrackSelectionComplete(Exception e);
    }

    public class TrackSelector {
        public List<Track> getAvailableTracks(TrackType type) {
            return type == TrackType.VIDEO ? Collections.singletonList(videoTrack) : new ArrayList<>();
        }

        public void setSelectedTracks(TrackType type, List<Track> tracks) {
            if (type == TrackType.VIDEO) selectedTracks = new ArrayList<>(tracks);
        }

        public void apply(OnTrackSelectionListener listener) {
            listener.onTrackSelectionComplete(selectedTracks.contains(videoTrack) ? null : new IllegalArgumentException("The file's video track is not selected"));
        }
    }

    private final ContentManager manager;
    private final String itemId;
    private final String contentUrl;
    final File file;
    private final Track videoTrack = new Track(TrackType.VIDEO, 0, 0);
    private List<Track> selectedTracks = Collections.singletonList(videoTrack);
    private volatile DownloadState state = DownloadState.NEW;
    private volatile long estimatedSizeBytes = -1;
    private Thread worker;
    private volatile Call call;

    DownloadItem(ContentManager manager, String itemId, String contentUrl) {
        this.manager = manager;
        this.itemId = itemId;
        this.contentUrl = contentUrl;
        String name = contentUrl.replaceAll("[?#].*", "");
        int dot = name.lastIndexOf('.');
        file = new File(manager.directory, itemId + (dot > name.lastIndexOf('/') ? name.substring(dot) : ""));
    }

    public String getItemId() {
        return itemId;
    }

    public String getContentURL() {
        return contentUrl;
    }

    public DownloadState getState() {
        return state;
    }

    /** The file's size, -1 until known. */
    public long getEstimatedSizeBytes() {
        return estimatedSizeBytes;
    }

    public long getDownloadedSizeBytes() {
        return file.length();
    }

    /** Asks the server for the file's size, then reports the tracks and the metadata. */
    public void loadMetadata() {
        new Thread(() -> {
            try (Response response = manager.client.newCall(new Request.Builder().url(contentUrl).head().build()).execute()) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " for " + contentUrl);
                String length = response.header("Content-Length");
                estimatedSizeBytes = length != null ? Long.parseLong(length) : -1;
                state = DownloadState.INFO_LOADED;
                TrackSelector selector = new TrackSelector();
                for (DownloadStateListener listener : manager.listeners) listener.onTracksAvailable(this, selector);
                for (DownloadStateListener listener : manager.listeners) listener.onDownloadMetadata(this, null);
            } catch (IOException | RuntimeException e) {
                state = DownloadState.FAILED;
                for (DownloadStateListener listener : manager.listeners) listener.onDownloadMetadata(this, e);
            }
        }, "metadata-" + itemId).start();
    }

    /** Starts or resumes the download from the bytes already on disk. */
    public synchronized void startDownload() {
        if (state == DownloadState.COMPLETED || state == DownloadState.IN_PROGRESS) return;
        state = DownloadState.IN_PROGRESS;
        Thread previous = worker;
        worker = new Thread(() -> {
            try {
                if (previous != null) previous.join();
                download();
            } catch (InterruptedException ignored) {
            }
        }, "download-" + itemId);
        worker.start();
    }

    /** Stops the download; startDownload resumes it. */
    public synchronized void pauseDownload() {
        if (state != DownloadState.IN_PROGRESS) return;
        stop(DownloadState.PAUSED);
        for (DownloadStateListener listener : manager.listeners) listener.onDownloadPause(this);
    }

    synchronized void remove() {
        stop(DownloadState.NEW);
        file.delete();
    }

    private void stop(DownloadState newState) {
        state = newState;
        Call running = call;
        if (running != null) running.cancel();
    }

    /**
     * Whatever the URL points to, it is saved as one file through one Range request. If it is an
     * HLS or DASH manifest, the manifest itself is saved and none of its segments are fetched,
     * whereas the download-to-go library downloads the segments a manifest lists.
     */
    private void download() {
        for (DownloadStateListener listener : manager.listeners) listener.onDownloadStart(this);
        long done = file.length();
        call = manager.client.newCall(new Request.Builder().url(contentUrl).header("Range", "bytes=" + done + "-").build());
        try (Response response = call.execute()) {
            // 416: nothing lies past what is on disk already.
            if (response.code() != 416) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " for " + contentUrl);
                boolean append = response.code() == 206;
                if (!append) done = 0;
                long rest = response.body().contentLength();
                if (rest >= 0) estimatedSizeBytes = done + rest;
                byte[] buffer = new byte[64 * 1024];
                long reported = 0;
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file, append)) {
                    for (int n; state == DownloadState.IN_PROGRESS && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        if (System.currentTimeMillis() - reported >= 500) {
                            reported = System.currentTimeMillis();
                            for (DownloadStateListener listener : manager.listeners) listener.onProgressChange(this, done);
                        }
                    }
                }
            }
            synchronized (this) {
                if (state != DownloadState.IN_PROGRESS) return;
                estimatedSizeBytes = file.length();
                state = DownloadState.COMPLETED;
            }
            for (DownloadStateListener listener : manager.listeners) listener.onDownloadComplete(this);
        } catch (IOException | RuntimeException e) {
            synchronized (this) {
                if (state != DownloadState.IN_PROGRESS) return;
                state = DownloadState.FAILED;
            }
            for (DownloadStateListener listener : manager.listeners) listener.onDownloadFailure(this, e);
        }
    }
}
