package com.selberia.radioBlackMetal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// =================================================================================================
/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request after the other, and tells how it goes
 * with local broadcasts that carry the request's extras back (FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class FileDownloader extends IntentService {

    private static final String CancelAction = "com.selberia.radioBlackMetal.FileDownloader.action.CANCEL";

    /**
     * The time of the last cancel per source URI; a download requested at or before it is dropped.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    // =====================================================================================
    public FileDownloader() {
        super("FileDownloader");
    }

    // =====================================================================================
    /**
     * A cancel is noted here on the main thread, because the worker may be busy with the very
     * download it stops. It is still queued, so that the worker's stopSelf counts it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (CancelAction.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra("com.selberia.radioBlackMetal.extra.FROM_URI"),
                            intent.getLongExtra("com.selberia.radioBlackMetal.extra.TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // =====================================================================================
    @Override
    protected void onHandleIntent(Intent intent) {
        if (CancelAction.equals(intent.getAction())) {
            return;
        }
        File file = new File(intent.getStringExtra("com.selberia.radioBlackMetal.extra.TO_PATH"));
        send(event(intent, "DOWNLOADING"));
        Intent result;
        try {
            String error = fetch(intent, file);
            result = (error != null)
                     ? event(intent, "ERROR").putExtra("com.selberia.radioBlackMetal.extra.ERROR_MESSAGE", error)
                     : event(intent, isCancelled(intent) ? "CANCELLED" : "DOWNLOADED");
        } catch (IOException e) {
            result = event(intent, "ERROR").putExtra("com.selberia.radioBlackMetal.extra.ERROR_MESSAGE", e.toString());
        }
        // Only a whole file stays at TO_PATH.
        if (!result.getAction().endsWith("DOWNLOADED")) {
            file.delete();
        }
        send(result);
    }

    // =====================================================================================
    /**
     * Copies the answer into the file until it ends or the download is cancelled; returns why it
     * was refused, or null.
     */
    private String fetch(Intent intent, File file) throws IOException {
        if (isCancelled(intent)) {
            return null;
        }
        HttpURLConnection connection =
            (HttpURLConnection)new URL(intent.getStringExtra("com.selberia.radioBlackMetal.extra.FROM_URI")).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra("com.selberia.radioBlackMetal.extra.ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            }
            String type = String.valueOf(connection.getContentType());
            for (String unacceptable : intent.getStringArrayListExtra("com.selberia.radioBlackMetal.extra.UNACCEPTABLE_MIME_TYPES")) {
                if (type.startsWith(unacceptable)) {
                    return "Unacceptable MIME type: " + type;
                }
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            long nextProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while (!isCancelled(intent) && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Each one redraws the notification, so they come at most twice a second.
                    if (System.currentTimeMillis() >= nextProgress) {
                        nextProgress = System.currentTimeMillis() + 500;
                        send(event(intent, "PROGRESS")
                                 .putExtra("com.selberia.radioBlackMetal.extra.PROGRESS_BYTES", done)
                                 .putExtra("com.selberia.radioBlackMetal.extra.TOTAL_BYTES", total));
                    }
                }
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }

    // =====================================================================================
    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra("com.selberia.radioBlackMetal.extra.FROM_URI"));
        return (cancelTime != null)
               && (cancelTime >= intent.getLongExtra("com.selberia.radioBlackMetal.extra.TIMESTAMP", 0));
    }

    // =====================================================================================
    private Intent event(Intent request, String name) {
        Intent intent = new Intent("com.selberia.radioBlackMetal.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    // =====================================================================================
    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
