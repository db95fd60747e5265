/*
 * Background thread that reports, every 30 ms, how many bytes this app's uid has received since
 * the thread started, then calls onFinished once the time limit is reached; halt ends it early
 * without onFinished.
 */
package com.raltatia.datacollection.helpers;

import android.net.TrafficStats;

public class TrafficStatsThread extends Thread {
    public interface Listener {
        void onSample(long bytes);
        void onFinished();
    }

    private long sampleIntervalMs = 30;
    private long durationLimitMs = 100 * 1000;
    private Listener listener = null;
    /**
     * Volatile so a halt call from another thread is seen by the loop.
     */
    private volatile boolean running = true;

    public TrafficStatsThread(Listener listener, long durationLIimitMs) {
        TrafficStatsThread.this.setName("TRAFFIC-STAT-THREAD");
        this.listener = listener;
        this.durationLimitMs = durationLIimitMs;
    }

    public void halt() {
        running = false;
    }

    @Override
    public void run() {
        if (listener == null)
            running = false;

        int myUid = android.os.Process.myUid();
        long rxBytesSession = TrafficStats.getUidRxBytes(myUid);
        long durationMs = 0;

        while (running) {
            listener.onSample(TrafficStats.getUidRxBytes(myUid) - rxBytesSession);

            try {
                Thread.sleep(sampleIntervalMs);
            } catch (InterruptedException e) {
                Logger.logError("TrafficStatsThread", e);
            }

            // Time is summed from sleep intervals, not measured, and an interrupted sleep still
            // counts: a 1000 ms limit ends after the 34th sample, at 1020 ms.
            durationMs += sampleIntervalMs;

            if (durationMs >= durationLimitMs) {
                listener.onFinished();
                running = false;
            }
        }
    }
}
