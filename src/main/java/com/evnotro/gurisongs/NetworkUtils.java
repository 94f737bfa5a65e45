/*
 * Static checks that depend on one process-wide context that init sets. Until init has run, every
 * check returns false.
 */
package com.evnotro.gurisongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and cache policy: whether a network is connected, so that downloads can run, and
 * whether the cache can be used. AudioCacheService.onCreate hands it the application context.
 */
public final class NetworkUtils {
    /**
     * Null until init runs. Package-private so classes in this package can reach it.
     */
    static Context context;

    static void init(Context c) {
        // The application context is kept, so this static field never holds on to an Activity.
        context = c.getApplicationContext();
    }

    // The cache is usable once the cache service has set it up.
    public static boolean isCacheEnabled() {
        return context != null;
    }

    // Queued downloads run while a network is connected.
    public static boolean isQueueEnabled() {
        return isAvailable();
    }

    public static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // unavailable.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
