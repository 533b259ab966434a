/*
 * Holds an ordered list of audio items with its shuffle, repeat and current-item state, and moves
 * through it for next and previous. A playlist is made in one of three ways: PlaylistBuilder makes
 * one without items from an activity and its stored settings, PlaylistLoader reads one back from a
 * JSON file written by its save, and PlaylistExpander fills one from parallel resource arrays.
 * next and previous walk a list of item indices, kept in trackOrder or shuffleOrder and rebuilt by
 * order whenever its length differs from the item count. currentIndex may hold any int; the item
 * lookups check it with isValidIndex, so an out-of-range value reads as no item.
 */
package com.selberia.radioBlackMetal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// =================================================================================================
public class Playlist {

    /**
     * next and previous wrap only under ALL_TRACKS; ONE_TRACK differs from OFF only for a track
     * that ended.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Chooses which order list next and previous walk: trackOrder for SEQUENTIAL, shuffleOrder for
     * SHUFFLE.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * AUTOMATIC: the playlist manager builds the items from the activity's track arrays.
     */
    public enum ExpansionMode {
        NONE, AUTOMATIC
    }

    /**
     * MANUAL is a next request from the user, TRACK_ENDED the end of the current track; only the
     * latter repeats a track under ONE_TRACK.
     */
    public enum AdvanceReason {
        MANUAL, TRACK_ENDED
    }

    /**
     * Together with ownerClassName this identifies the playlist for isSamePlaylist; it may be
     * null.
     */
    public String id;
    /** Class name of the activity the playlist belongs to. */
    public String ownerClassName;
    /**
     * name, assetFolder and serverUrl are only carried: this class saves and loads them but reads
     * none of them itself.
     */
    public String name;
    public String assetFolder;
    public String serverUrl;
    public ExpansionMode expansionMode = ExpansionMode.NONE;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Type of an expanded item whose track type entry is empty. */
    public AudioItem.TrackType defaultTrackType = AudioItem.TrackType.FILE;
    /** Track type entries of the resource arrays and the types they stand for. */
    public Map<String, AudioItem.TrackType> assignments =
                                                    new HashMap<String, AudioItem.TrackType>();
    /**
     * Indices in trackOrder, shuffleOrder and currentIndex point into this list.
     */
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /** Item indices in play order, for SEQUENTIAL and SHUFFLE; filled when first needed. */
    public List<Integer> trackOrder = new ArrayList<Integer>();
    /**
     * A random permutation of item indices made by order; it is kept, not reshuffled, while the
     * item count stays the same, so previous retraces the steps next took.
     */
    public List<Integer> shuffleOrder = new ArrayList<Integer>();
    /**
     * Set by the builder from saved preferences; the loader leaves it at Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current item; setCurrentIndex does not range-check, and lookups treat any
     * out-of-range value like -1.
     */
    private int currentIndex = -1;

    // =====================================================================================
    private Playlist() {
        // The default track type entries; a loaded playlist keeps these because read does not
        // touch assignments, while an expanded one takes the expander's map instead.
        assignments.put("file", AudioItem.TrackType.FILE);
        assignments.put("stream", AudioItem.TrackType.LIVE_STREAM);
    }

    // =====================================================================================
    public Playlist(PlaylistLoader loader, Context context) {
        // this() runs first so the default assignments exist before read fills the other fields.
        this();
        // A load must have completed on this loader first, because read works from the JSON object
        // that load keeps.
        loader.read(this);
    }

    // =====================================================================================
    /**
     * An activity's playlist is expandable when the app holds track arrays named after it, for
     * example R.array.Radio169083_track_files for Radio169083.
     */
    public static boolean isExpandable(Context context) {
        // getSimpleName drops the package, so the array name is built from the bare class name.
        final String name = context.getClass().getSimpleName() + "_track_files";
        // getIdentifier gives 0 when no such resource exists, which is the only case that makes
        // this false.
        return context.getResources().getIdentifier(name, "array", context.getPackageName()) != 0;
    }

    // =====================================================================================
    /**
     * A playlist is read whole by its loader, so there is nothing left to load before its fields
     * are compared.
     */
    public static void ensureLoaded() {
    }

    // =====================================================================================
    public int size() {
        // The count of items, which is also the length order gives both index lists.
        return items.size();
    }

    // =====================================================================================
    public AudioItem getItem(int index) {
        // Out-of-range indices, including the -1 for no current item, give null instead of
        // throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    // =====================================================================================
    public String getItemUri(int index) {
        // Null for an invalid index, as with getItem, so callers need not check the range first.
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    // =====================================================================================
    public int getCurrentIndex() {
        return currentIndex;
    }

    // =====================================================================================
    public void setCurrentIndex(int index) {
        // No range check here: a stale index stays stored and yields no current item, and next
        // then starts from the first item in play order.
        currentIndex = index;
    }

    // =====================================================================================
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    // =====================================================================================
    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    // =====================================================================================
    public boolean isCurrentIndex(int index) {
        // Compares with the stored value even when it is out of range, so isCurrentIndex(-1) is
        // true when nothing is current.
        return index == currentIndex;
    }

    // =====================================================================================
    /**
     * One playlist of one activity: the items may differ, for example after a new expansion.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two null ids count as a match, because ObjectUtils.equal treats two nulls as equal.
        return (other != null) && ObjectUtils.equal(id, other.id)
               && ObjectUtils.equal(ownerClassName, other.ownerClassName);
    }

    // =====================================================================================
    /**
     * Moves to the next item in play order. False, and no move, at the end of the order unless
     * all tracks repeat; a track that ended under ONE_TRACK stays current.
     */
    public boolean next(AdvanceReason reason) {
        // With no items the order would be empty and there would be no index to move to.
        if (items.isEmpty()) {
            return false;
        }
        // Only an ended track under ONE_TRACK stays put, and only when a current item exists;
        // otherwise the advance goes on as usual.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // Fetched after the early returns, so a ONE_TRACK repeat neither builds nor shuffles an
        // order.
        List<Integer> order = order();
        // Without a current item this starts at the first one.
        int position = order.indexOf(currentIndex) + 1;
        // Example: order [2, 0, 1] with current index 1 gives position 3, equal to the size, so
        // OFF and ONE_TRACK return false and ALL_TRACKS wraps to position 0, item 2.
        if (position == order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // currentIndex changes only here, after every check passed, so a false return leaves it as
        // it was.
        currentIndex = order.get(position);
        return true;
    }

    // =====================================================================================
    /**
     * Moves to the previous item in play order; before the first it wraps only when all tracks
     * repeat.
     */
    public boolean previous() {
        // An empty playlist has no order to step back through.
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = order();
        // With current index -1, or one not in the order, indexOf gives -1 and position -2, which
        // counts as before the first.
        int position = order.indexOf(currentIndex) - 1;
        // Example: order [2, 0, 1] with current index 2 gives position -1; ALL_TRACKS wraps to
        // position 2, item 1, and the other modes return false.
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    // =====================================================================================
    private List<Integer> order() {
        // The list returned is the field itself, so a rebuild below changes the stored order too.
        List<Integer> order = (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder : trackOrder;
        // Made again when the items changed, shuffled once for a shuffle order.
        if (order.size() != items.size()) {
            // Only the length is compared, so an order loaded with the same count as the items is
            // kept as it is.
            order.clear();
            for (int i = 0; i < items.size(); i++) {
                order.add(i);
            }
            if (order == shuffleOrder) {
                // Example: three items give [0, 1, 2] before shuffling and perhaps [1, 2, 0]
                // after; each index appears exactly once either way.
                Collections.shuffle(order);
            }
        }
        return order;
    }

    // =====================================================================================
    public static class PlaylistBuilder {
        public String id;
        public ExpansionMode expansionMode = ExpansionMode.NONE;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The owner; the activity that makes the builder unless set otherwise. */
        public String activityClassName;
        private int currentIndex = -1;
        private AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

        // =====================================================================================
        public PlaylistBuilder(Context context) {
            // getName keeps the package, unlike the simple name isExpandable uses, so
            // ownerClassName is a fully qualified name.
            activityClassName = context.getClass().getName();
        }

        // =====================================================================================
        /**
         * Reads back what the screen stored: the modes in the audio preferences, and the current
         * track and player state in the activity's own preferences.
         */
        public PlaylistBuilder loadSettings(Context context) {
            // The file name is fixed, so every activity reads one shared shuffle and repeat
            // setting.
            SharedPreferences audioPrefs = context.getSharedPreferences(
                    "com.selberia.radioBlackMetal.AudioActivity", Context.MODE_PRIVATE);
            // A stored text must be a constant's name or valueOf throws IllegalArgumentException;
            // a missing key keeps the builder's current mode.
            shuffleMode = ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE",
                                                                   shuffleMode.name()));
            repeatMode = RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE",
                                                                 repeatMode.name()));
            // Only an Activity has its own preferences; any other context leaves currentIndex and
            // playerState at -1 and Stopped, or as set before.
            if (context instanceof Activity) {
                // getPreferences names the file after the activity's class, so each activity keeps
                // its own track and state.
                SharedPreferences prefs = ((Activity)context).getPreferences(Context.MODE_PRIVATE);
                currentIndex = prefs.getInt("currentTrack", currentIndex);
                playerState = AudioService.PlaybackState.valueOf(
                        prefs.getString("playerState", playerState.name()));
            }
            // Returns the builder so the call can be chained before build.
            return this;
        }

        // =====================================================================================
        public Playlist build() {
            // The private constructor puts in the default assignments; items and orders stay
            // empty, and name and folders stay null.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = activityClassName;
            playlist.currentIndex = currentIndex;
            playlist.playerState = playerState;
            return playlist;
        }
    }

    // =====================================================================================
    /**
     * Reads and writes a playlist as JSON in the app's files folder.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * volatile so another thread can set CANCELLED while load runs and this thread sees it;
         * load and save move it to RUNNING and then to FINISHED or FAILED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set only by the saving constructor; save needs it, load does not.
         */
        private Playlist playlist;
        /**
         * Kept by load for read; null until a load has parsed a file.
         */
        private JSONObject json;

        // =====================================================================================
        public PlaylistLoader() {
        }

        // =====================================================================================
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // =====================================================================================
        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        // =====================================================================================
        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it is no
         * playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // Set before opening, so a cancel written while the file is read can be told apart at
            // the end.
            state = LoaderState.RUNNING;
            InputStream in = context.openFileInput(filename);
            try {
                // The whole file is gathered as bytes and decoded once, so a UTF-8 character split
                // across two 8192-byte reads is not broken.
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    text.write(buffer, 0, count);
                }
                // A file that is not a JSON object, or has no timestamp readable as a long, throws
                // JSONException, which becomes an IOException with state FAILED.
                json = new JSONObject(text.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } finally {
                // The stream is closed on every path, a parse failure included.
                in.close();
            }
            // A cancel that came while reading is kept.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        // =====================================================================================
        void read(Playlist target) {
            // optString with a null fallback gives null for a missing key, which is how save's
            // null fields come back, since JSONObject.put with a null value leaves the key out.
            target.id = json.optString("id", null);
            target.ownerClassName = json.optString("ownerClassName", null);
            target.name = json.optString("name", null);
            target.assetFolder = json.optString("assetFolder", null);
            target.serverUrl = json.optString("serverUrl", null);
            // Without a fallback optString gives an empty string for a missing key and valueOf
            // then throws IllegalArgumentException; a file written by save holds all four names.
            target.expansionMode = ExpansionMode.valueOf(json.optString("expansionMode"));
            target.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode"));
            target.repeatMode = RepeatMode.valueOf(json.optString("repeatMode"));
            target.defaultTrackType =
                    AudioItem.TrackType.valueOf(json.optString("defaultTrackType"));
            // -1, no current item, when the key is absent.
            target.currentIndex = json.optInt("currentIndex", -1);
            JSONArray items = json.optJSONArray("items");
            // The file must hold items, trackOrder and shuffleOrder as arrays, as save writes
            // them.
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                AudioItem audioItem = new AudioItem(
                        item.optString("uri", null), item.optString("title", null),
                        item.optString("description", null),
                        AudioItem.TrackType.valueOf(item.optString("type")));
                audioItem.trackName = item.optString("trackName", null);
                audioItem.trackNumber = item.optString("trackNumber", null);
                audioItem.publishDate = item.optString("publishDate", null);
                // Items are appended, so the target's list is expected to be empty, as it is for a
                // new Playlist.
                target.items.add(audioItem);
            }
            // The orders are taken as stored; order rebuilds one only when its length no longer
            // matches the items.
            readOrder(json.optJSONArray("trackOrder"), target.trackOrder);
            readOrder(json.optJSONArray("shuffleOrder"), target.shuffleOrder);
        }

        // =====================================================================================
        private static void readOrder(JSONArray array, List<Integer> order) {
            for (int i = 0; i < array.length(); i++) {
                // optInt gives 0 for an entry that is not a number.
                order.add(array.optInt(i));
            }
        }

        // =====================================================================================
        /**
         * Writes the playlist with the time of saving as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            // State moves to FINISHED only after the file has been written and closed.
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("name", playlist.name);
                json.put("assetFolder", playlist.assetFolder);
                json.put("serverUrl", playlist.serverUrl);
                json.put("expansionMode", playlist.expansionMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("defaultTrackType", playlist.defaultTrackType.name());
                // currentIndex is saved but playerState is not, so a reloaded playlist starts as
                // Stopped.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    // Enum values are stored by name, which read turns back with valueOf.
                    item.put("type", audioItem.type.name());
                    item.put("trackName", audioItem.trackName);
                    item.put("trackNumber", audioItem.trackNumber);
                    item.put("publishDate", audioItem.publishDate);
                    items.put(item);
                }
                json.put("items", items);
                // new JSONArray turns the Integer lists into JSON numbers that readOrder's optInt
                // reads back.
                json.put("trackOrder", new JSONArray(playlist.trackOrder));
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                // The timestamp is kept in this loader and written into the file, so a later load
                // of the file sees the same value.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any earlier file of this name instead of appending to it.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // Encoded as UTF-8 to match the decoding in load.
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // A JSONException from building the object is rethrown as IOException with state
                // FAILED.
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            state = LoaderState.FINISHED;
        }
    }

    // =====================================================================================
    /**
     * Builds a playlist's items from the entries of its resource arrays.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        /**
         * volatile so cancel from another thread stops the loop in expand before its next item.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Looked up by each non-empty track type entry; the caller sets it before expand, together
         * with defaultTrackType, name and serverUrl.
         */
        public Map<String, AudioItem.TrackType> assignments;
        public AudioItem.TrackType defaultTrackType;
        public String name;
        public String serverUrl;
        private final String id;
        /**
         * Parallel arrays: entry i of each describes item i, and the length of files sets the
         * count.
         */
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        // =====================================================================================
        /**
         * The flat playlist's items are not kept: the expansion gives one item per array entry.
         */
        public PlaylistExpander(String id, List<AudioItem> items) {
            this.id = id;
        }

        // =====================================================================================
        public PlaylistExpander setValues(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // The arrays are stored, not copied, so a later change to them shows in the next
            // expand.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        // =====================================================================================
        public void cancel() {
            // May come from any thread; a running expand notices it before the next item and
            // returns null.
            state = ExpanderState.CANCELLED;
        }

        // =====================================================================================
        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        // =====================================================================================
        /**
         * Null when cancelled. Entries at one index make one item.
         */
        public Playlist expand() {
            // Only PENDING moves to RUNNING; a CANCELLED state stays, so a cancel before expand
            // makes it return null without adding items.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            // A fresh playlist for each call; the expander keeps no reference to it.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.serverUrl = serverUrl;
            // The playlist shares the expander's map rather than a copy.
            playlist.assignments = assignments;
            playlist.defaultTrackType = defaultTrackType;
            // titles, descriptions and trackTypes must be at least as long as files.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                // An empty entry takes defaultTrackType; any other is looked up in assignments, so
                // with the default map the entry "stream" gives LIVE_STREAM.
                AudioItem.TrackType type = "".equals(trackTypes[i])
                                           ? defaultTrackType : assignments.get(trackTypes[i]);
                playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
            }
            // A cancel that lands while the loop runs, even after its last item, is caught here,
            // so a partly filled playlist is not returned.
            if (isCancelled()) {
                return null;
            }
            // Set only when a whole playlist is returned.
            state = ExpanderState.FINISHED;
            return playlist;
        }
    }
}
