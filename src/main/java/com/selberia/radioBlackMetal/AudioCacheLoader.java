/*
 * Background service that loads a saved cache map. onHandleIntent takes FILENAME, deserializes
 * that file through read and hands the map to AudioCacheService.putCache. It then sends one local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast echoes FILENAME
 * and the request's MERGE_AND_DELETE flag, false when the request lacks it, so the receiver knows
 * what to do with the loaded map.
 */
package com.selberia.radioBlackMetal;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

// =================================================================================================
/**
 * Reads the cache file FILENAME of the app's files folder and registers its map with
 * AudioCacheService.putCache; says LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    // =====================================================================================
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    // =====================================================================================
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.selberia.radioBlackMetal.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            // A missing file is reported apart from an unreadable one; in both cases read throws
            // before putCache, so nothing is registered.
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.selberia.radioBlackMetal.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selberia.radioBlackMetal.extra.FILENAME", filename);
        broadcast.putExtra("com.selberia.radioBlackMetal.extra.MERGE_AND_DELETE",
                           intent.getBooleanExtra("com.selberia.radioBlackMetal.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // =====================================================================================
    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
        // Try-with-resources closes the stream whether readObject returns or throws.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            // The map's items and maxItems come back from the file; its transient listeners come
            // back null.
            return (AudioCacheMap)in.readObject();
        }
    }
}
