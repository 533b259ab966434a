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
        MediaFileInfo info = null;
        try {
            try {
                retriever.setDataSource(uris[0]);
                info = new MediaFileInfo(retriever, item.description);
            } finally {
                retriever.release();
            }
        } catch (Exception e) {
            // An unreadable file gives no info; a failed release keeps what was read.
        }
        return info;
    }

    // =====================================================================================
    @Override
    protected void onPostExecute(MediaFileInfo info) {
        listener.onInfoReady(item, info);
    }
}
