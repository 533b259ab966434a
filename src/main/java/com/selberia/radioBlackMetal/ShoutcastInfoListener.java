package com.selberia.radioBlackMetal;

// =================================================================================================
public interface ShoutcastInfoListener {

    // =====================================================================================
    /**
     * Called on the main thread with the item the lookup was started for; stats is null when the
     * status page could not be read or parsed.
     */
    void onInfoReady(AudioItem item, StreamStats stats);
}
