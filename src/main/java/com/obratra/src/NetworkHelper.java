/*
 * Answers two yes/no checks for an Activity: whether a connected network is active, and whether a
 * named file exists in the app's private file storage.
 */
package com.obratra.src;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public class NetworkHelper {
    public NetworkHelper(){}

    public boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivity = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check must come
        // before isConnected.
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    public boolean isFileExists(String fileName,Activity activity) {
        Context context = activity.getBaseContext();
        File currentFile = context.getFileStreamPath(fileName);
        return currentFile.exists();
    }
}
