/*
 * Shows one radio playlist in a list with play, pause and stop controls, playing it through a
 * bound AudioService and caching downloads through a bound AudioCacheService. onCreate builds the
 * views and either builds the playlist itself or asks Radio169083_PlaylistManager to load or
 * expand it. onStart binds both services and registers three local broadcast receivers; onStop
 * saves, cancels the cache sync task, unbinds and unregisters them. Service connections and
 * manager broadcasts arrive later, replace the shared playlist field and push it to the service,
 * while playback broadcasts drive the title, timer, buttons and list rows. Ringtone choices and
 * track info text are held in fields so they survive permission screens, dialogs and recreation.
 */
package com.selberia.radioBlackMetal;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as both adapter callbacks, which is why
 * refreshPlaylistView passes this activity to the PlaylistAdapter constructor three times.
 */
public class Radio169083 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener
{
    // Static member variables
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private static boolean firstRun = true;

    // Instance member variables

    private Radio169083.CacheSyncTask cacheSyncTask;
    /**
     * Obtained in onCreate; all three receivers register and unregister through it, so they only
     * receive broadcasts sent through LocalBroadcastManager inside this app.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null only between onStart and onStop; the null checks in onStart stop a second
     * registration of the same receiver.
     */
    private Radio169083.AudioServiceReceiver audioServiceReceiver;
    private Radio169083.PlaylistManagerReceiver playlistManagerReceiver;
    private Radio169083.SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Filled from the binder when the connection arrives and only cleared in onDestroy, so it
     * stays set across onStop. Until the first connection it is null, which is why nearly every
     * method checks it first.
     */
    private AudioService audioService;
    /**
     * Takes the return value of bindService in onStart and is set again when the connection
     * arrives; reset on disconnect and in onStop so the next onStart binds again.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Position of this class in the activity_000_classes array, or -1 when absent; used to pick
     * the activity title for fallback share text.
     */
    int activityIndex = -1;

    /**
     * The list shown in the RecyclerView. On connection or after loading it may be replaced by the
     * service's own Playlist object when both describe the same playlist, so index and state
     * changes made by the service show up here.
     */
    private Playlist playlist;

    private AudioCacheController pendingCacheRequest;
    /**
     * Remember a ringtone, notification or alarm choice while a permission dialog or the system
     * settings screen is open; -1 in either means nothing is pending, and every exit path of those
     * flows resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Light swatch colour from onToolbarSwatchReady, used as the background of the music controls
     * bar.
     */
    private int toolbarColor;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string so a Stopped state does not blank
     * that message.
     */
    private String statusText;
    /**
     * One Toast is reused by showToast so quick repeated toggles replace the shown text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and the title and time text; applyToolbarColor
     * overwrites it, and onCreate calls that method.
     */
    private int iconColor = -536870913;
    private int derivedColor = -536870913;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Looked up lazily by setTrackTitle. onStop and playTrack null it, and updatePlaybackUi only
     * writes the service's now-playing text when it is null, so that text is pulled once after
     * each of those points.
     */
    private TextView trackTitleView;

    /**
     * Not looked up in onCreate; resetProgress finds it and onStop clears it. While it is null,
     * progress updates only change the time text.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText; the blink task, stopBlinking and progress rescheduling
     * depend on it being found.
     */
    private TextView timeCurrentView;

    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested is set when
     * bindService is called, so onStart does not bind twice while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches read by onCreateTrackContextMenu and onContextItemSelected; with these
     * values only the share entry is offered besides track info.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Blink phase; each run of the blink task shows or hides the time according to this flag and
     * then flips it.
     */
    private boolean timeVisible = false;

    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;

    /**
     * Created during construction on the main thread, so posted runnables run on the main thread;
     * used to remove or show dialogs after a track info fetch.
     */
    private final Handler handler = new Handler();

    /**
     * Non-null only while the options menu holds a refresh item; startRefreshAnimation and
     * stopRefreshAnimation act on it.
     */
    private MenuItem refreshMenuItem;

    private int displayRotation = -1;

    /**
     * Records a refresh spinner request made before the menu existed; onCreateOptionsMenu starts
     * the spinner when it is set, and it is saved across recreation.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist is built by Radio169083_PlaylistManager; it enables saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service is available and idle; onCreate always resets
     * it to false.
     */
    private boolean playFirstOnConnect;
    private boolean retainingInstance;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1. The service connection or
     * refreshPlaylistView plays it once and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Background task fetching track info for dialog 3; cancelled with interruption when that
     * dialog is cancelled or the activity is destroyed.
     */
    AsyncTask trackInfoTaskRunning;
    /**
     * These values fill the track info dialog (id 2) in onPrepareDialog and are written to and
     * read from the saved instance state, so the dialog can be rebuilt after recreation.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    String trackInfoTitle;
    /**
     * Inflated by onCreateDialog for id 2 and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * URI of the last live stream whose info fetch gave no result. isNewUrl compares with it so
     * the same stream is not fetched again; instead empty stats are shown at once.
     */
    volatile String lastFailedUrl;
    /**
     * The item whose info is being fetched. Fetch callbacks compare it by identity with their own
     * item, so a result for an item that was cancelled or replaced only closes the progress
     * dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
     * it, and it is saved so a recreated activity reopens the dialog.
     */
    boolean showingTrackInfo;

    /**
     * Connection to AudioService. After the service arrives it reconciles this activity's playlist
     * with the service's, then handles any pending auto play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder; the service instance is read from its
            // holder and the later checks allow it to be null.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.service.get();
            serviceBound = true;
            // Runs before the playlist checks, so it reflects the playlists as they were; it only
            // changes the UI when the service already plays this playlist.
            updatePlaybackUi();
            // A service already paused on this playlist is shown by blinking the elapsed time.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service holds a non-empty copy of the same playlist, so that
                // object is adopted; the service holds nothing or an empty list, so ours is handed
                // over; or it holds another playlist, which is left alone.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Same player type value that the START and PLAY intents carry; auto play
                        // is switched off so adopting the list starts nothing.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over playFirstOnConnect; both
                // are cleared so a later reconnection does not play again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                    return;
                }
                if (playFirstOnConnect)
                {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It makes the shared cache file the loaded one, asks for
     * this activity's own cache file to be merged in, then starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.service.get();
            cacheServiceBound = true;

            // Switching rules: a loaded map under another non-empty name is saved and dropped from
            // the static registry before switching, a loaded map without a name is switched with
            // the flag true, and no map at all is switched with the flag false.
            AudioCacheService service = audioCacheService;
            String cacheFileName = "audio_cache.dat";
            if (cacheFileName.length() > 0)
            {
                if (service.cacheMap != null)
                {
                    if (!cacheFileName.equals(service.currentFilename))
                    {
                        if ((service.currentFilename == null) || (service.currentFilename.length() <= 0))
                        {
                            service.switchCache(cacheFileName, true);
                        }
                        else
                        {
                            // Save the cache that is loaded before switching to the shared file
                            service.save(service.currentFilename);
                            AudioCacheService.putCache(service.currentFilename, null);
                            service.switchCache(cacheFileName, false);
                        }
                    }
                }
                else
                {
                    service.switchCache(cacheFileName, false);
                }
            }

            // Merge this activity's own cache file into the shared cache unless it is known to be missing
            String mergeFileName = "Radio169083_cache.dat";
            // The merge is skipped when AudioCacheService's own preferences flag this file as not
            // found, under the key "notfound_" plus the file name, or when it is already the
            // loaded file.
            boolean notFound = false;
            if (mergeFileName.length() > 0)
            {
                SharedPreferences cachePrefs = service.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (cachePrefs != null)
                {
                    notFound = cachePrefs.getBoolean("notfound_".concat(mergeFileName), false);
                }
                if (!notFound && !mergeFileName.equals(service.currentFilename))
                {
                    // AudioCacheLoader gets the file name and the MERGE_AND_DELETE extra, and the
                    // service starts it with itself as the context.
                    Intent loadIntent = new Intent(service, AudioCacheLoader.class);
                    loadIntent.putExtra("com.selberia.radioBlackMetal.extra.FILENAME", mergeFileName);
                    loadIntent.putExtra("com.selberia.radioBlackMetal.extra.MERGE_AND_DELETE", true);
                    service.startService(loadIntent);
                }
            }

            // Brings the cache entries in line with the files and the player; onStop cancels it.
            cacheSyncTask = new Radio169083.CacheSyncTask();
            // The task reads all its inputs through this reference, so it has to be set before
            // execute.
            cacheSyncTask.activity = Radio169083.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName)
        {
            cacheServiceBound = false;
            pendingCacheRequest = null;
        }
    };

    /**
     * The task posted by startBlinking; it toggles the elapsed time view to show that playback is
     * paused.
     */
    private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable()
    {
        @Override
        public void run()
        {
            // Without the time view there is nothing to toggle and the phase flag is left as it
            // is.
            if (timeCurrentView != null)
            {
                // Toggle the elapsed time display while paused
                if (timeVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service every 1000 ms while it plays. Each run reschedules itself only when the
     * service is still playing, so the loop ends on its own after pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means unknown and is shown as "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // With a seek bar present the next poll is posted on it; otherwise it is
                        // posted on the time view.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    // Receivers

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles playback broadcasts from the service. Every broadcast is ignored unless the
            // service's playlist is this activity's playlist, so two playlist screens do not show
            // each other's state.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                // Broadcast is for another playlist
                return;
            }

            if ("com.selberia.radioBlackMetal.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.selberia.radioBlackMetal.extra.STATE");
                intent.getIntExtra("com.selberia.radioBlackMetal.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws on a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops blinking and resets progress to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // On Stopped the title is blanked unless it already shows the no_track text,
                    // which stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // updatePlaybackUi refreshes the time and, while playing, starts the
                    // one-second progress polling again.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so the per-track playing indicators follow
                // the service.
                RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
                if (playlistAdapter != null)
                {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.selberia.radioBlackMetal.broadcast.POSITION_CHANGED".equals(action))
            {
                int seekPosition;
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra counts as 0; the seek bar is moved only when
                    // it has been found.
                    seekPosition = intent.getIntExtra("com.selberia.radioBlackMetal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekPosition = intent.getIntExtra("com.selberia.radioBlackMetal.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.selberia.radioBlackMetal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.selberia.radioBlackMetal.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text that arrives while the
                // service is Stopped and the title is not no_track is replaced by an empty title,
                // the same rule the Stopped case uses.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.selberia.radioBlackMetal.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do; the title arrives with NOW_PLAYING_TEXT_CHANGED
            }
            else if ("com.selberia.radioBlackMetal.broadcast.ERROR".equals(action))
            {
                // Without an ERROR_MESSAGE extra the current title is kept.
                String errorMessage = intent.getStringExtra("com.selberia.radioBlackMetal.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles broadcasts from Radio169083_PlaylistManager about loading, expanding and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selberia.radioBlackMetal.Radio169083.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced: true when the service exists
                // and its playlist is null or the same as the current one. Example: a service
                // holding another screen's playlist gives false.
                boolean mergeIfNeeded = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat always restarts as OFF; shuffle comes from getPlaylistMode, which still
                // reads the old playlist here, so the shuffle choice carries over to the loaded
                // list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio169083_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylists keeps the service's current track in the new list,
                    // refreshPlaylistView shows it and may auto play, and savePlaylist writes the
                    // loaded result back through the manager.
                    mergePlaylists(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (mergeIfNeeded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.selberia.radioBlackMetal.Radio169083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing could be loaded, so the list is rebuilt from the resource arrays;
                // PLAYLIST_EXPANDED follows.
                expandPlaylist();
            }
            else if ("com.selberia.radioBlackMetal.Radio169083.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the loaded case except saving, because expandPlaylist already
                // sends SAVE_AFTER_EXPANDING.
                boolean mergeIfNeeded = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio169083_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylists(playlist);
                    refreshPlaylistView();

                    if (mergeIfNeeded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.selberia.radioBlackMetal.Radio169083.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.selberia.radioBlackMetal.Radio169083.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status is read under the PlaylistManager extra key and must name a
                // PlaylistStatus constant; only an expansion error changes the UI.
                String statusString = intent.getStringExtra("com.selberia.radioBlackMetal.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with the files in the cache directory and
     * with the player. It returns a Boolean saying whether any entry changed, and onPostExecute
     * then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio169083 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean dataChanged = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount still counts, since only file existence is checked.
                boolean mounted = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                // Queued downloads are only started when NetworkUtils allows downloading.
                boolean networkAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // The service's current item only counts when the service plays this playlist;
                    // otherwise a placeholder from AudioItem.empty() is used.
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isThisPlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }
                    int totalAudioItems = activity.playlist.size();

                    for (int i = 0; i < totalAudioItems; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String sourceFileUri = item.uri;

                            boolean isCurrentItem = false;
                            if ((currentItem != null) && (item.uri != null) && (currentItem.uri != null))
                            {
                                // URIs are compared after AudioItem.normalizeUri and ignoring
                                // case, so two spellings that differ only in letter case still
                                // match.
                                isCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            }
                            if (activity.audioCacheService.hasEntry(sourceFileUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(sourceFileUri);
                                // An entry marked as having a file loses that mark when the file
                                // is gone or storage is not mounted.
                                if (cacheItem.fileAvailable)
                                {
                                    boolean itemExists = mounted && activity.cachedFileExists(cacheItem.fileName);
                                    if (!itemExists)
                                    {
                                        activity.audioCacheService.setFlag(sourceFileUri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry without the file mark gets the mark back
                                    // when the file exists, or falls back to NONE; both count as a
                                    // change.
                                    boolean itemExists = mounted && activity.cachedFileExists(cacheItem.fileName);
                                    if (itemExists)
                                    {
                                        activity.audioCacheService.setFlag(sourceFileUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(sourceFileUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                // The state is read from the item fetched above, after the file
                                // checks.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (networkAllowed && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    // Live streams and items that are not downloadable stay
                                    // queued.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING mark on an item the service is not
                                    // playing right now becomes STOPPED.
                                    if (!isThisPlaylist || !isCurrentItem)
                                    {
                                        // Stale playing state for an item that is not being played
                                        activity.audioCacheService.setState(sourceFileUri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            if (isThisPlaylist && isCurrentItem)
                            {
                                // Match the cache state of the current item to the playback state
                                if (activity.audioService.isPlaying())
                                {
                                    // The current item's state follows the service: STREAMING or
                                    // PLAYING while playing, PAUSED while paused; any other
                                    // service state leaves it as it is.
                                    CacheItem.CacheState cacheState;
                                    if (activity.audioService.isStreaming())
                                    {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setState(sourceFileUri, cacheState);
                                    dataChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(sourceFileUri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; no download starts and
                    // playing states are not corrected.
                    int totalAudioItems = activity.playlist.size();
                    for (int i = 0; i < totalAudioItems; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String sourceFileUri = item.uri;
                            if (activity.audioCacheService.hasEntry(sourceFileUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(sourceFileUri);
                                if (cacheItem.fileAvailable)
                                {
                                    boolean itemExists = mounted && activity.cachedFileExists(cacheItem.fileName);
                                    if (!itemExists)
                                    {
                                        activity.audioCacheService.setFlag(sourceFileUri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean itemExists = mounted && activity.cachedFileExists(cacheItem.fileName);
                                    if (itemExists)
                                    {
                                        activity.audioCacheService.setFlag(sourceFileUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(sourceFileUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean and handed to onPostExecute.
            return dataChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object dataChanged)
        {
            if (!isCancelled())
            {
                // Only a pass that changed something redraws the rows.
                if ((Boolean)dataChanged == true)
                {
                    if (activity.playlistView != null)
                    {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.selberia.radioBlackMetal.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.selberia.radioBlackMetal.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // public Android Lifecycle methods

    @Override
    public String[] getParentClassNamesArray()
    {
        // The same array findActivityIndex searches.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Ignoring this event
    }

    @Override
    protected void onToolbarSwatchReady(int lightColor, int darkColor)
    {
        // -1 means no light swatch, and the controls bar keeps its background; darkColor goes to
        // applyToolbarColor, where -1 falls back to the theme.
        if (lightColor != -1)
        {
            toolbarColor = lightColor;
            LinearLayout musicControlsView = findViewById(R.id.music_controls);
            if (musicControlsView != null)
            {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(darkColor);
    }

    @Override
    protected void setContentView()
    {
        // audio_main is the layout that onCreate's view lookups rely on.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The receivers are not registered here; onStart does that, so manager broadcasts sent
        // before onStart are not received by this activity.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio169083_activity_title);

        // The stub is replaced by radio_controls. With the inflated id set to View.NO_ID, the
        // inflated view keeps the id from its own layout; if inflation gives no view, the stub is
        // hidden.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        playlistView = findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, which lets it skip full relayouts.
        playlistView.setHasFixedSize(true);

        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        // Looked up only once per instance.
        if (activityIndex == -1)
        {
            activityIndex = findActivityIndex();
        }

        // The local flag also becomes true when a track info fetch was in progress, while the
        // field only keeps the dialog flag. Either one makes the playlist load ignore its cache
        // below.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // lastFailedUrl is restored so a stream that failed before recreation is not fetched
            // again.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text saved from statusText.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, which means no auto play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // When the manager is already loading, no second request is sent; the result is expected
        // to arrive by broadcast.
        if (!Radio169083_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours, the oldest saved playlist the LOAD request accepts.
                long maxCacheAgeMillis = 86400000L;
                if (this.showingTrackInfo || showingTrackInfo)
                {
                    // Refresh immediately when the track info dialog is being restored
                    maxCacheAgeMillis = 0L;
                }
                requestPlaylistLoad(maxCacheAgeMillis);
            }
            else
            {
                // Without expansion the playlist is built here with a fixed id, the saved
                // settings, automatic expansion, the current shuffle mode and repeat OFF, and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio169083/radio_playlist_0";
                Playlist.PlaylistBuilder loadedBuilder = builder.loadSettings(this);
                loadedBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getPlaylistMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.activityClassName = getClass().getName();
                playlist = loadedBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, the flags come from
            // Playlist.isExpandable; after recreation the saved values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is expanding, the refresh spinner is shown; before the menu exists
            // this only sets startProgressOnReady.
            if (Radio169083_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 applies the theme's icon colour until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    public void onDestroy()
    {
        // Any running info fetch is cancelled with interruption and its pending item dropped, so
        // late callbacks find nothing to show.
        if (trackInfoTaskRunning != null)
        {
            trackInfoTaskRunning.cancel(true);
            trackInfoTaskRunning = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only once per start. The START intent carries player type 3, and BIND_AUTO_CREATE
        // creates the service when it is not running.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("com.selberia.radioBlackMetal.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selberia.radioBlackMetal.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            // When binding fails the flag stays false, so the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // The filter lists the five playback actions AudioServiceReceiver handles. The default
            // category in the filter still matches intents that carry no category.
            IntentFilter intentFilter = new IntentFilter("com.selberia.radioBlackMetal.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selberia.radioBlackMetal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selberia.radioBlackMetal.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selberia.radioBlackMetal.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selberia.radioBlackMetal.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio169083.AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            // Registered for the RINGTONE_SET and ERROR results of SetRingtoneService.
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.selberia.radioBlackMetal.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.selberia.radioBlackMetal.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio169083.SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Covers every action PlaylistManagerReceiver handles, including PLAYLIST_SAVED.
            IntentFilter intentFilter = new IntentFilter("com.selberia.radioBlackMetal.Radio169083.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selberia.radioBlackMetal.Radio169083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selberia.radioBlackMetal.Radio169083.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selberia.radioBlackMetal.Radio169083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selberia.radioBlackMetal.Radio169083.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio169083.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService survives onStop, so on a restart the controls refresh from the earlier
        // instance before the new connection arrives.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is only saved when it came from the manager and the manager is neither
        // saving nor expanding, so a save never runs on top of another manager job.
        if (playlistExpandable)
        {
            if (!Radio169083_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // Cancelled before the cache service is unbound, so the running pass sees isCancelled at
        // its next item and its result is not applied.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind whose connection has not arrived yet is undone too. Both flags are reset so the
        // next onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unbinds only when the bind succeeded or the connection arrived.
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next use looks the views up again; the null title view also makes
        // updatePlaybackUi pull the now-playing text.
        trackTitleView = null;

        seekBar = null;

        // Also clears startProgressOnReady, so a menu built later does not restart the spinner.
        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set while the activity is retained through a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position and the playlist state are stored each time the activity pauses.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status expands again and a SAVED
        // status reloads with the 24-hour age limit; other statuses leave the list as it is.
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Radio169083_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxCacheAgeMillis = 86400000L;
                requestPlaylistLoad(maxCacheAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is only written when a fetch is running; onCreate treats its presence
        // as a reason to refresh at once.
        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open dialog so the description reopens at the same
        // place.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced into the toolbar with its own icon; otherwise the item is removed.
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered for the spinner when the playlist is expandable,
        // and a spinner requested before the menu existed starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemSelected = false;
        switch (item.getItemId())
        {
            // This screen always answers with a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemSelected = true;
                break;
            case R.id.share:
                String shareText = "";
                // With a track in the service the text is the listening_to string formatted with
                // the now-playing text, followed by a space and the item URI when the item is
                // remote. Otherwise buildNowPlayingText describes the playlist's current item, and
                // an empty result falls back to the activity title.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                itemSelected = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before asking the manager to rebuild the list.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemSelected = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                itemSelected = true;
                break;
            // The shuffle items leave itemSelected false, so the item is also passed to super.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items are only handled when a playlist exists; otherwise they go to
            // super.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    itemSelected = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    itemSelected = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    itemSelected = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            default:
                break;
        }
        return itemSelected || (super.onOptionsItemSelected(item));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the choice passed to saveAudioAs: 1 ringtone, 2 notification, 3
        // alarm. Only the first result is checked because one permission is requested. Example:
        // code 3 with a grant calls setAudioAs with TYPE_ALARM.
        switch (requestCode)
        {
            case 1:
                // If request is approved, grantResults contains PERMISSION_GRANTED
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared whatever the outcome, including codes handled by super.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the ad into the same layout onCreate used.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code requestWriteSettings used for the system settings screen. If
        // writing is now allowed and a choice is pending, saveAudioAs continues and checks the
        // storage permission next; otherwise the choice is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
                {
                    saveAudioAs(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // public Listener overrides

    @Override
    public void onClick(View view)
    {
        // Button clicks all go through the service with intents; prev and next move the local
        // cursor instead when the service plays another playlist.
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service gets this playlist before PLAY, so it plays from this list even
                    // when it held another one. The index is the playlist's current index, which
                    // may be -1 when none is selected, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    else
                    {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.selberia.radioBlackMetal.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.selberia.radioBlackMetal.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                RecyclerView.Adapter adapter;
                // When the service plays this playlist the service moves; otherwise only the local
                // cursor moves and the rows are redrawn.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                RecyclerView.Adapter adapter;
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL, including one read from the service, switches to
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Taps cycle OFF, ONE_TRACK, ALL_TRACKS, OFF. Without a playlist the mode reads as
                // OFF, so a tap selects ONE_TRACK and still stores it in the preferences.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int index)
    {
        // Negative indexes are ignored.
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // Each entry uses the track index as item id and the action code as group id, which
        // onContextItemSelected reads back. Invalid indexes add nothing; the ringtone entry also
        // needs a phone.
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && isPhoneDevice())
                {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled)
                {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The track index is the item id; -1 goes straight to super.
        int trackIndex = item.getItemId();
        switch (trackIndex)
        {
            case -1:
                return super.onContextItemSelected(item);
            default:
                int itemGroup = item.getGroupId();
                switch (itemGroup)
                {
                    case 1:
                        // Ringtone
                        if (ringtoneEnabled)
                        {
                            // Writing system settings is checked first. Without it the choice is
                            // stored and the settings screen opened, and onActivityResult resumes
                            // with saveAudioAs.
                            if (canWriteSettings())
                            {
                                saveAudioAs(1, trackIndex);
                            }
                            else
                            {
                                requestWriteSettings(1, trackIndex);
                            }
                        }
                        break;
                    case 2:
                        // Notification sound
                        if (notificationEnabled)
                        {
                            if (canWriteSettings())
                            {
                                saveAudioAs(2, trackIndex);
                            }
                            else
                            {
                                requestWriteSettings(2, trackIndex);
                            }
                        }
                        break;
                    case 3:
                        // Alarm sound
                        if (alarmEnabled)
                        {
                            if (canWriteSettings())
                            {
                                saveAudioAs(3, trackIndex);
                            }
                            else
                            {
                                requestWriteSettings(3, trackIndex);
                            }
                        }
                        break;
                    case 4:
                        // Share
                        if (shareEnabled)
                        {
                            // The intent stays null when the item or playlist is missing, so only
                            // a toast is shown.
                            Intent intent = null;
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null)
                                {
                                    String shareText = buildNowPlayingText(audioItem);
                                    if (shareText.length() == 0)
                                    {
                                        shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null)
                            {
                                startActivity(intent);
                            }
                        }
                        break;
                    case 6:
                        // Track info
                        if (playlist != null)
                        {
                            // The item is remembered and progress dialog 3 is shown;
                            // onPrepareDialog starts the fetch from pendingTrackItem.
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                pendingTrackItem = audioItem;
                                showDialog(3);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        // Play
                        playTrack(trackIndex);
                        // Group 14 and 15 entries both play the selected track.
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 12:
                        // Download
                        if (playlist != null)
                        {
                            // Live streams and items that are not downloadable are ignored.
                            // Without a bound cache service, the download is requested by starting
                            // it with an intent and AUTOPLAY false.
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if ((audioItem != null) && audioItem.isDownloadable())
                            {
                                if (!audioItem.type.isLiveStream())
                                {
                                    if (audioCacheService == null)
                                    {
                                        Intent intent = new Intent("com.selberia.radioBlackMetal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.selberia.radioBlackMetal.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.selberia.radioBlackMetal.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                    else
                                    {
                                        audioCacheService.download(audioItem.uri);
                                    }
                                }
                            }
                        }
                        break;
                    case 19:
                        // Delete the downloaded file
                        if (playlist != null)
                        {
                            // Without a bound cache service the delete is sent as an intent.
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                if (audioCacheService == null)
                                {
                                    Intent intent = new Intent("com.selberia.radioBlackMetal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selberia.radioBlackMetal.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                                else
                                {
                                    audioCacheService.delete(audioItem.uri);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancel download
                        if ((playlist != null) && (audioCacheService != null))
                        {
                            // Needs a bound cache service; only QUEUED or DOWNLOADING entries are
                            // cancelled, with a timestamp and the cache file name sent to
                            // FileDownloader.
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                AudioCacheService service = audioCacheService;
                                String sourceUri = audioItem.uri;
                                if ((service.cacheMap != null) && (sourceUri != null) && (sourceUri.length() > 0))
                                {
                                    CacheItem.CacheState cacheItemState = service.cacheMap.getState(sourceUri);
                                    if ((cacheItemState == CacheItem.CacheState.QUEUED) || (cacheItemState == CacheItem.CacheState.DOWNLOADING))
                                    {
                                        Intent intent = new Intent("com.selberia.radioBlackMetal.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                        intent.putExtra("com.selberia.radioBlackMetal.extra.FROM_URI", sourceUri);
                                        long timestamp = System.currentTimeMillis();
                                        intent.putExtra("com.selberia.radioBlackMetal.extra.TIMESTAMP", timestamp);
                                        intent.putExtra("com.selberia.radioBlackMetal.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                        service.startService(intent);
                                    }
                                }
                            }
                        }
                        break;
                    case 11:
                        // Download and play when ready
                        if (playlist != null)
                        {
                            // Builds a PLAY intent for the service to run once the download
                            // finishes. New ids from IdGenerator serve as PendingIntent request
                            // codes, so earlier pending intents for other tracks are not reused. A
                            // PendingIntent for the playlist load is attached.
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                int playIntentId = IdGenerator.nextId();
                                Intent intent = new Intent("com.selberia.radioBlackMetal.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.selberia.radioBlackMetal.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.selberia.radioBlackMetal.extra.PLAYER_TYPE", 3);
                                if (playlist != null)
                                {
                                    intent.putExtra("com.selberia.radioBlackMetal.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra("com.selberia.radioBlackMetal.extra.PLAYLIST_MANAGER_PREFIX", Radio169083_PlaylistManager.getActionPrefix());
                                if ((audioItem.title != null) && !audioItem.title.isEmpty())
                                {
                                    intent.putExtra("com.selberia.radioBlackMetal.extra.TITLE", audioItem.title);
                                }
                                Intent loadIntent = Radio169083_PlaylistManager.createLoadIntent(this, "Radio169083_playlist.json");
                                intent.putExtra("com.selberia.radioBlackMetal.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                PendingIntent playIntent = PendingIntent.getService(this, playIntentId, intent, 0);
                                if (playIntent != null)
                                {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes as a DOWNLOAD intent with AUTOPLAY true and the
                                    // pending intent.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(audioItem.uri, false, true, playIntent);
                                    }
                                    else
                                    {
                                        // Let the cache service start playback once the file is downloaded
                                        Intent autoPlayIntent = new Intent("com.selberia.radioBlackMetal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        autoPlayIntent.putExtra("com.selberia.radioBlackMetal.extra.FROM_URI", audioItem.uri);
                                        autoPlayIntent.putExtra("com.selberia.radioBlackMetal.extra.AUTOPLAY", true);
                                        autoPlayIntent.putExtra("com.selberia.radioBlackMetal.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(autoPlayIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 16:
                        // Pause
                        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            // Pause and stop only act when the selected row is the service's
                            // current track in this playlist.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 17:
                        // Stop
                        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 18:
                        if ((audioService != null) && (playlist != null))
                        {
                            // Resets the saved progress to 0 and NONE; when the row is the
                            // service's current track, playback is stopped first. The rows redraw
                            // only when something changed.
                            boolean changed = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopTrack();
                                if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            if (changed)
                            {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                // Every known group returns true, even when its conditions were not met.
                return true;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the track info fields on each show; each section's heading, line
        // and text are hidden when its value is null or empty.
        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                View headingView;
                TextView textView;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String trackName;
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        trackName = trackInfoTitle;
                    }
                    else
                    {
                        trackName = getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackName);
                }
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the new text has been laid out;
                        // scrolling before then would be limited by the old content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            }
                            );
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch. Live streams use ShoutcastInfoTask, assets AssetInfoTask,
            // and other files FileInfoTask; all report back through listeners that check
            // pendingTrackItem.
            AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A stream whose last fetch failed skips the network and shows empty stats at
                    // once.
                    if (isNewUrl(item.uri))
                    {
                        pendingTrackItem = item;
                        ShoutcastInfoListener shoutcastInfoListener = new ShoutcastInfoListener()
                        {
                            @Override
                            public void onInfoReady(AudioItem audioItem, StreamStats info)
                            {
                                // A null info result marks the URL as failed; showTrackInfo then
                                // runs with whatever came back.
                                trackInfoTaskRunning = null;
                                if (pendingTrackItem == audioItem)
                                {
                                    if (info == null)
                                    {
                                        lastFailedUrl = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, info);
                                }
                                else
                                {
                                    // A result for a replaced or cancelled item only closes the
                                    // progress dialog.
                                    removeDialog(3);
                                }
                            }
                        };
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(shoutcastInfoListener, item);
                        trackInfoTaskRunning = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[] {item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, StreamStats.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    FileInfoListener fileInfoListener = new FileInfoListener()
                    {
                        @Override
                        public void onInfoReady(AudioItem audioItem, MediaFileInfo info)
                        {
                            trackInfoTaskRunning = null;
                            // The progress dialog closes in both cases, but the info dialog only
                            // opens when info arrived; the item's own title wins and the file
                            // title fills in when it is empty.
                            if (pendingTrackItem == audioItem)
                            {
                                pendingTrackItem = null;
                                removeDialog(3);
                                if ((audioItem != null) && (info != null))
                                {
                                    String title = audioItem.title;
                                    if ((title == null) || (title.length() == 0))
                                    {
                                        title = info.getTitle();
                                    }
                                    trackInfoTitle = title;
                                    trackInfoArtist = info.getArtist();
                                    trackInfoAlbum = info.getAlbum();
                                    trackInfoYear = info.getYear();
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = info.getDescription();
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            }
                            else
                            {
                                removeDialog(3);
                            }
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener, item);
                        trackInfoTaskRunning = assetInfoTask;
                        try
                        {
                            // The asset path gets the playlist's asset folder prepended when one
                            // is set, e.g. folder "a" and uri "b.mp3" give "a/b.mp3".
                            String fileName = item.uri;
                            String assetFolder = playlist.assetFolder;
                            if ((assetFolder != null) && !"".equals(assetFolder))
                            {
                                fileName = assetFolder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            // On a failed open the state is cleared and the dialog removal is
                            // posted, so it runs after this prepare call returns instead of during
                            // it.
                            e.printStackTrace();
                            trackInfoTaskRunning = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(3);
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else
                    {
                        // Other files are read from their URI.
                        FileInfoTask fileInfoTask = new FileInfoTask(fileInfoListener, item);
                        trackInfoTaskRunning = fileInfoTask;
                        String fileUri = item.uri;
                        fileInfoTask.execute(new String[] {fileUri});
                    }
                }
            }
            else
            {
                // Nothing to fetch, for example after recreation without a pending item, so the
                // progress dialog is removed on the next message.
                if (handler != null)
                {
                    handler.post(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            }
                    );
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo so a recreated activity does not
                // reopen the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }
                ).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }
                ).create();
                break;
            case 3:
                // Getting track info
                dialog = new ProgressDialog(this);
                // Cancelling cleans up only when a task is still running; otherwise the result
                // callback closes the dialog.
                ProgressDialog progressDialog = (ProgressDialog)dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTaskRunning != null)
                        {
                            trackInfoTaskRunning.cancel(true);
                            trackInfoTaskRunning = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // protected Activity methods

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // navigationHelper decides whether the parent screen can be reached.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Same title string onCreate puts in the toolbar.
        return getString(R.string.Radio169083_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    // private Activity methods

    private int findActivityIndex()
    {
        // The array lists class names relative to the package. For example, "Radio169083" matches
        // com.selberia.radioBlackMetal.Radio169083. The result is -1 when there is no match.
        int activityIndex = -1;
        // Entries are compared with the full class name after prefixing the package name and a
        // dot.
        String activityClasses[] = getResources().getStringArray(R.array.activity_000_classes);
        String activityName = getClass().getName();
        String packageName = getPackageName() + ".";
        for (int i = 0, activityClassesCount = activityClasses.length; i < activityClassesCount; i++)
        {
            if (activityName.equals(packageName + activityClasses[i]))
            {
                activityIndex = i;
                break;
            }
        }
        return activityIndex;
    }

    private void updatePlaybackUi()
    {
        // Only acts when the service plays this playlist. The title is only pulled when the title
        // view was cleared, and the one-second polling starts when the service plays and the time
        // view exists.
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int playbackPosition = audioService.getPosition();
                String currentTimeString;
                if (playbackPosition != -1)
                {
                    currentTimeString = TimeFormatter.format(playbackPosition);
                }
                else
                {
                    currentTimeString = "0:00";
                }
                setTimeText(currentTimeString);
                if (audioService.isPlaying() && (timeCurrentView != null))
                {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean active)
    {
        // The pause button shows only while active and the service plays this playlist. Example:
        // active true but another playlist loaded shows the play button.
        boolean showPause = active && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String titleText)
    {
        // statusText is updated even when the view cannot be found, so the text is still saved.
        statusText = titleText;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(titleText);
        }
    }

    private void setTimeText(String timeString)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeString);
        }
    }

    private void resetProgress()
    {
        // The seek bar is found here and moved to zero, and the time reset to "0:00".
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking()
    {
        // The running flag keeps repeated Paused broadcasts from posting the blink task again.
        if (blinkScheduler != null)
        {
            BlinkScheduler scheduler = blinkScheduler;
            if (!scheduler.running)
            {
                scheduler.handler.postDelayed(scheduler.task, scheduler.interval);
                scheduler.running = true;
            }
        }
    }

    private void stopBlinking()
    {
        // Only acts once the time view is found: pending blink posts are removed, the flag cleared
        // and the time left visible.
        if ((blinkScheduler != null) && (timeCurrentView != null))
        {
            BlinkScheduler scheduler = blinkScheduler;
            scheduler.handler.removeCallbacks(scheduler.task);
            scheduler.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(String fileName)
    {
        // The name is resolved inside the cache service directory; false without the service or
        // with a null or empty name. It runs on the sync task's background thread.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getDirectory(), fileName).exists();
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves OK and Cancel; callers tell them apart with the button
        // argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void refreshPlaylistView()
    {
        // The adapter is created on the first call and later only gets the new playlist, so the
        // RecyclerView keeps its adapter.
        if (playlistView == null)
        {
            return;
        }
        if (playlistView.getAdapter() == null)
        {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist);
            playlistView.setAdapter(playlistAdapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null))
        {
            // A pending auto play track is played only when the service is stopped, or paused on
            // another playlist; it is cleared either way. Without one, playFirstOnConnect plays
            // track 0 under the same rule.
            if (autoPlayTrack >= 0)
            {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!playFirstOnConnect)
                {
                    return;
                }
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
                {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    private void mergePlaylists(Playlist newPlaylist)
    {
        // Makes newPlaylist point at the track the service is playing and hands it to the service.
        // When the current playlist differs from the service's in any compared field, the
        // service's current item is looked up in newPlaylist.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();
                Playlist current = playlist;
                boolean samePlaylist = true;
                if (current != servicePlaylist)
                {
                    if (current != null)
                    {
                        if (!ObjectUtils.equal(servicePlaylist.expansionMode, current.expansionMode) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.name, current.name) || !ObjectUtils.equal(servicePlaylist.assetFolder, current.assetFolder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.trackOrder, current.trackOrder)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName))
                        {
                            samePlaylist = false;
                        }
                    }
                    else
                    {
                        samePlaylist = false;
                    }
                }
                if (!samePlaylist)
                {
                    // A service playlist that is neither the current one nor the same as
                    // newPlaylist is left alone and nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Find the item the service is playing within the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the item the service
                    // plays; otherwise the item is searched in newPlaylist by equals and then by
                    // URI ignoring case. Example: the service plays index 4 and that item sits at
                    // index 2 of the new list, so index becomes 2.
                    if ((index == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1)
                            {
                                String uri = currentItem.uri;
                                if ((newPlaylist.items != null) && (uri != null))
                                {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index not found stays -1, so the current index is left unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new playlist whenever the
                // service has a playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Position saved by saveScrollPosition in this activity's own preferences; 0 when none
            // was saved.
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (playlistLayoutManager != null)
            {
                playlistLayoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    private void saveScrollPosition()
    {
        if (playlistLayoutManager != null)
        {
            // The first fully visible row is stored, or 0 when none is. The player state and
            // current track are stored with it, and commit writes them synchronously.
            int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            // The index is set before the adapter lookup, and the item comes from the adapter, so
            // nothing plays before the adapter exists.
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = ((PlaylistAdapter)adapter).getItem(trackIndex);
        }
        if ((item != null) && (audioService != null))
        {
            // The service gets this playlist with auto play off before PLAY is started with the
            // track index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selberia.radioBlackMetal.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Cleared so updatePlaybackUi pulls the new title.
            trackTitleView = null;

            // If the service is not bound yet, the PLAY intent is also used to bind; the
            // connection then refreshes the UI.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private String ringtoneTypeLabel(int ringtoneType)
    {
        // Maps a RingtoneManager type to its label for messages; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private void setAudioAs(int itemIndex, int ringtoneType)
    {
        // Needs writable external storage, a valid index and an item that is not a live stream. A
        // ringtone also needs a phone; notification and alarm sounds do not. The item, asset
        // folder and type go to SetRingtoneService.
        if (isExternalStorageMounted())
        {
            AudioItem item;
            if (playlist != null)
            {
                if (playlist.isValidIndex(itemIndex))
                {
                    item = playlist.getItem(itemIndex);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The ringtone can only be set on devices with a phone
                    if (isPhoneDevice() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selberia.radioBlackMetal.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selberia.radioBlackMetal.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.selberia.radioBlackMetal.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void saveAudioAs(int ringtoneType, int itemIndex)
    {
        // The choice is stored first so the permission flows can resume it. With the permission
        // already granted, 1, 2 and 3 map to ringtone, notification and alarm and the pending
        // fields clear at once.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            switch (ringtoneType)
            {
                case 1:
                    setAudioAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
        else
        {
            // The choice code doubles as the permission request code, which
            // onRequestPermissionsResult maps back; when a rationale is due it is shown first and
            // the request only goes out on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain the request first; the permission is requested when the user accepts
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType still holds the choice here, so the
                                        // request code matches the direct request below.
                                        ActivityCompat.requestPermissions(Radio169083.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
    }

    private void requestWriteSettings(int ringtoneType, int itemIndex)
    {
        // Opens the system screen for writing settings for this package; onActivityResult resumes
        // on request code 50. Cancel and back clear the pending choice.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selberia.radioBlackMetal"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        // The mode goes to the service and the playlist and is stored as REPEAT_MODE under its
        // enum name; a non-empty toast text is shown.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        // Save repeat mode so it can be restored next time
        SharedPreferences savedValues = getAudioPrefs();
        if (savedValues != null)
        {
            SharedPreferences.Editor editor = savedValues.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The shuffle mode comes from the playlist, else from the service, else SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        // Both the local and the service playlist are updated, even when they are the same object,
        // and the mode is stored as PLAYLIST_MODE.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // Save shuffle mode so it can be restored next time
        SharedPreferences savedValues = getAudioPrefs();
        if (savedValues != null)
        {
            SharedPreferences.Editor editor = savedValues.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    private String buildNowPlayingText(AudioItem item)
    {
        // Example: title "Show", track name "Ep", track number "7" and no date give "Show (Ep,
        // 7)". A remote item adds a space and its URI, and an item without a title uses its URI
        // alone. The result is always formatted into listening_to, with an empty string for a null
        // item.
        String nowPlayingText = "";
        if (item != null)
        {
            String showName = item.title;
            if ((showName != null) && (showName.length() > 0))
            {
                String trackName = item.trackName;
                String trackNumber = item.trackNumber;
                String publishDate = item.publishDate;
                boolean hasTrackName = (trackName != null) && (trackName.length() > 0);
                boolean hasTrackNumber = (trackNumber != null) && (trackNumber.length() > 0);
                boolean hasPublishDate = (publishDate != null) && (publishDate.length() > 0);
                if (hasTrackName || hasTrackNumber || hasPublishDate)
                {
                    String details = showName + " (";
                    if (hasTrackName)
                    {
                        details = details + trackName;
                        if (hasTrackNumber)
                        {
                            details = details + ", " + trackNumber;
                        }
                        if (hasPublishDate)
                        {
                            details = details + ", " + publishDate;
                        }
                    }
                    else
                    {
                        if (hasTrackNumber)
                        {
                            details = details + trackNumber;
                            if (hasPublishDate)
                            {
                                details = details + ", " + publishDate;
                            }
                        }
                        else
                        {
                            if (hasPublishDate)
                            {
                                details = details + publishDate;
                            }
                        }
                    }
                    showName = details + ")";
                }

                if (item.isRemote())
                {
                    nowPlayingText = (showName.length() > 0 ? showName + " " : showName) + item.uri;
                }
                else
                {
                    nowPlayingText = showName;
                }
            }
            else
            {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private static boolean isExternalStorageMounted()
    {
        // Only a writable mount counts, unlike the sync task, which also accepts read-only.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isPhoneDevice()
    {
        // Without a TelephonyManager the device counts as a phone; only PHONE_TYPE_NONE turns it
        // false.
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
        {
            isPhone = false;
        }
        return isPhone;
    }

    private static String getEventName()
    {
        // "Radio" lowercased plus "_event" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void applyToolbarColor(int palette300Color)
    {
        // -1 means no color was derived, so use the theme's color
        if (palette300Color == -1)
        {
            // With -1 the icon colour comes from the toolbar theme style; when the style cannot be
            // resolved, iconColor keeps its previous value.
            int styleId = ThemeUtils.resolveStyle(this, R.attr.toolbar_theme);
            if (styleId != 0)
            {
                palette300Color = ThemeUtils.getIconColor(ThemeUtils.getStyleColors(this, styleId));
                iconColor = palette300Color;
            }
        }
        else
        {
            iconColor = palette300Color;
        }

        // derivedColor falls back to iconColor when the toolbar style cannot be resolved.
        derivedColor = iconColor;
        int styleId = ThemeUtils.resolveStyle(this, R.attr.toolbar_theme);
        if (styleId != 0)
        {
            derivedColor = ThemeUtils.getDerivedColor(ThemeUtils.getStyleColors(this, styleId), iconColor);
        }

        // Add color to playback ui elements
        ImageView imageView = findViewById(R.id.play);
        // The icons are tinted with SRC_IN, so they take iconColor and keep their own shapes.
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }
        imageView = findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getAudioPrefs()
    {
        // Shared preferences file holding the stored shuffle and repeat modes.
        return getSharedPreferences("com.selberia.radioBlackMetal.AudioActivity", MODE_PRIVATE);
    }

    private boolean isPlayingThisPlaylist()
    {
        boolean isThisPlaylist = false;
        // False when either the service or the playlist is missing.
        if (audioService != null && (playlist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            isThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
        }
        return isThisPlaylist;
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        // Before Android M writing system settings needs no runtime grant, so the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Marshmallow or newer needs the permission
            if (!Settings.System.canWrite(this))
            {
                canWriteSettings = false;
            }
        }
        return canWriteSettings;
    }

    private void showToast(CharSequence text)
    {
        // Null or empty text is ignored.
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void startRefreshAnimation()
    {
        // Puts a ProgressBar in the refresh item. Without the item the request is remembered for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(new ProgressBar(this));
            startProgressOnReady = false;
        }
        else
        {
            startProgressOnReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        startProgressOnReady = false;
    }

    private void expandPlaylist()
    {
        // A bare playlist with the fixed id and current modes is handed to the manager through its
        // static setter before EXPAND starts. The track files, titles, descriptions and types
        // resource arrays go along, and the manager is asked to save to the playlist file
        // afterwards; PLAYLIST_EXPANDED carries the result.
        Intent intent = new Intent("com.selberia.radioBlackMetal.Radio169083.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio169083_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio169083/radio_playlist_0";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = getClass().getName();
        Radio169083_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.selberia.radioBlackMetal.PlaylistManager.extra.FILES_RES_ID", R.array.Radio169083_track_files);
        intent.putExtra("com.selberia.radioBlackMetal.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio169083_track_titles);
        intent.putExtra("com.selberia.radioBlackMetal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio169083_track_descriptions);
        intent.putExtra("com.selberia.radioBlackMetal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio169083_track_types);
        intent.putExtra("com.selberia.radioBlackMetal.PlaylistManager.extra.FILENAME", "Radio169083_playlist.json");
        intent.putExtra("com.selberia.radioBlackMetal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        // The manager takes the playlist from its static setter, so it is set before the SAVE
        // intent starts.
        Intent intent = new Intent("com.selberia.radioBlackMetal.Radio169083.PlaylistManager.action.SAVE", null, Radio169083.this, Radio169083_PlaylistManager.class);
        intent.putExtra("com.selberia.radioBlackMetal.PlaylistManager.extra.FILENAME", "Radio169083_playlist.json");
        Radio169083_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void requestPlaylistLoad(long maxCacheAgeMillis)
    {
        // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the age limit tells the
        // manager how old a saved file may be.
        Intent intent = new Intent("com.selberia.radioBlackMetal.Radio169083.PlaylistManager.action.LOAD", null, Radio169083.this, Radio169083_PlaylistManager.class);
        intent.putExtra("com.selberia.radioBlackMetal.PlaylistManager.extra.FILENAME", "Radio169083_playlist.json");
        intent.putExtra("com.selberia.radioBlackMetal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
        startService(intent);
    }

    private boolean isNewUrl(String url)
    {
        // A null URL never counts as new, so a stream without a URI shows empty stats instead of
        // fetching.
        boolean isNewUrl = false;
        if (url != null)
        {
            if (!url.equals(lastFailedUrl))
            {
                isNewUrl = true;
            }
        }
        return isNewUrl;
    }

    private void setStreamTrackInfo(AudioItem item, StreamStats stats)
    {
        String shoutcastText;
        // The empty stats instance is recognised by identity. With stats, the title gets a blank
        // line and the current song appended, and the listener, peak, maximum and bitrate lines
        // are built from the stats; without them only the item title and description remain.
        if ((stats != null) && (stats != StreamStats.empty()))
        {
            String newLine = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newLine + newLine + stats.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            shoutcastText = getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, stats.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final StreamStats stats)
    {
        // The task and pending item are cleared at once so a cancel that arrives now finds nothing
        // running; the dialog swap is posted to the main thread.
        trackInfoTaskRunning = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            setStreamTrackInfo(item, stats);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewUrl(item.uri);
                        }
                    }
            );
        }
    }
}
