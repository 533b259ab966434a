/*
 * Contract for the download cache, keyed by source URI: starting and deleting downloads, asking
 * whether a URI has an entry or a finished file, and resolving its path, file name, folder and
 * item.
 */
package com.selberia.radioBlackMetal;

import android.app.PendingIntent;

// =================================================================================================
/**
 * What a client of the download cache asks of it; AudioCacheService implements it.
 */
public interface AudioCacheController {

    /**
     * Called each time an entry's state changes; the first argument is the entry's source URI.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }

    boolean download(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent onSuccess);

    boolean delete(String fromUri);

    boolean hasEntry(String fromUri);

    boolean isCached(String fromUri);

    String getPath(String fromUri);

    String getFile(String fromUri);

    String getDirectory();

    CacheItem getItem(String fromUri);
}
