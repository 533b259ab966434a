/*
 * Copies four tags out of a MediaMetadataRetriever once, in the constructor, and keeps them with a
 * description from the caller as final strings behind plain getters. The retriever must already
 * have its data source set and must not be released before the constructor returns; afterwards
 * this object keeps no reference to it.
 */
package com.selberia.radioBlackMetal;

import android.media.MediaMetadataRetriever;

// =================================================================================================
/**
 * The tags of an audio file, as MediaMetadataRetriever reads them. A missing tag is null.
 */
public class MediaFileInfo {

    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String description;

    // =====================================================================================
    /**
     * The retriever reads no comment tag, so the description is the item's own, as the dialog
     * shows it for streams.
     */
    MediaFileInfo(MediaMetadataRetriever retriever, String description) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // The year comes back as the tag's text, not as a number, so it is kept as a String.
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Stored as the caller passes it, so it may be null.
        this.description = description;
    }

    // =====================================================================================
    public String getTitle() {
        return title;
    }

    // =====================================================================================
    public String getArtist() {
        return artist;
    }

    // =====================================================================================
    public String getAlbum() {
        return album;
    }

    // =====================================================================================
    public String getYear() {
        return year;
    }

    // =====================================================================================
    public String getDescription() {
        return description;
    }
}
