package com.weldania.lguipankterbaruofln;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection. The app (AudioplayerApplication) gives it its
 * context when it starts.
 */
final class ConnectivityUtils {
    private static Context context;

    private ConnectivityUtils() {
    }

    static void init(final Application application) {
        context = application;
    }

    static boolean isConnected() {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
