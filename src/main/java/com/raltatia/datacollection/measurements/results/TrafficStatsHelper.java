/*
 * Both methods read the OS counter of bytes sent by this app's uid, which covers all of its
 * sockets, not only the upload test.
 */
package com.raltatia.datacollection.measurements.results;

import android.net.TrafficStats;
import android.os.Process;

/**
 * Bytes this app has sent, as the OS counts them, for the upload test's traffic monitor.
 */
class TrafficStatsHelper {

    /**
     * False where the OS keeps no per-app counter; the upload test then counts the bytes it writes.
     */
    static boolean isSupported() {
        // TrafficStats.UNSUPPORTED comes back where the counter is missing, so a fresh read also
        // serves as the support check.
        return getTrafficBytes() != TrafficStats.UNSUPPORTED;
    }

    static long getTrafficBytes() {
        return TrafficStats.getUidTxBytes(Process.myUid());
    }
}
