/*
 * Answers whether a network is connected, and whether that network is Wi-Fi, from the active
 * network that ConnectivityManager reports. Both checks go through one lookup that yields null
 * before init has run or when no network is active, and null reads as not connected.
 */
package com.ellador.dewa19;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state without a Context at hand: components hand over the application Context in
 * their onCreate through {@link #init(Context)}. Before that, nothing counts as connected.
 */
public final class ConnectivityUtils {
    private static volatile Context appContext;

    private ConnectivityUtils() {
    }

    public static void init(Context context) {
        // Keeps the application Context rather than the caller's, so the static field does not
        // hold on to an Activity or Service; volatile makes it visible to worker threads that call
        // the checks.
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
