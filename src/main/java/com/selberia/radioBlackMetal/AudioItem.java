/*
 * Playable source with its display text, passed between components as a Parcelable. normalizeUri
 * reduces a source string to one form, so isSameItem can match sources written differently, and
 * hashCode uses the same form. isRemote, isAsset and isDownloadable classify the source by its
 * scheme and by whether it is a live stream. writeToParcel and CREATOR must write and read the
 * seven fields in the same order, with the type as its enum name.
 */
package com.selberia.radioBlackMetal;

import android.os.Parcel;
import android.os.Parcelable;

// =================================================================================================
public class AudioItem implements Parcelable {

    /**
     * What the source is. A live stream has no end and no file to save.
     */
    public enum TrackType {
        FILE, LIVE_STREAM;

        // =====================================================================================
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    /**
     * The constructor overwrites this default with its argument; writeToParcel calls type.name(),
     * so it must not be null when parcelled.
     */
    public TrackType type = TrackType.FILE;
    public String trackName;
    public String trackNumber;
    public String publishDate;

    /**
     * The same instance is returned by every call to empty(); its fields are public and mutable,
     * so a change to it is seen by all callers.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    // =====================================================================================
    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    // =====================================================================================
    public static AudioItem empty() {
        return EMPTY;
    }

    // =====================================================================================
    /**
     * One form for one source: no surrounding spaces, a lower-case scheme and host, and no
     * trailing slash. For example " HTTP://Host:8000/live/ " gives "http://host:8000/live".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        // Only a scheme with at least one character before "://" counts; a string starting with
        // "://" has index 0 and keeps its case.
        int schemeEnd = normalized.indexOf("://");
        if (schemeEnd > 0) {
            // The host ends at the first slash after "://", or at the end of the string; only that
            // prefix is lower-cased, so the path keeps its case. In the example above, schemeEnd
            // is 4 and hostEnd is 16.
            int hostEnd = normalized.indexOf('/', schemeEnd + 3);
            if (hostEnd < 0) {
                hostEnd = normalized.length();
            }
            normalized = normalized.substring(0, hostEnd).toLowerCase() + normalized.substring(hostEnd);
        }
        // Every trailing slash is removed, so "/" alone becomes the empty string.
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    // =====================================================================================
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Case is ignored on the whole normalized string, so paths that differ only in case also
        // match; a null item never matches, while two null sources both normalize to "" and do
        // match.
        return (a != null) && (b != null)
               && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    // =====================================================================================
    public boolean isRemote() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    // =====================================================================================
    /**
     * A source without a scheme is a path in the app's assets, relative to the playlist's
     * asset folder.
     */
    public boolean isAsset() {
        // Anything with a colon (any scheme) or a leading "/" (an absolute path) is not an asset;
        // "music/a.mp3" is one.
        return (uri != null) && (uri.length() > 0) && !uri.contains(":") && !uri.startsWith("/");
    }

    // =====================================================================================
    public boolean isDownloadable() {
        // Only http or https sources qualify, and a live stream never does, even over http.
        return isRemote() && !type.isLiveStream();
    }

    // =====================================================================================
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem)other;
        // Every field is compared exactly, unlike isSameItem, which looks only at the normalized
        // source.
        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title)
               && ObjectUtils.equal(description, item.description) && type == item.type
               && ObjectUtils.equal(trackName, item.trackName)
               && ObjectUtils.equal(trackNumber, item.trackNumber)
               && ObjectUtils.equal(publishDate, item.publishDate);
    }

    // =====================================================================================
    @Override
    public int hashCode() {
        // Built from the normalized, lower-cased source, so two items that isSameItem matches get
        // the same hash.
        return normalizeUri(uri).toLowerCase().hashCode();
    }

    // =====================================================================================
    @Override
    public int describeContents() {
        return 0;
    }

    // =====================================================================================
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type travels as its constant's name and is read back with valueOf, so both ends must
        // know the same constants.
        out.writeString(type.name());
        out.writeString(trackName);
        out.writeString(trackNumber);
        out.writeString(publishDate);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        // =====================================================================================
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three strings are read as uri, title,
            // description, the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                                           TrackType.valueOf(in.readString()));
            item.trackName = in.readString();
            item.trackNumber = in.readString();
            item.publishDate = in.readString();
            return item;
        }

        // =====================================================================================
        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
