package com.selberia.radioBlackMetal;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

// =================================================================================================
/**
 * Reads the Shoutcast status page, /7.html at the stream's host and port, whose body is
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle"
 * inside a little HTML.
 */
public class ShoutcastInfoTask extends AsyncTask<String, Void, StreamStats> {

    private final ShoutcastInfoListener listener;
    private final AudioItem item;

    // =====================================================================================
    public ShoutcastInfoTask(ShoutcastInfoListener listener, AudioItem item) {
        this.listener = listener;
        this.item = item;
    }

    // =====================================================================================
    @Override
    protected StreamStats doInBackground(String... uris) {
        try {
            URL streamUrl = new URL(uris[0]);
            URLConnection connection = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                                               streamUrl.getPort(), "/7.html").openConnection();
            // A Shoutcast server answers the page only to a browser; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, count);
                }
            }
            // The title is last and may hold commas itself.
            String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            return new StreamStats(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                                   Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                                   Integer.parseInt(fields[4]), Integer.parseInt(fields[5]),
                                   fields[6]);
        } catch (Exception e) {
            // Unreachable server, another page or too few fields: no stats.
            return null;
        }
    }

    // =====================================================================================
    @Override
    protected void onPostExecute(StreamStats stats) {
        listener.onInfoReady(item, stats);
    }
}
