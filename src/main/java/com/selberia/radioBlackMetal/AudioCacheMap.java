package com.selberia.radioBlackMetal;

import android.app.ActivityThread;
import android.net.Uri;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

// =================================================================================================
/**
 * The cache entries by source URI, oldest first. It is written whole to a cache file by
 * AudioCacheSaver, so the listeners, which belong to the service that holds it, are not. Every
 * method locks the map, and the saver locks it while writing.
 */
public class AudioCacheMap implements Serializable {

    public interface DeleteListener {
        void onDeleteResult(String filename, String path, boolean success);
    }

    /**
     * Stands for "no map yet"; a service replaces it rather than attach listeners to it.
     */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    transient AudioCacheController.StatusListener statusListener;
    transient DeleteListener deleteListener;

    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    // =====================================================================================
    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    // =====================================================================================
    /**
     * A folder of the app's external files directory, the storage whose mount state the screen
     * checks before it trusts a cached file. The map holds no Context, so the process's
     * application is asked.
     */
    public String getDirectory() {
        return new File(ActivityThread.currentApplication().getExternalFilesDir(null), "audio_cache").getPath();
    }

    // =====================================================================================
    /**
     * A path in the cache folder that no file has yet, named after the URI's last segment.
     */
    public String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    // =====================================================================================
    /**
     * Empty when the entry has no file name yet.
     */
    public synchronized String getPath(String fromUri) {
        String name = getFile(fromUri);
        return name.isEmpty() ? "" : new File(getDirectory(), name).getPath();
    }

    // =====================================================================================
    public synchronized String getFile(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item.fileName : "";
    }

    // =====================================================================================
    /**
     * Flagged as downloaded; the callers check that the file is still there.
     */
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) && item.fileAvailable;
    }

    // =====================================================================================
    public synchronized boolean hasEntry(String fromUri) {
        return items.containsKey(fromUri);
    }

    // =====================================================================================
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item : CacheItem.emptyItem();
    }

    // =====================================================================================
    public synchronized CacheItem.CacheState getState(String fromUri) {
        return getItem(fromUri).state;
    }

    // =====================================================================================
    public synchronized void setState(String fromUri, CacheItem.CacheState state) {
        CacheItem item = entry(fromUri);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, state);
            }
        }
    }

    // =====================================================================================
    public synchronized void setFlag(String fromUri, boolean val) {
        entry(fromUri).fileAvailable = val;
    }

    // =====================================================================================
    /**
     * Only the file name is kept; the folder is the cache folder.
     */
    public synchronized void setPath(String fromUri, String path) {
        entry(fromUri).fileName = new File(path).getName();
    }

    // =====================================================================================
    public synchronized void setProgress(String fromUri, int curLength) {
        entry(fromUri).progress = curLength;
    }

    // =====================================================================================
    public synchronized void setProgress(String fromUri, int curLength, CacheItem.CacheState state) {
        setProgress(fromUri, curLength);
        setState(fromUri, state);
    }

    // =====================================================================================
    /**
     * The other map's entries are the newer ones, so they replace this map's for the same URI.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
        trim();
    }

    // =====================================================================================
    /**
     * The entry for the URI, added at the end if it is missing; the oldest goes past maxItems.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.emptyItem();
            items.put(fromUri, item);
            trim();
        }
        return item;
    }

    // =====================================================================================
    /**
     * Drops the oldest entries past maxItems.
     */
    private void trim() {
        while (items.size() > maxItems) {
            evict(items.keySet().iterator().next());
        }
    }

    // =====================================================================================
    private void evict(final String fromUri) {
        final String path = getPath(fromUri);
        items.remove(fromUri);
        if (!path.isEmpty() && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(fromUri, path, success);
                    }
                }
            }).execute(path);
        }
    }
}
