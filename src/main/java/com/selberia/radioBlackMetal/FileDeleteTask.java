/*
 * AsyncTask carries the Boolean from doInBackground on its worker thread to onPostExecute on the
 * main thread, which passes it unchanged to the one callback given at construction.
 */
package com.selberia.radioBlackMetal;

import android.os.AsyncTask;

import java.io.File;

// =================================================================================================
/**
 * Deletes a file off the main thread and tells the callback, on the main thread, whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    // =====================================================================================
    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    // =====================================================================================
    @Override
    protected Boolean doInBackground(String... paths) {
        // File.delete gives false when nothing was removed, such as for a missing file or a
        // non-empty folder; only the first path is used.
        return new File(paths[0]).delete();
    }

    // =====================================================================================
    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
