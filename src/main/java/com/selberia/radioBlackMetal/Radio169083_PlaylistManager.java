/*
 * Runs playlist work for the radio app on the single background thread of an IntentService: it
 * loads a flat playlist file, expands the current playlist with string-array resources, saves a
 * playlist, and honours cancel requests. Callers start it with action intents such as the one from
 * createLoadIntent and learn the outcome through local broadcasts. Outcomes carry the filename,
 * the playlist id or a status name. Each status change is written both to an instance field and to
 * SharedPreferences, so the static is* and getStatus helpers can report progress without a service
 * instance. The static currentPlaylist links the steps: a load stores the flat playlist, an expand
 * reads it and replaces it with the expanded one, and a save writes whichever is stored.
 */
package com.selberia.radioBlackMetal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// =================================================================================================
public class Radio169083_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below is built from this prefix. For example,
     * LoadFlatPlaylistAction is
     * "com.selberia.radioBlackMetal.Radio169083.PlaylistManager.action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.selberia.radioBlackMetal.Radio169083.PlaylistManager.";
    }

    private static final String IntentActionPrefix = getActionPrefix();
    /**
     * Extra keys use a prefix without the Radio169083 segment, so they differ from the action
     * names; senders and receivers must use these constants rather than rebuilding the strings.
     */
    private static final String ExtraPrefix = "com.selberia.radioBlackMetal.PlaylistManager.extra.";
    private static final String LoadFlatPlaylistAction = IntentActionPrefix + "action.LOAD";
    private static final String ExpandPlaylistAction = IntentActionPrefix + "action.EXPAND";
    private static final String SavePlaylistAction = IntentActionPrefix + "action.SAVE";
    private static final String CancelPlaylistAction = IntentActionPrefix + "action.CANCEL";
    private static final String FilenameExtra = ExtraPrefix + "FILENAME";
    private static final String FilesResIdExtra = ExtraPrefix + "FILES_RES_ID";
    private static final String TitlesResIdExtra = ExtraPrefix + "TITLES_RES_ID";
    private static final String DescriptionsResIdExtra =
                                                    ExtraPrefix + "DESCRIPTIONS_RES_ID";
    private static final String TrackTypesResIdExtra =
                                                    ExtraPrefix + "TRACK_TYPES_RES_ID";
    private static final String MaxAgeMillisecsExtra =
                                                    ExtraPrefix + "MAX_AGE_MILLISECS";
    private static final String SaveAfterExpandingExtra =
                                                ExtraPrefix + "SAVE_AFTER_EXPANDING";
    private static final String BroadcastPlaylistLoaded =
                                       IntentActionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String BroadcastPlaylistExpanded =
                                       IntentActionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String BroadcastPlaylistSaved =
                                       IntentActionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String BroadcastPlaylistNotLoaded =
                                       IntentActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BroadcastError =
                                       IntentActionPrefix + "broadcast.ERROR";
    private static final String PlaylistIdExtra =
                                       ExtraPrefix + "PLAYLIST_ID";
    private static final String StatusExtra = ExtraPrefix + "STATUS";

    private static final String PrefsFilename =
                                       "com.selberia.radioBlackMetal.Radio169083.PlaylistManager";
    private static final String PrefsStatus = "STATUS";

    /**
     * Shared by every caller and service instance. A successful load sets it to the flat playlist
     * and a successful expand sets it to the expanded one. Expand takes its input from here, so it
     * needs a prior load or setCurrentPlaylist call.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. Nothing in this class sets it back to false, so it stays set for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory mirror of the last setStatus call. The static helpers read the persisted copy
     * instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds either the loader of the current load or the loader created by savePlaylist. onDestroy
     * uses the status to tell these apart before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept in a field so that onStartCommand and onDestroy can cancel an expansion that is running
     * on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    // =====================================================================================
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // =====================================================================================
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio169083_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    // =====================================================================================
    static boolean isLoading(ContextWrapper context) {
        // Reads the persisted status, not the instance field, so it works from any component
        // holding a context. EXPANDING counts as loading here.
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // =====================================================================================
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // =====================================================================================
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    // =====================================================================================
    public Radio169083_PlaylistManager() {
        // The string names the IntentService worker thread that runs onHandleIntent.
        super("Radio169083_PlaylistManager");
    }

    // =====================================================================================
    static Intent createLoadIntent(Context context, String filename) {
        // Uses a max age of 0, which makes loadPlaylist accept a file of any age and skip the
        // STALE check.
        Intent intent = new Intent(LoadFlatPlaylistAction, null, context,
                                   Radio169083_PlaylistManager.class);
        intent.putExtra(FilenameExtra, filename);
        intent.putExtra(MaxAgeMillisecsExtra, 0L);
        return intent;
    }

    // =====================================================================================
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because each result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // =====================================================================================
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time in arrival order, so a queued load, expand and save
        // run strictly in sequence.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (LoadFlatPlaylistAction.equals(action)) {
            // LOADING is persisted before the filename is validated, so even a rejected request
            // leaves a final ERROR_LOADING behind.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FilenameExtra);
            // The 86400000 ms (24 hours) default applies only when the extra is absent;
            // createLoadIntent always supplies 0.
            final long maxAgeMillisecs = intent.getLongExtra(MaxAgeMillisecsExtra,
                                                86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING by the time it
            // returns, or left LOADING when the loader was cancelled.
            Playlist flatPlaylist = loadPlaylist(filename, maxAgeMillisecs);

            // The cancel check comes after loading, so a cancel that arrives mid-load reports
            // CANCELLED_LOADING. In that case the result is not stored in currentPlaylist even if
            // the load succeeded.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (flatPlaylist != null) {
                // broadcast results
                if (flatPlaylist != null) {
                    Intent loadedBroadcastIntent = new Intent();
                    loadedBroadcastIntent.setAction(BroadcastPlaylistLoaded);
                    loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast so that receivers calling
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = flatPlaylist;
                    loadedBroadcastIntent.putExtra(FilenameExtra, filename);
                    loadedBroadcastIntent.putExtra(PlaylistIdExtra, flatPlaylist.id);
                    broadcastManager.sendBroadcast(loadedBroadcastIntent);
                }
            } else {
                // broadcast results
                Intent notLoadedBroadcastIntent = new Intent();
                notLoadedBroadcastIntent.setAction(BroadcastPlaylistNotLoaded);
                notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Here the status was left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedBroadcastIntent.putExtra(StatusExtra, status.name());
                notLoadedBroadcastIntent.putExtra(FilenameExtra, filename);
                broadcastManager.sendBroadcast(notLoadedBroadcastIntent);
            }
        } else if (ExpandPlaylistAction.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from whatever was last stored, which may be a flat or an already
            // expanded playlist.
            final Playlist flatPlaylist = currentPlaylist;
            if (flatPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist expandedPlaylist = null;
            final String flatPlaylistId = flatPlaylist.id;

            // Each missing resource id defaults to 0.
            final int rawResIdFiles = intent.getIntExtra(FilesResIdExtra, 0);
            final int rawResIdTitles = intent.getIntExtra(TitlesResIdExtra, 0);
            final int rawResIdDescriptions = intent.getIntExtra(DescriptionsResIdExtra, 0);
            final int rawResIdTrackTypes = intent.getIntExtra(TrackTypesResIdExtra, 0);
            final String filename = intent.getStringExtra(FilenameExtra);
            // True only when the extra is true and the filename is not the empty string. For
            // example, filename "" gives false whatever the extra says. A null filename passes
            // this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                                               && intent.getBooleanExtra(SaveAfterExpandingExtra,
                                                                         false);

            // This only catches a cancel that arrived before expansion began; a cancel during
            // expand() is caught through expander.isCancelled() below.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, flatPlaylist.id);
                return;
            } else {
                final Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before expanding so a concurrent cancel can reach it.
                    expander = new Playlist.PlaylistExpander(
                                                       flatPlaylist.id, flatPlaylist.items);

                    if (expander != null) {
                        final String[] files = resources.getStringArray(rawResIdFiles);
                        final String[] titles = resources.getStringArray(rawResIdTitles);
                        final String[] descriptions =
                                             resources.getStringArray(rawResIdDescriptions);
                        final String[] trackTypes = resources.getStringArray(rawResIdTrackTypes);
                        final Playlist.PlaylistExpander playlistExpander = expander;
                        // Metadata is copied from the flat playlist onto the expander. setValues
                        // supplies the four resource arrays.
                        playlistExpander.assignments = flatPlaylist.assignments;
                        playlistExpander.defaultTrackType = flatPlaylist.defaultTrackType;
                        playlistExpander.name = flatPlaylist.name;
                        playlistExpander.serverUrl = flatPlaylist.serverUrl;
                        expandedPlaylist = playlistExpander
                                .setValues(files, titles, descriptions, trackTypes)
                                .expand();
                    }
                }
            }

            // expander is null only when getResources returned null, and then expandedPlaylist is
            // also null, so that case ends as ERROR_EXPANDING.
            if (expander == null || !expander.isCancelled()) {
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the flat input playlist here, not the expanded result.
                    AudioService.onPlaylistExpanded(flatPlaylist);

                    if (expandedPlaylist != null) {
                        // broadcast results
                        Intent expansionBroadcastIntent = new Intent();
                        expansionBroadcastIntent.setAction(BroadcastPlaylistExpanded);
                        expansionBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the flat playlist before broadcasting, for the same reason as
                        // after loading.
                        currentPlaylist = expandedPlaylist;
                        expansionBroadcastIntent.putExtra(PlaylistIdExtra,
                                                          expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expansionBroadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread after the expanded broadcast. It
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, flatPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, flatPlaylistId);
            }
        } else if (SavePlaylistAction.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the currently stored playlist. A null playlist or a null or empty filename
            // ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(FilenameExtra));
        } else if (CancelPlaylistAction.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    // =====================================================================================
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before it is queued. That
        // is why a cancel takes effect while the worker is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (CancelPlaylistAction.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, while the expander
                    // has its own cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still queued by super and later reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    // =====================================================================================
    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, because during a save the loader
        // field holds the saver, and cancelling it would cut off the write.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING
                || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // =====================================================================================
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null when the file is stale, missing, unreadable or the load was cancelled. In
        // the cancelled case no status is set here, so it stays LOADING for the caller to replace.
        Playlist flatPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load(), so age is measured from the start of the load,
                // not its end.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled()
                        && (loader.state != Playlist.PlaylistLoader.LoaderState.FAILED)) {

                    // the loader could also have been cancelled while the playlist was being
                    //  loaded
                    long ageMillisecs = nowMillisecs - loader.timestamp;
                    // With max 86400000 and a file timestamp 90000000 ms before now, the age
                    // exceeds the limit and the result is STALE. A timestamp later than now gives
                    // a negative age and is also STALE. A max of 0 or less accepts any age.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        flatPlaylist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent's cancellation check and
                        // broadcast.
                        AudioService.onPlaylistLoaded(flatPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // This catch must stay before the IOException one because FileNotFoundException is
                // its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return flatPlaylist;
    }

    // =====================================================================================
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader with one wrapping this playlist. Because the status is
            // SAVING, onDestroy will not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // The return skips the shared error path below, which every rejected argument and
                // IOException falls through to.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // =====================================================================================
    private void setStatus(PlaylistStatus status) {
        // The field and the preference are always updated together, so the static helpers agree
        // with this instance.
        this.status = status;
        persistStatus(PrefsStatus, status);
    }

    // =====================================================================================
    private void broadcastPlaylistSaved(String filename) {
        Intent savedBroadcastIntent = new Intent();
        savedBroadcastIntent.setAction(BroadcastPlaylistSaved);
        savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedBroadcastIntent.putExtra(FilenameExtra, filename);
        broadcastManager.sendBroadcast(savedBroadcastIntent);
    }

    // =====================================================================================
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences settings =
                      getSharedPreferences(PrefsFilename, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which here happens on the worker thread for each
                // status change.
                editor.commit();
            }
        }
    }

    // =====================================================================================
    private void broadcastError(String filename, String flatPlaylistId) {
        // broadcast results
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(BroadcastError);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent as the error reason, so callers must call setStatus before
        // broadcastError.
        errorBroadcastIntent.putExtra(StatusExtra, status.name());
        if (filename != null) {
            errorBroadcastIntent.putExtra(FilenameExtra, filename);
        }
        if (flatPlaylistId != null) {
            errorBroadcastIntent.putExtra(PlaylistIdExtra, flatPlaylistId);
        }
        broadcastManager.sendBroadcast(errorBroadcastIntent);
    }

    // =====================================================================================
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status was ever stored. Stored values come from name(), so
        // valueOf maps them back to the same constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings =
                      context.getSharedPreferences(PrefsFilename, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PrefsStatus)) {
                status = PlaylistStatus.valueOf(settings.getString(PrefsStatus,
                                                                   PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }
}
