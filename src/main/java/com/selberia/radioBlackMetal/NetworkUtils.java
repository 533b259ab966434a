package com.selberia.radioBlackMetal;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// =================================================================================================
public class NetworkUtils {

    // =====================================================================================
    /**
     * The callers hold no Context, so the connectivity service is asked through the process's
     * application.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager)ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    // =====================================================================================
    /**
     * Downloads go ahead whenever a network is up.
     */
    public static boolean isDownloadAllowed() {
        return isNetworkAvailable();
    }
}
