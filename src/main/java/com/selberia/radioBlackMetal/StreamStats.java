package com.selberia.radioBlackMetal;

// =================================================================================================
/**
 * A Shoutcast server's status page, /7.html, whose fields come in the order of the constructor.
 */
public class StreamStats {

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * The screen tells "no data" from real stats by reference, so there is one shared instance.
     */
    private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

    // =====================================================================================
    public StreamStats(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                       int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    // =====================================================================================
    public static StreamStats empty() {
        return EMPTY;
    }

    // =====================================================================================
    public String getSongTitle() {
        return songTitle;
    }
}
