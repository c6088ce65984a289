package com.lannenix.free.ringtonenokia3310;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the phone has a network. The application hands it its context when the app starts.
 */
public final class ConnectivityCheck {

    static Context appContext;

    private ConnectivityCheck() {
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
