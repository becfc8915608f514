package com.mivorio.dev634306.app653003;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's connection, read through the application context. */
public class NetworkStatus {
    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) MivorioApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isOnWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Queued tracks are fetched by themselves on any connection, a mobile one included. */
    public static boolean isAutoDownloadEnabled() {
        return isOnline();
    }
}
