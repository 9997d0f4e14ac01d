package com.mivorio.dev230101.app308797;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's connectivity state. init must run first (AudioCacheService.onCreate).
 */
public final class NetworkStatus {

    private static Context appContext;

    private NetworkStatus() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isConnected() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isOnline() {
        return isConnected();
    }
}
