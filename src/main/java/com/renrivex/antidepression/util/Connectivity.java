/*
 * Reports whether the device has a connected active network by asking the system
 * ConnectivityManager. It sends no network traffic.
 */
package com.renrivex.antidepression.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class Connectivity {

    /**
     * True when the device has an active network that is connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so that case counts as not
        // connected.
        return info != null && info.isConnected();
    }
}
