/*
 * Plays one playlist's items on a single MediaPlayer, driven by action intents sent to
 * onStartCommand and reporting through local broadcasts. A PLAY for a playlist the service does
 * not hold fires the request's PendingIntent so the playlist is loaded elsewhere. The loaded
 * playlist comes back through onPlaylistLoaded or onPlaylistExpanded, which post takePlaylist to
 * the main thread through the static instance. playCurrent releases the old player before building
 * and preparing a new one; onPrepared starts it, onCompletion advances, and onError and stopTrack
 * release it. Every state change is copied to the playlist and broadcast with playerType.
 */
package com.selberia.radioBlackMetal;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// =================================================================================================
/**
 * Plays the items of one playlist with a MediaPlayer. Screens bind it through ServiceBinder and
 * send it the actions below; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Actions a screen puts on its intents to onStartCommand; the get...Action methods hand them
     * out.
     */
    private static final String ActionPrefix = "com.selberia.radioBlackMetal.audio.action.";
    private static final String PlayAction = ActionPrefix + "PLAY";
    private static final String PauseAction = ActionPrefix + "PAUSE";
    private static final String StopAction = ActionPrefix + "STOP";
    private static final String NextAction = ActionPrefix + "NEXT";
    private static final String PreviousAction = ActionPrefix + "PREVIOUS";
    /**
     * Keys of the extras read from those intents and added to this service's broadcasts.
     */
    private static final String ExtraPrefix = "com.selberia.radioBlackMetal.extra.";
    private static final String TrackIndexExtra = ExtraPrefix + "TRACK_INDEX";
    private static final String PlayerTypeExtra = ExtraPrefix + "PLAYER_TYPE";
    private static final String PlaylistIdExtra = ExtraPrefix + "PLAYLIST_ID";
    private static final String TitleExtra = ExtraPrefix + "TITLE";
    private static final String PlaylistLoadIntentExtra = ExtraPrefix + "PLAYLIST_LOAD_INTENT";
    /**
     * Broadcasts go out as this prefix plus TRACK_CHANGED, STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED
     * or ERROR, each with CATEGORY_DEFAULT.
     */
    private static final String BroadcastPrefix = "com.selberia.radioBlackMetal.broadcast.";

    /**
     * The running service, for the playlist manager's static calls; null when none runs.
     */
    private static AudioService instance;

    /** Sent with each state change, so a screen knows which player it drives. */
    public int playerType;

    /**
     * Null until one is taken or set; NEXT and PREVIOUS do nothing while it is null, and PLAY can
     * then only ask for a load.
     */
    private Playlist playlist;
    /**
     * The item playCurrent handed to the player; stopTrack clears it.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Null after releasePlayer; each playCurrent builds a fresh one.
     */
    private MediaPlayer player;
    /**
     * Set by a PLAY for a playlist the service does not hold: the track at pendingTrackIndex plays
     * when onPlaylistLoaded brings that playlist. A screen that takes over clears it.
     */
    private boolean autoPlay;
    /**
     * Id and TRACK_INDEX of a PLAY that waits for its playlist; the index is -1 when the request
     * carried none.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /**
     * Posts to the main looper, so takePlaylist runs on the main thread, like onStartCommand, even
     * when a playlist arrives from another thread.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    // =====================================================================================
    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published after handler is set, because takeLater reads service.handler through it.
        instance = this;
    }

    // =====================================================================================
    @Override
    public void onDestroy() {
        // The player is released before instance is cleared; a playlist handed in after this is
        // dropped by takeLater.
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    // =====================================================================================
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, through which screens call its public
        // methods.
        return new ServiceBinder<AudioService>(this);
    }

    // =====================================================================================
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // PLAYER_TYPE replaces the stored type only when present; otherwise the last one
            // stays.
            playerType = intent.getIntExtra(PlayerTypeExtra, playerType);
            final String action = intent.getAction();
            if (PlayAction.equals(action)) {
                play(intent);
            } else if (PauseAction.equals(action)) {
                // PAUSE is ignored unless playing, so pausing while preparing or stopped has no
                // effect.
                if (state == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
            } else if (StopAction.equals(action)) {
                stopTrack();
            } else if (NextAction.equals(action)) {
                // MANUAL marks a user skip; playCurrent runs only when next reports that the
                // playlist moved.
                if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    playCurrent();
                }
            } else if (PreviousAction.equals(action)) {
                if ((playlist != null) && playlist.previous()) {
                    playCurrent();
                }
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it until a
        // new start request arrives.
        return START_NOT_STICKY;
    }

    // =====================================================================================
    private void play(Intent intent) {
        int index = intent.getIntExtra(TrackIndexExtra, -1);
        final String playlistId = intent.getStringExtra(PlaylistIdExtra);
        // A null PLAYLIST_ID means the held playlist; an id other than the held one, or any id
        // while none is held, defers the play.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            // The playlist's manager loads it and hands it over through onPlaylistLoaded.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            autoPlay = true;
            final String title = intent.getStringExtra(TitleExtra);
            if (title != null) {
                setNowPlayingText(title);
            }
            // The request must carry this PendingIntent; a canceled one clears autoPlay so the
            // playlist arriving later is not played, though the pending id and title stay.
            PendingIntent loadIntent = intent.getParcelableExtra(PlaylistLoadIntentExtra);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoPlay = false;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // Without a track index the current track plays, else the first.
        if (index == -1) {
            // A current index of -1 (nothing selected) gives 0, the first track; a current index
            // of 3 gives 3.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resumes only when paused on the same track; any other valid index rebuilds the player
        // through playCurrent.
        if ((state == PlaybackState.Paused) && playlist.isCurrentIndex(index)) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    // =====================================================================================
    private void playCurrent() {
        // The previous player is released first, so at most one MediaPlayer is held.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        final String title = currentItem.title;
        // An empty or missing title falls back to the source URI as the now-playing text.
        setNowPlayingText(((title != null) && (title.length() > 0)) ? title : currentItem.uri);
        broadcast(new Intent(BroadcastPrefix + "TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String fileName = currentItem.uri;
                // Assets are opened relative to the playlist's asset folder when it has one:
                // folder "music" and source "a.mp3" give "music/a.mp3".
                if ((playlist.assetFolder != null) && !"".equals(playlist.assetFolder)) {
                    fileName = playlist.assetFolder + "/" + fileName;
                }
                AssetFileDescriptor afd = getAssets().openFd(fileName);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                                     afd.getLength());
                // setDataSource has taken what it needs from the descriptor, so it is closed at
                // once instead of held for the track.
                afd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing is broadcast before prepareAsync; onPrepared moves to Playing when the
            // player is ready.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // A failed open takes the same path as a player error: an ERROR broadcast, then
            // stopTrack.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    // =====================================================================================
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    // =====================================================================================
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When the playlist does not advance past the ended track, playback stops and the service
        // stops itself.
        if (playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrent();
        } else {
            stopTrack();
        }
    }

    // =====================================================================================
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Intent intent = new Intent(BroadcastPrefix + "ERROR");
        // The track is named by nowPlayingText, the title or URI that playCurrent set.
        intent.putExtra(ExtraPrefix + "ERROR_MESSAGE",
                        getString(R.string.error_playing_track, nowPlayingText));
        broadcast(intent);
        stopTrack();
        // Handled, so no completion follows.
        return true;
    }

    // =====================================================================================
    /**
     * Stops and releases the player; the service stops once no screen is bound to it.
     */
    public void stopTrack() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; while screens stay bound it lives on until they
        // unbind.
        stopSelf();
    }

    // =====================================================================================
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // =====================================================================================
    private void setState(PlaybackState state) {
        // Copied into the held playlist, and takePlaylist carries it over to a replacement.
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(BroadcastPrefix + "STATE_CHANGED");
        intent.putExtra(ExtraPrefix + "STATE", state.name());
        intent.putExtra(PlayerTypeExtra, playerType);
        broadcast(intent);
    }

    // =====================================================================================
    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BroadcastPrefix + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(ExtraPrefix + "NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    // =====================================================================================
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // =====================================================================================
    /**
     * Called on the playlist manager's worker thread; the service takes the playlist on the main
     * thread, where its player runs.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        takeLater(playlist);
    }

    // =====================================================================================
    static void onPlaylistExpanded(Playlist playlist) {
        takeLater(playlist);
    }

    // =====================================================================================
    private static void takeLater(final Playlist newPlaylist) {
        // Read once into a local, so the post goes to the service that was running; with none
        // running the playlist is dropped.
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    // =====================================================================================
    /**
     * A pending play starts when its playlist arrives. A new version of the held playlist replaces
     * it and keeps the current track, found by its source among the new items.
     */
    private void takePlaylist(Playlist newPlaylist) {
        // Only a playlist with the awaited id starts the pending play; autoPlay is cleared first,
        // so a later copy of it does not restart playback.
        if (autoPlay && ObjectUtils.equal(newPlaylist.id, pendingPlaylistId)) {
            autoPlay = false;
            playlist = newPlaylist;
            // When the pending index is not valid for the new playlist, the playlist is held but
            // nothing plays.
            if (playlist.isValidIndex(pendingTrackIndex)) {
                playlist.setCurrentIndex(pendingTrackIndex);
                playCurrent();
            }
        } else if (newPlaylist.isSamePlaylist(playlist)) {
            if (currentItem != null) {
                int index = -1;
                // Positions can shift between versions, so the current item is looked up by
                // normalized source; when it is not found the index stays -1.
                for (int i = 0; i < newPlaylist.size(); i++) {
                    if (AudioItem.isSameItem(newPlaylist.getItem(i), currentItem)) {
                        index = i;
                        break;
                    }
                }
                newPlaylist.setCurrentIndex(index);
            }
            // The new version inherits the playback state, as setState keeps it on the held
            // playlist.
            newPlaylist.playerState = state;
            playlist = newPlaylist;
        }
    }

    // =====================================================================================
    public void setAutoPlay(boolean autoPlay) {
        // With false, a playlist arriving for pendingPlaylistId falls to the isSamePlaylist branch
        // instead of starting playback.
        this.autoPlay = autoPlay;
    }

    // =====================================================================================
    public Playlist getPlaylist() {
        return playlist;
    }

    // =====================================================================================
    public void setPlaylist(Playlist playlist) {
        // Replaces the held playlist without touching the player, currentItem or state.
        this.playlist = playlist;
    }

    // =====================================================================================
    /** The item in the player, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    // =====================================================================================
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    // =====================================================================================
    /** Milliseconds into the track, or -1 when no track is prepared. */
    public int getPosition() {
        // Only Playing and Paused ask the player; Preparing and Stopped give -1.
        return ((state == PlaybackState.Playing) || (state == PlaybackState.Paused))
               ? player.getCurrentPosition() : -1;
    }

    // =====================================================================================
    public PlaybackState getPlaybackState() {
        return state;
    }

    // =====================================================================================
    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    // =====================================================================================
    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    // =====================================================================================
    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // =====================================================================================
    public boolean isStreaming() {
        // False when stopped, because stopTrack clears currentItem.
        return (currentItem != null) && currentItem.type.isLiveStream();
    }

    // =====================================================================================
    public boolean hasTrack() {
        return currentItem != null;
    }

    // =====================================================================================
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Ignored with no playlist; the mode lives on the playlist, so a replacement from
            // takePlaylist brings its own.
            playlist.repeatMode = repeatMode;
        }
    }

    // =====================================================================================
    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no playlist is held.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // =====================================================================================
    public String getPlayAction() {
        // Screens build their intents from these strings, so the actions match what onStartCommand
        // compares.
        return PlayAction;
    }

    // =====================================================================================
    public String getPauseAction() {
        return PauseAction;
    }

    // =====================================================================================
    public String getStopAction() {
        return StopAction;
    }

    // =====================================================================================
    public String getNextAction() {
        return NextAction;
    }

    // =====================================================================================
    public String getPreviousAction() {
        return PreviousAction;
    }
}
