package com.selberia.radioBlackMetal;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

// =================================================================================================
/**
 * Reads the tags of a file by its path or URI; the retriever itself opens remote URIs.
 */
public class FileInfoTask extends AsyncTask<String, Void, MediaFileInfo> {

    private final FileInfoListener listener;
    private final AudioItem item;

    // =====================================================================================
    public FileInfoTask(FileInfoListener listener, AudioItem item) {
        this.listener = listener;
        this.item = item;
    }

    // =====================================================================================
    @Override
    protected MediaFileInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource(uris[0]);
                return new MediaFileInfo(retriever, item.description);
            } finally {
                retriever.release();
            }
        } catch (Exception e) {
            // Missing, unreachable or undecodable file: no info.
            return null;
        }
    }

    // =====================================================================================
    @Override
    protected void onPostExecute(MediaFileInfo info) {
        listener.onInfoReady(item, info);
    }
}
