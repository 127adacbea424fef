/*
 * Stand-in for the live SDK's network-status helper (part of its native comm library). It reads
 * the active network from ConnectivityManager.
 */
package com.tencent.mars.ilink.comm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Classifies the active network as WIFI, MOBILE or NON_NETWORK; every connected type other than
 * Wi-Fi counts as MOBILE.
 */
public class NetStatusUtil {
    public static final int NON_NETWORK = -1;
    public static final int WIFI = 0;
    public static final int MOBILE = 1;

    private static NetworkInfo activeInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static int getNetType(Context context) {
        NetworkInfo info = activeInfo(context);
        if (info == null) {
            return NON_NETWORK;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? WIFI : MOBILE;
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(int netType) {
        return netType == WIFI;
    }
}
