/*
 * Answers connectivity questions through the system ConnectivityManager, reached through one
 * lazily created shared instance.
 */
package com.youdao.u_course.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkHelper {
    public static final String URL_HOST_RELEASE = "api.example/";
    public static final String URL_HOST_DEV = "test-api.example/";
    private static String URL_HOST = URL_HOST_RELEASE;

    private NetWorkHelper() {
    }

    /**
     * The holder class is initialised only on the first call, so the instance is created lazily,
     * and JVM class initialisation makes that creation thread-safe.
     */
    public static NetWorkHelper getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static NetWorkHelper instance = new NetWorkHelper();
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Returns true only when an active network exists that is connected and in the
            // CONNECTED state; a missing service or no active network gives false.
            return networkInfo != null && networkInfo.isConnected() && networkInfo.getState() == NetworkInfo.State.CONNECTED;
        }
        return false;
    }

    public boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // Checks only the active network's type, not whether it is connected; no service or no
        // active network gives false.
        return (info != null && info.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
