package com.selberia.radioBlackMetal;

// =================================================================================================
public interface FileInfoListener {

    // =====================================================================================
    /**
     * Called on the main thread with the item the lookup was started for; info is null when the
     * file could not be read.
     */
    void onInfoReady(AudioItem item, MediaFileInfo info);
}
