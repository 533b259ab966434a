/*
 * Keeps the current AudioCacheMap for the app and runs downloads, loads and saves of it by
 * starting helper services: FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater. It follows their progress through four inner receivers registered on the
 * local broadcast manager. Those receivers update item states in the map and re-announce results
 * as AudioCache.broadcast.* intents. They share cacheMap, currentFilename, the static registry of
 * maps keyed by cache filename, the pending-download set and an active-download counter.
 * download() raises the counter and a foreground notification; each finishing path lowers it
 * through onDownloadFinished, which saves the map if it changed and leaves the foreground once the
 * count reaches zero.
 */
package com.selberia.radioBlackMetal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Registry of cache maps keyed by cache filename, shared by every instance of the service
     * because it is static. It stays null until the first putCache, so getCache returns null
     * before then. startSaver puts the current map here under the target filename before starting
     * the saver, and switchCache and mergeCache look up maps here by filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Handles the FileDownloader lifecycle broadcasts. An event counts for this cache when it is
     * tagged with currentFilename or when its source uri already has an entry in cacheMap; other
     * events are ignored, except finished downloads that are forwarded below.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.selberia.radioBlackMetal.extra.AUDIO_CACHE_FILENAME");
            // download() tags each request with the currentFilename in effect when it started. A
            // cache switch during the download therefore makes isCurrent false for its later
            // events.
            boolean isCurrent = (filename != null && filename.equals(currentFilename));

            if( "com.selberia.radioBlackMetal.FileDownloader.broadcast.DOWNLOADING".equals(action) )
            {
                String fromUri = intent.getStringExtra("com.selberia.radioBlackMetal.extra.FROM_URI");
                // The uri is added to the pending set here as well as in download(). Adding it
                // twice is harmless because the set holds each uri once, and it makes a download
                // started elsewhere still reach onDownloadFinished.
                if( fromUri != null && fromUri.length() > 0 && ( isCurrent || cacheMap.hasEntry(fromUri) ) )
                {
                    String toPath = intent.getStringExtra("com.selberia.radioBlackMetal.extra.TO_PATH");

                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if( "com.selberia.radioBlackMetal.FileDownloader.broadcast.DOWNLOADED".equals(action) )
            {
                String fromUri = intent.getStringExtra("com.selberia.radioBlackMetal.extra.FROM_URI");
                if( fromUri != null && fromUri.length() > 0 )
                {
                    if (isCurrent || cacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.selberia.radioBlackMetal.extra.TO_PATH");
						// The flag is set before the state, so a listener reacting to DOWNLOADED
						// already sees the item flagged as present.
						cacheMap.setFlag(fromUri, true);
						cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						// The optional autoplay PendingIntent rides along in the download extras.
						// A cancelled PendingIntent is ignored, so the download still completes
						// normally.
						if (intent.getBooleanExtra("com.selberia.radioBlackMetal.extra.AUTOPLAY", false)) {
							PendingIntent intentToSend = intent.getParcelableExtra("com.selberia.radioBlackMetal.extra.AUTOPLAY_INTENT");
							if (intentToSend != null) {
								try {
									intentToSend.send();
								} catch (PendingIntent.CanceledException e) { /* nothing to do */ }
							}
						}
						// This is read before removePending, because removal would erase the
						// answer. Only a counted download may call onDownloadFinished, otherwise
						// the active count would drop twice for one download.
						boolean wasPending = isCurrent || isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            onDownloadFinished();
                        }
                    }
                    // A finished download tagged with another cache file, with no entry in this
                    // map, is handed to AudioCacheUpdater so that file's cache records it. A
                    // missing or empty filename makes requestSetDownloaded drop it.
                    else if( !isCurrent ) {
                        String toPath = intent.getStringExtra("com.selberia.radioBlackMetal.extra.TO_PATH");
                        requestSetDownloaded(filename, fromUri, toPath, intent);
                    }
                }
            }

            if( "com.selberia.radioBlackMetal.FileDownloader.broadcast.PROGRESS".equals(action) )
            {
                String fromUri = intent.getStringExtra("com.selberia.radioBlackMetal.extra.FROM_URI");
                if( fromUri != null && fromUri.length() > 0 && ( isCurrent || cacheMap.hasEntry(fromUri) ) ) {
                    // Both sizes default to 0 when absent. The shared builder is changed in place
                    // and then reposted under the same id that startForeground uses, so the
                    // foreground notification itself shows the bar. For example, 512000 of 1024000
                    // bytes shows it half full.
                    long progressBytes = intent.getLongExtra("com.selberia.radioBlackMetal.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.selberia.radioBlackMetal.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.selberia.radioBlackMetal.extra.TO_PATH");

                    // Only the last path segment is shown, e.g. "/data/files/cache/track.mp3"
                    // becomes "track.mp3".
                    String text = (toPath != null ? fileNameOf(toPath) : "");
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(text)
                                    .setProgress((int)totalBytes, (int)progressBytes, false)
                                    .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if( "com.selberia.radioBlackMetal.FileDownloader.broadcast.CANCELLED".equals(action) )
            {
                String fromUri = intent.getStringExtra("com.selberia.radioBlackMetal.extra.FROM_URI");
                if( fromUri != null && fromUri.length() > 0 ) {
                    if (isCurrent || cacheMap.hasEntry(fromUri)) {
                        // A cancel marks the item CANCELLED. The download counter is released only
                        // for a download this service counted, the same rule as a finished
                        // download.
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
						if (isCurrent || isPending(fromUri)) {
                            removePending(fromUri);
		                    onDownloadFinished();
                        }
                    }
                }
            }

            if( "com.selberia.radioBlackMetal.FileDownloader.broadcast.ERROR".equals(action) )
			{
				String fromUri = intent.getStringExtra("com.selberia.radioBlackMetal.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.hasEntry(fromUri)) {
						// A non-empty message from the downloader is passed on in the FILE extra
						// of the AudioCache ERROR broadcast; without one, broadcastError sends an
						// empty FILE. Either way the item stays in ERROR state until a new
						// download or delete.
						cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.selberia.radioBlackMetal.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.selberia.radioBlackMetal.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.selberia.radioBlackMetal.extra.FILE", errorMessage);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						if (isCurrent || isPending(fromUri)) {
							removePending(fromUri);
							onDownloadFinished();
						}
                    }
				}
			}
        }
    }

    /**
     * Reacts only to outcomes for currentSaveFilename. Each outcome clears it, so startSaver will
     * accept that filename again, and then starts any load that was held back in
     * pendingLoadFilename while the save ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if( "com.selberia.radioBlackMetal.AudioCacheSaver.broadcast.SAVED".equals(action) )
            {
                String filename = intent.getStringExtra("com.selberia.radioBlackMetal.extra.FILENAME");
                if( filename != null && filename.equals(currentSaveFilename) )
				{
					// Stamped when the save is confirmed, with the time the save started, so a
					// change made while the saver ran still counts. hasChanged compares against
					// this value.
					lastSaveTime = saveStartTime;
                    // The SAVED broadcast goes out before currentSaveFilename is cleared and
                    // before any held-back load starts.
                    broadcastSaved(filename);
					currentSaveFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
                }
            }
            // A cancelled save leaves lastSaveTime unchanged, so hasChanged stays true and the
            // next saveIfChanged tries again.
            if( "com.selberia.radioBlackMetal.AudioCacheSaver.broadcast.CANCELLED".equals(action) )
            {
                String filename = intent.getStringExtra("com.selberia.radioBlackMetal.extra.FILENAME");
                if( filename != null && filename.equals(currentSaveFilename) )
                {
                    broadcastCancelled(filename);
                    currentSaveFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
                }
            }
            // The same goes for a failed save: the change stamp is kept, so the data is still
            // treated as unsaved.
            if( "com.selberia.radioBlackMetal.AudioCacheSaver.broadcast.ERROR".equals(action) )
            {
                String filename = intent.getStringExtra("com.selberia.radioBlackMetal.extra.FILENAME");
                if( filename != null && filename.equals(currentSaveFilename) )
                {
                    broadcastError();
                    currentSaveFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE the loaded file is folded into the
     * current map and its file removed. Without it, a load of the current file makes the registry
     * map for that file the live map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if( "com.selberia.radioBlackMetal.AudioCacheLoader.broadcast.LOADED".equals(action) )
            {
                String filename = intent.getStringExtra("com.selberia.radioBlackMetal.extra.FILENAME");
                if( filename != null && filename.length() > 0 ) {
                    boolean merge = intent.getBooleanExtra("com.selberia.radioBlackMetal.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // mergeCache returns false when the name is the current file or no map for
                        // it is in the registry. In that case nothing is marked changed or
                        // broadcast.
                        if (mergeCache(filename)) {
							markChanged();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // currentLoadFilename is cleared only after this call. If the registry has
                        // no map and this file is also the one being loaded, the loadCache inside
                        // switchCache returns early instead of starting a second load of the same
                        // file.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFilename))
                            pendingLoadFilename = "";
						// The switch is stamped as a change, so the next saveIfChanged writes the
						// merged map back to the file.
						markChanged();
                        broadcastLoaded(filename);
                        currentLoadFilename = "";
                    } else if (filename.equals(currentLoadFilename)) {
                        // Left in the registry, where switchCache finds it; the file can be loaded
                        // again.
                        currentLoadFilename = "";
                    }
                }
            }
            if( "com.selberia.radioBlackMetal.AudioCacheLoader.broadcast.CANCELLED".equals(action) )
            {
                String filename = intent.getStringExtra("com.selberia.radioBlackMetal.extra.FILENAME");
                if( filename != null && filename.equals(currentLoadFilename) )
                {
                    broadcastCancelled(filename);
                    currentLoadFilename = "";
                }
            }
            if( "com.selberia.radioBlackMetal.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) )
            {
                String filename = intent.getStringExtra("com.selberia.radioBlackMetal.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.selberia.radioBlackMetal.extra.MERGE_AND_DELETE", false);
                if( merge ) {
                    // During a merge a missing file is only recorded in preferences; no error is
                    // broadcast and currentLoadFilename is left untouched.
                    setNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(currentLoadFilename)) {
                        broadcastError();
                        currentLoadFilename = "";
                    }
                }
            }
            if( "com.selberia.radioBlackMetal.AudioCacheLoader.broadcast.ERROR".equals(action) )
            {
                String filename = intent.getStringExtra("com.selberia.radioBlackMetal.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.selberia.radioBlackMetal.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped; only errors for the load this service is
                // tracking are reported.
                if( !merge ) {
                    if (filename != null && filename.equals(currentLoadFilename)) {
                        broadcastError();
                        currentLoadFilename = "";
                    }
                }
            }
        }
    }

	/**
	 * Handles results from AudioCacheUpdater, which requestSetDownloaded starts for downloads that
	 * belong to another cache file. Events are keyed by the source uri in KEY. A result for a uri
	 * still in the pending set also releases its place in the download counter.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if( "com.selberia.radioBlackMetal.AudioCacheUpdater.broadcast.SAVED".equals(action) )
			{
				String key = intent.getStringExtra("com.selberia.radioBlackMetal.extra.KEY");
				// path stays "" for an empty key, and it may become null when the updater sent no
				// PATH extra.
				String path = "";
				if( key != null && key.length() > 0 )
				{
					path = intent.getStringExtra("com.selberia.radioBlackMetal.extra.PATH");
					// The original download's extras are copied into the updater request, so the
					// autoplay flag and PendingIntent come back here and fire only after the other
					// cache file has recorded the download.
					if (intent.getBooleanExtra("com.selberia.radioBlackMetal.extra.AUTOPLAY", false)) {
						PendingIntent intentToSend = intent.getParcelableExtra("com.selberia.radioBlackMetal.extra.AUTOPLAY_INTENT");
						if (intentToSend != null) {
							try {
								intentToSend.send();
							} catch (PendingIntent.CanceledException e) { /* nothing to do */ }
						}
					}
					if (isPending(key)) {
						removePending(key);
						broadcastDownloaded(key, path);
						onDownloadFinished();
					} else {
						broadcastDownloaded(key, path);
					}
				}
			}
			if( "com.selberia.radioBlackMetal.AudioCacheUpdater.broadcast.CANCELLED".equals(action) )
			{
				String key = intent.getStringExtra("com.selberia.radioBlackMetal.extra.KEY");
				if( key != null && key.length() > 0 )
				{
					if (isPending(key)) {
						removePending(key);
						onDownloadFinished();
					}
				}
			}
			if( "com.selberia.radioBlackMetal.AudioCacheUpdater.broadcast.ERROR".equals(action) )
			{
				String key = intent.getStringExtra("com.selberia.radioBlackMetal.extra.KEY");
				if( key != null && key.length() > 0 )
				{
					if (isPending(key)) {
						removePending(key);
						onDownloadFinished();
					}
				}
			}
		}
	}

	/**
	 * Name of the cache file the live cacheMap belongs to; "" means none yet. Only switchCache
	 * changes it, and saveIfChanged and download() read it.
	 */
	String currentFilename = "";
	/**
	 * Filename of the save in flight, or "" when idle. It is null until onCreate registers the
	 * saver receiver, and startSaver refuses a second save of the same name while it is set.
	 */
	private String currentSaveFilename;
	/**
	 * Filename of the load in flight, or "" when idle. loadCache refuses to start the same load
	 * twice while this is set.
	 */
	private String currentLoadFilename;
	/**
	 * A load to start once the current save finishes, or "" for none.
	 */
	private String pendingLoadFilename = "";
	/**
	 * Wall-clock stamps in milliseconds. For example: a change at 1000, a save started at 1200,
	 * another change at 1300, then SAVED arrives. lastSaveTime becomes 1200 and hasChanged stays
	 * true, because 1300 > 1200.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Source uris handed to FileDownloader and still awaiting a final result. It is null whenever
	 * empty, because removePending drops the set once its last uri goes.
	 */
	private Set<String> pendingDownloads;
	/**
	 * The number of showNotification calls not yet matched by onDownloadFinished. It is clamped to
	 * zero so surplus finish calls cannot drive it negative.
	 */
	private int activeDownloads;

    // change this value to determine the default number of items in the cache
    static int defaultCacheSize() { return 1024; }

	/**
	 * Given to every map this service makes live. It turns a map's delete result into a DELETED
	 * broadcast or into an ERROR broadcast with a localized message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener =
		new AudioCacheMap.DeleteListener() {
			@Override
			public final void onDeleteResult(String filename, String path, boolean success) {
				if (success) {
					broadcastDeleted(filename, path);
				} else {
					broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
				}
			}
		};

	/**
	 * Built with the field initializers, so it is non-null before onCreate. Its statusListener is
	 * attached only in onCreate.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);

	/**
	 * Attached to the live map. Each status change is stamped as a change, so a later
	 * saveIfChanged writes it. It is also re-broadcast as STATUS_CHANGE and forwarded to
	 * mStatusListener when one is set.
	 */
	private AudioCacheController.StatusListener statusChangeListener =
		new AudioCacheController.StatusListener() {
			@Override
			public final void onStatusChanged(String filename, CacheItem.CacheState status) {
				markChanged();
				broadcastStatusChange(filename, status);
				if (mStatusListener != null) {
					mStatusListener.onStatusChanged(filename, status);
				}
			}
		};
	private AudioCacheController.StatusListener mStatusListener;

    public AudioCacheService() {
        super();
    }

    private void markChanged() {
		lastChangeTime = System.currentTimeMillis();
	}

	/**
	 * Hands a download finished for another cache file to AudioCacheUpdater. A null or empty cache
	 * file, key or path drops it silently. All extras of the original download intent are copied
	 * first, then the cache file, key and path are written over them.
	 */
	private void requestSetDownloaded(String cachefile, String key, String localPath, Intent autoplay) {
    	if( cachefile == null || cachefile.isEmpty() || key == null || key.isEmpty() || localPath == null || localPath.isEmpty() ) {
    		return;
		}
		Intent intent =
			new Intent(  "com.selberia.radioBlackMetal.AudioCacheUpdater.action.SET_DOWNLOADED", null,
			getApplicationContext(), AudioCacheUpdater.class );
		if( autoplay != null ) {
			intent.putExtras(autoplay.getExtras());
		}
		intent.putExtra("com.selberia.radioBlackMetal.extra.AUDIO_CACHE_FILENAME", cachefile);
		intent.putExtra("com.selberia.radioBlackMetal.extra.KEY", key);
		intent.putExtra("com.selberia.radioBlackMetal.extra.PATH", localPath);
		// Started as a foreground service, so it may start while the app is in the background on
		// newer Android versions.
		ContextCompat.startForegroundService(this, intent);
	}

    /**
     * An empty or null filename is ignored, and a null map removes the entry for that filename.
     * The registry is created lazily on the first call.
     */
    public static void putCache(String filename, AudioCacheMap map) {
    	if( filename == null || filename.length() <= 0 ) {
    		return;
		}
		if( cacheMaps == null ) {
    		cacheMaps = new ConcurrentHashMap<>();
		}
		if( cacheMaps != null ) {
    		if( map != null ) {
				cacheMaps.put(filename, map);
    		} else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Records notfound_<filename> = true in the service's private preferences. apply() writes the
	 * value asynchronously.
	 */
	private static void setNotFound(Context context, String filename ) {
		if( filename == null || filename.length() <= 0 ) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putBoolean("notfound_"+filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * Saves the live map under the given name whether or not it changed; startSaver's guards still
	 * apply.
	 */
	void save(String filename) {
        startSaver(filename, cacheMap);
    }

	/**
	 * Does nothing when currentFilename is empty, because startSaver rejects an empty name.
	 */
	private void saveIfChanged() {
    	if( hasChanged() ) {
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * The saver gets only the filename in its intent; the map itself is published in the registry
	 * under that name first. A request for the name already being saved is dropped, not queued.
	 * saveStartTime is stamped here so that SAVED can mark everything up to this moment as saved.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if( filename != null && filename.length() > 0 && map != null && !filename.equals(currentSaveFilename) ) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCache(filename, map);
			intent.putExtra("com.selberia.radioBlackMetal.extra.FILENAME", filename);
			currentSaveFilename = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	public static AudioCacheMap getCache(String filename) {
		if( filename != null && filename.length() > 0 && cacheMaps != null ) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Folds the map loaded from another file into the live data. For example, with current "a" and
	 * loaded "b": map_b.mergeFrom(map_a), map_b becomes live and is registered under "a". Then b's
	 * file is deleted, notfound_b is set and "b" leaves the registry, while currentFilename stays
	 * "a". It returns true only when a registry map existed for the name.
	 */
	private boolean mergeCache(String filename) {
    	if( filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
    		return false;
		}
		AudioCacheMap map = getCache(filename);
		if( map != null ) {
			if( map != null ) {
				// The merged map takes this service's listeners, so its later deletes and status
				// changes are reported like those of the old live map.
				map.deleteListener = deleteListener;
				map.statusListener = statusChangeListener;
				if (map != cacheMap && cacheMap != null) {
					map.mergeFrom(cacheMap);
				}
				cacheMap = map;

				// Re-registers the live map under the current file name, so a later save of "a"
				// writes the merged contents. An empty currentFilename makes this a no-op.
				putCache(currentFilename, cacheMap);
			}
			// getFileStreamPath resolves the name inside the app's private files directory, where
			// the loaded cache file lives.
			File file = getFileStreamPath(filename);
			String path = file.getAbsolutePath();
			if( file.exists() ) {
				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onDeleted(boolean deleted) {
						// nothing to do once the merged file is gone
					}
				});
				// The file is deleted on a background task and the result is ignored. The
				// preference flag and registry removal below do not wait for it.
				task.execute(path);
			}
			setNotFound(this, filename);
			if( filename != null && filename.length() > 0 && cacheMaps != null ) {
				cacheMaps.remove(filename);
			}
			return true;
		}
		return false;
	}

	/**
	 * The builder is created once and reused, and later calls change it in place. Text set for one
	 * download stays until the next setContentText. The "audio_cache" channel id matches the
	 * channel created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if( notificationBuilder == null ) {
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void showNotification(Notification notification)
	{
		// The counter goes up on every call, even when the service is already in the foreground.
		// Each call must be paired with exactly one onDownloadFinished.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * When the count reaches zero, a changed map is saved before stopForeground(true) removes the
	 * notification. Example: with the count at 1, two calls leave it at 0, and the second call
	 * clamps -1 back to 0 and runs the save-and-stop step again.
	 */
	private void onDownloadFinished()
	{
		activeDownloads--;
		if( activeDownloads <= 0 )
		{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * The backslash is tried only when there is no '/'. "C:\music\a.mp3" gives "a.mp3", a path
	 * with no separator comes back whole, and a trailing separator gives "".
	 */
	static String fileNameOf(String toPath) {
		if( toPath == null) {
			return "";
		}
		int lastSlash = toPath.lastIndexOf('/');
		if( lastSlash < 0 ) {
			lastSlash = toPath.lastIndexOf('\\');
		}
		return (( lastSlash >= 0 ) ? toPath.substring(lastSlash+1) : toPath);
	}

	/**
	 * The set is created on first use, so isPending and removePending must accept a null set.
	 */
	private void addPending(String fromUri) {
		if( pendingDownloads == null ) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * A uri not in the set changes nothing.
	 */
	private void removePending(String fromUri) {
    	if( pendingDownloads != null ) {
			pendingDownloads.remove(fromUri);
			if( pendingDownloads.isEmpty() ) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * A null uri or a null set gives false.
	 */
	boolean isPending(String fromUri) {
    	return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}

    /**
     * The comparison is strict, so a change stamped in the same millisecond as the last save's
     * start counts as saved.
     */
    private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/*
		Inherited Methods
	 */

    @Override
    public void onCreate()
    {
        // The broadcast manager and notification channel are set up before the live map and
        // receivers, because the receivers and the download notification use them.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The channel has low importance, is hidden on the lock screen, and shows no badge, lights
		// or vibration. Notification channels exist only on API 26 and later.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationChannel channel =
				new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
				);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}


        // The field initializer normally leaves a map here. It is replaced only when it is null or
        // the shared emptyMap placeholder, and then the status listener is attached.
        if( cacheMap == null || cacheMap == AudioCacheMap.emptyMap )
        {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        }
		cacheMap.statusListener = statusChangeListener;

        // Each receiver is registered once per instance with a DEFAULT category, which matches the
        // DEFAULT category the helper services' broadcasts are expected to carry.
        if( downloaderReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.selberia.radioBlackMetal.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.selberia.radioBlackMetal.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.selberia.radioBlackMetal.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.selberia.radioBlackMetal.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selberia.radioBlackMetal.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if( downloaderReceiver != null ) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if( saverReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.selberia.radioBlackMetal.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.selberia.radioBlackMetal.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.selberia.radioBlackMetal.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if( saverReceiver != null ) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The save and load trackers start as "" rather than null, so the equals checks in
                // startSaver and loadCache have a value to compare against.
                currentSaveFilename = "";
            }
        }

        if( loaderReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.selberia.radioBlackMetal.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.selberia.radioBlackMetal.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.selberia.radioBlackMetal.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.selberia.radioBlackMetal.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if( loaderReceiver != null ) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                currentLoadFilename = "";
            }
        }

		if( updaterReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.selberia.radioBlackMetal.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.selberia.radioBlackMetal.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.selberia.radioBlackMetal.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if( updaterReceiver != null ) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a fresh ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no helper result can change the map while it is
        // being saved and detached.
        if( downloaderReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if( saverReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            currentSaveFilename = "";
        }
        if( loaderReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            currentLoadFilename = "";
        }
		if( updaterReceiver != null )
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

        // This must run before cacheMap is nulled, because startSaver needs a non-null map. Its
        // SAVED result will not be heard here, since the saver receiver is already gone.
        saveIfChanged();

		// The map may live on in the static registry, so its listeners are detached to stop it
		// calling back into this destroyed service.
		if( cacheMap != null ) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START and SET_ITEM take no action. Every command returns START_NOT_STICKY, so the system
        // does not restart the service with a null intent after killing it.
        String action = intent.getAction();
        if( action.equals("com.selberia.radioBlackMetal.AudioCache.action.START") )
        {
        }
        else if( action.equals("com.selberia.radioBlackMetal.AudioCache.action.SAVE_CACHE") )
        {
            String filename =
                intent.getStringExtra("com.selberia.radioBlackMetal.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current cache file, when there is one.
			if( ( filename == null || filename.length() == 0 ) && (currentFilename != null) && currentFilename.length() > 0 ) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.selberia.radioBlackMetal.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped unless a change was stamped after the
			// last confirmed save began.
			if( !onlyIfChanged || hasChanged() ) {
				save(filename);
			}
        }
        else if( action.equals("com.selberia.radioBlackMetal.AudioCache.action.LOAD_CACHE") )
        {
            String filename =
                intent.getStringExtra("com.selberia.radioBlackMetal.extra.FILENAME");
			// The same fallback applies to loads; a load of an empty name is then ignored by
			// loadCache.
			if( ( filename == null || filename.length() == 0 ) && (currentFilename != null) && currentFilename.length() > 0 ) {
				filename = currentFilename;
			}
			loadCache(filename);
        }
        else if( action.equals("com.selberia.radioBlackMetal.AudioCache.action.SET_ITEM") )
        {
        }
        else if( action.equals("com.selberia.radioBlackMetal.AudioCache.action.DOWNLOAD") )
        {
            String fromUri = intent.getStringExtra("com.selberia.radioBlackMetal.extra.FROM_URI");
            boolean replace = intent.getBooleanExtra("com.selberia.radioBlackMetal.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.selberia.radioBlackMetal.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
            	intent.getParcelableExtra("com.selberia.radioBlackMetal.extra.AUTOPLAY_INTENT");
            download(fromUri, replace, autoplay, autoplayIntent);
        }
        else if( action.equals("com.selberia.radioBlackMetal.AudioCache.action.DELETE") )
        {
            String fromUri = intent.getStringExtra("com.selberia.radioBlackMetal.extra.FROM_URI");
            delete(fromUri);
        }
        return START_NOT_STICKY;
    }

    /*
		Other Service Implementation
     */

    @Override
	public boolean download(String fromUri)
	{
		// A plain request never overwrites a cached copy and does not autoplay.
		return download(fromUri, false, false, null);
	}

	@Override
	public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent onSuccess)
	{
    	// A uri already pending returns true without raising the counter again, so one download
    	// never holds two counts.
    	if( isPending(fromUri) ) {
    		return true;
		}
		// The count is raised before validation. Every early exit below therefore calls
		// onDownloadFinished, and only the queued path leaves the count for the receivers to
		// release.
		showNotification(getNotificationBuilder().setContentText("").build());
		if( cacheMap != null && fromUri != null && fromUri.length() > 0 ) {
			// The cached shortcut applies only when the file still exists on disk. In that case
			// the item goes back to READY and ALREADY_IN_CACHE is sent instead of downloading
			// again.
			if( !overwrite && cacheMap.isCached(fromUri) )
			{
				String path = cacheMap.getPath(fromUri);
				if(  new File(path).exists() )
				{
					cacheMap.setState(fromUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUri, path);
					onDownloadFinished();
					return true;
				}
			}
			// With no network, or an invalid uri or no map, control falls through to return false,
			// after releasing the count.
			if( NetworkUtils.isNetworkAvailable() ) {
				cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
				new File(cacheMap.getDirectory()).mkdirs();
				// A fresh target path is created and stored before the downloader starts, so
				// TO_PATH and the map agree.
				String tempName = cacheMap.createPath(fromUri);
				cacheMap.setPath(fromUri, tempName);
				Intent service = new Intent(this, FileDownloader.class);
				service.putExtra("com.selberia.radioBlackMetal.extra.FROM_URI", fromUri);
				service.putExtra("com.selberia.radioBlackMetal.extra.TO_PATH", cacheMap.getPath(fromUri));
				service.putExtra("com.selberia.radioBlackMetal.extra.ACCEPT_HEADER", "audio/*");
				service.putExtra("com.selberia.radioBlackMetal.extra.AUTOPLAY", autoplay);
				// The download is tagged with the cache file current now. If the cache switches
				// before it finishes, its DOWNLOADED event is routed through requestSetDownloaded
				// to this file.
				service.putExtra("com.selberia.radioBlackMetal.extra.AUDIO_CACHE_FILENAME", currentFilename);
				service.putExtra("com.selberia.radioBlackMetal.extra.TIMESTAMP", System.currentTimeMillis());
				if( onSuccess != null ) {
					service.putExtra("com.selberia.radioBlackMetal.extra.AUTOPLAY_INTENT", onSuccess);
				}
				// The downloader is told not to overwrite whatever this call's overwrite argument
				// was; here that argument only decides whether the cached shortcut above is
				// skipped.
				service.putExtra("com.selberia.radioBlackMetal.extra.OVERWRITE", false);
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				service.putStringArrayListExtra("com.selberia.radioBlackMetal.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				startService(service);
				addPending(fromUri);
				return true;
			}
		}
		onDownloadFinished();
		return false;
	}

	@Override
    public boolean delete(String fromUri)
    {
        // Returns true whenever the uri is cached, even when there is no path or the file deletion
        // later fails. The outcome of the deletion arrives as a DELETED or ERROR broadcast.
        boolean res = false;
        if( cacheMap != null )
        {
            if( fromUri != null && fromUri.length() > 0 )
            {
                if( cacheMap.isCached(fromUri))
                {
                    final String path = cacheMap.getPath(fromUri);
                    if( path != null && path.length() > 0 )
                    {
                        if( new File(path).exists() )
                        {
                            // Deletion runs on a background task. The item is unflagged and set to
                            // READY only after the file is really gone.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if( success ) {
                                        cacheMap.setFlag(fromUri, false);
                                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
										broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        }
                        else
                        {
                            // A cached entry whose file is already missing is reset at once, and
                            // no DELETED broadcast is sent.
                            cacheMap.setFlag(fromUri, false);
                            cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    res = true;
                }
            }
        }
        return res;
    }

    @Override
	public boolean hasEntry(String fromUri)
	{
		boolean res = false;
		// The accessors below fall back to false, "" or an empty item when cacheMap is null, as it
		// is after onDestroy.
		if( cacheMap != null ) {
			res = cacheMap.hasEntry(fromUri);
		}
		return res;
	}

	@Override
	public boolean isCached(String fromUri)
	{
		boolean res = false;
		if( cacheMap != null ) {
			res = cacheMap.isCached(fromUri);
		}
		return res;
	}

	@Override
	public String getPath(String fromUri)
	{
		String path = "";
		if( cacheMap != null ) {
			path = cacheMap.getPath(fromUri);
		}
		return path;
	}

	@Override
	public String getFile(String fromUri)
	{
		String file = "";
		if( cacheMap != null ) {
			file = cacheMap.getFile(fromUri);
		}
		return file;
	}

    @Override
	public String getDirectory()
    {
        String directory = "";
        if( cacheMap != null ) {
            directory = cacheMap.getDirectory();
        }
        return directory;
    }

    @Override
    public CacheItem getItem(String fromUri)
    {
        if( cacheMap != null ) {
            return cacheMap.getItem(fromUri);
        } else {
            return CacheItem.emptyItem();
        }
    }

    /**
     * Starts AudioCacheLoader for a file unless the same load is already in flight; its result
     * arrives through AudioCacheLoaderReceiver. A load matching pendingLoadFilename clears it, so
     * the held-back load is not started a second time after a save.
     */
    void loadCache(String filename) {
    	if( filename == null || filename.length() <= 0 ) {
    		return;
		}
		if( filename.equals(currentLoadFilename) ) {
			return;
		}

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.selberia.radioBlackMetal.extra.FILENAME", filename);
        currentLoadFilename = filename;
        startService(intent);

		if( filename.equals(pendingLoadFilename) ) {
			pendingLoadFilename = "";
		}
	}

	/**
	 * The setters below forward to the live map and do nothing once it is null.
	 */
	public void setProgress(String fromUri, int curLength)
	{
		if( this.cacheMap != null ) {
			this.cacheMap.setProgress(fromUri, curLength);
		}
	}

	public void setProgress(String fromUri, int curLength, CacheItem.CacheState state)
	{
		if( this.cacheMap != null ) {
			this.cacheMap.setProgress(fromUri, curLength, state);
		}
	}

	public void setState(String fromUri, CacheItem.CacheState state)
	{
		if( this.cacheMap != null ) {
			this.cacheMap.setState(fromUri, state);
		}
	}

	public void setFlag(String fromUri, boolean val)
	{
		if( this.cacheMap != null ) {
			this.cacheMap.setFlag(fromUri, val);
		}
	}

	void switchCache(String filename, boolean mergeIfPresent)
	{
		// use a cache from an already opened file, or open the cache from a file, or create a new one with the given filename
		AudioCacheMap oldMap = cacheMap;
		// When the registry holds a map for the name, it becomes live after the old map is merged
		// into it, if mergeIfPresent is set. Otherwise a new empty map becomes live, is registered
		// under the name and a load of the file is requested. currentFilename changes in both
		// cases.
		AudioCacheMap newMap = getCache(filename);
		if( newMap == null ) {
			cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
			cacheMap.statusListener = statusChangeListener;
			putCache(filename, cacheMap);
			loadCache(filename);
		} else {
			// The old live map stays in the registry under its own name and keeps its listeners.
			newMap.deleteListener = deleteListener;
			newMap.statusListener = statusChangeListener;
			if( mergeIfPresent ) {
				if( oldMap != null ) {
					if( newMap != oldMap ) {
						newMap.mergeFrom(oldMap);
					}
				}
			}
			cacheMap = newMap;
		}

		currentFilename = filename;
	}

    /*
    	Message Broadcasting
     */

    void broadcastError()
    {
        // Sends an error with an empty FILE and no message, for failures that have no text to
        // report.
        Intent intent = new Intent();
        intent.setAction("com.selberia.radioBlackMetal.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radioBlackMetal.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

	/**
	 * The message is carried in ERROR_MESSAGE and the subject in FILE, using the same action as
	 * broadcastError.
	 */
	void broadcastErrorMessage(String file, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.selberia.radioBlackMetal.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radioBlackMetal.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.selberia.radioBlackMetal.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

    /**
     * Every broadcast below carries the DEFAULT category and goes out only through the local
     * broadcast manager, so only receivers inside this app process get them.
     */
    void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.selberia.radioBlackMetal.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radioBlackMetal.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load becomes live or a merge succeeds, with the loaded file's name in
     * both cases.
     */
    void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.selberia.radioBlackMetal.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radioBlackMetal.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only when SAVED arrives for the save this service is tracking.
     */
    void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.selberia.radioBlackMetal.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radioBlackMetal.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

	/**
	 * Sent when a counted download starts transferring.
	 */
	void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.selberia.radioBlackMetal.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radioBlackMetal.extra.FROM_URI", fromUri);
		intent.putExtra("com.selberia.radioBlackMetal.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent for downloads finished in this cache, and also for downloads recorded by
	 * AudioCacheUpdater in another file's cache, where the path may be null or "".
	 */
	void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.selberia.radioBlackMetal.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radioBlackMetal.extra.FROM_URI", fromUri);
		intent.putExtra("com.selberia.radioBlackMetal.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The state is sent by its enum name, and the uri travels in FILE rather than FROM_URI.
	 */
	void broadcastStatusChange(String fromUri, CacheItem.CacheState status)
	{
		Intent intent = new Intent();
		intent.setAction("com.selberia.radioBlackMetal.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radioBlackMetal.extra.STATUS", status.name());
		intent.putExtra("com.selberia.radioBlackMetal.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent instead of starting a download when the cached file still exists.
	 */
	void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.selberia.radioBlackMetal.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radioBlackMetal.extra.FROM_URI", fromUri);
		intent.putExtra("com.selberia.radioBlackMetal.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent after a cached file was actually removed from disk, by delete() or by a map's delete
	 * listener.
	 */
	void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.selberia.radioBlackMetal.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radioBlackMetal.extra.FROM_URI", fromUri);
		intent.putExtra("com.selberia.radioBlackMetal.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

}
