/*
 * Reports whether the device's active network is connected, using the ConnectivityManager supplied
 * at construction.
 */
package com.renronix.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Reachability {
    private final ConnectivityManager manager;

    public Reachability(ConnectivityManager manager) {
        this.manager = manager;
    }

    /**
     * Returns false when there is no active network.
     */
    public boolean isNetworkConnected() {
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        return activeNetwork != null &&
               activeNetwork.isConnected();
    }
}
