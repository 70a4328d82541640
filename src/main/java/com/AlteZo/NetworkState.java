package com.AlteZo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * What the device allows for the audio cache: a network to download over, and external storage
 * to keep files on. The network state is taken by update() from a component that has a Context;
 * until the first update it counts as connected.
 */
public final class NetworkState {
    private static volatile Boolean connected;

    private NetworkState() {
    }

    static void update(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        connected = info != null && info.isConnected();
    }

    public static boolean isConnected() {
        Boolean state = connected;
        return state == null || state;
    }

    /**
     * Cached files live on external storage, so it must be mounted.
     */
    public static boolean isCacheAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isDownloadAllowed() {
        return isConnected() && isCacheAllowed();
    }
}
