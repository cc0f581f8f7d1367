package com.syratix.raadalkurdy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a network, through the system's ConnectivityManager. init() must
 * have been given a context first; until then both checks answer false.
 */
public class ConnectivityChecker {

    private static volatile Context appContext;

    private ConnectivityChecker() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True when the active network is connected or connecting.
     */
    public static boolean isOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnectedOrConnecting();
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = appContext;
        if(context == null) {
            return null;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }
}
