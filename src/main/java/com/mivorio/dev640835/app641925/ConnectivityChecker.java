package com.mivorio.dev640835.app641925;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the system's connectivity state whether the device has a connected network, and
 * whether that network is Wi-Fi. Its callers have no Context, so the application of the running
 * process is used.
 */
public class ConnectivityChecker {
    private static NetworkInfo getActiveNetworkInfo() {
        try {
            final Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null);
            if (application != null) {
                final ConnectivityManager manager =
                        (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (manager != null) {
                    return manager.getActiveNetworkInfo();
                }
            }
        } catch (ReflectiveOperationException e) {
            // No application to ask: treated as offline
        }
        return null;
    }

    public static boolean isConnected() {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isOnWifi() {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
