// Stand-in for the download-to-go library's manager (com.kaltura.dtg.ContentManager): a small HTTP
// downloader. Each item is one file, downloaded from the URL it is given into the directory the
// manager is given, on a worker thread, resuming from what is already on disk.
package com.kaltura.dtg;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

public class ContentManager {
    final File directory;
    final OkHttpClient client = new OkHttpClient();
    final List<DownloadStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, DownloadItem> items = new ConcurrentHashMap<>();

    public ContentManager(File directory) {
        this.directory = directory;
        directory.mkdirs();
    }

    public void addDownloadStateListener(DownloadStateListener listener) {
        listeners.add(listener);
    }

    public void removeDownloadStateListener(DownloadStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * A new item (state NEW) downloading contentUrl, or the item already made for this id. Call
     * loadMetadata on a new item: the listener then hears onTracksAvailable and onDownloadMetadata,
     * after which startDownload starts it.
     */
    public DownloadItem createItem(String itemId, String contentUrl) {
        return items.computeIfAbsent(itemId, id -> new DownloadItem(this, id, contentUrl));
    }

    public DownloadItem findItem(String itemId) {
        return items.get(itemId);
    }

    public List<DownloadItem> getDownloads() {
        return new ArrayList<>(items.values());
    }

    /** Stops the item's download and deletes it and its file. */
    public void removeItem(String itemId) {
        DownloadItem item = items.remove(itemId);
        if (item != null) item.remove();
    }

    /** The file an item downloads into, or null for an unknown item. */
    public File getLocalFile(String itemId) {
        DownloadItem item = items.get(itemId);
        return item != null ? item.file : null;
    }
}
