package com.selberia.radioBlackMetal;

import java.io.Serializable;

// =================================================================================================
/**
 * One entry of an AudioCacheMap, kept under the source URI of the audio it stands for.
 */
public class CacheItem implements Serializable {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public int progress;
    /**
     * The name of the downloaded file inside the cache folder, empty before a download.
     */
    public String fileName = "";
    /**
     * Set once the file is downloaded, cleared when it is deleted or found missing.
     */
    public boolean fileAvailable;

    // =====================================================================================
    /**
     * A new item each time, so a caller that changes it changes no one else's.
     */
    public static CacheItem emptyItem() {
        return new CacheItem();
    }
}
