package com.selberia.radioBlackMetal;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

// =================================================================================================
/**
 * Reads the tags of an asset stored uncompressed in the package, through the descriptor that
 * AssetManager.openFd gave; the task closes it.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, MediaFileInfo> {

    private final FileInfoListener listener;
    private final AudioItem item;

    // =====================================================================================
    public AssetInfoTask(FileInfoListener listener, AudioItem item) {
        this.listener = listener;
        this.item = item;
    }

    // =====================================================================================
    @Override
    protected MediaFileInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        MediaFileInfo info = null;
        try {
            try {
                retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(),
                                        assets[0].getLength());
                info = new MediaFileInfo(retriever, item.description);
            } finally {
                retriever.release();
                assets[0].close();
            }
        } catch (Exception e) {
            // An unreadable file gives no info; a failed release or close keeps what was read.
        }
        return info;
    }

    // =====================================================================================
    @Override
    protected void onPostExecute(MediaFileInfo info) {
        listener.onInfoReady(item, info);
    }
}
