/*
 * Runs threadCount parallel GETs against one chosen endpoint, all adding to one shared byte
 * counter. A single Timer drives the phases: a timeout check that starts with the test, then, once
 * the first byte arrives, progress samples every 30 ms and a time-up task after testDurationMs.
 * The volatile finished flag is how the timer stops the download loops. The notify calls report
 * the start, the updates, and either completion or an early end, while a separate thread fills in
 * the server's DNS details.
 */
package com.raltatia.datacollection.measurements.results;

import android.os.SystemClock;

import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.remoteconfig.ConfigurationManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Transfer test used to test Network's Download speed: parallel GETs of the download endpoint,
 * counted for the test duration from the first byte received.
 */
class DownloadTest extends TransferTest {
    /**
     * Volatile because the timer thread sets it while the download loops poll it.
     */
    private volatile boolean finished = false;
    private long testDurationMs;
    private int threadCount;
    private ConfigurationManager configManager;
    private Timer timer;
    private String url;
    /**
     * Taken just before the threads start; the time to first byte is measured from here, so it
     * includes connect and request time.
     */
    private long requestTimeMs;
    /**
     * Set when the first byte arrives; every progress sample's time is measured from here.
     */
    private long startTimeMs;
    /**
     * Total bytes read by all threads. It is never reset, so each sample records the running
     * total.
     */
    private AtomicLong downloadedBytes = new AtomicLong();
    /**
     * Flips to true only once across all threads, so the start actions run exactly once.
     */
    private AtomicBoolean transferStarted = new AtomicBoolean(false);

    /**
     * @param testDurationMs - Download TEST duration time in milliseconds
     * @param threadCount - number of Threads that download in parallel
     */
    DownloadTest(long testDurationMs, int threadCount, ConfigurationManager configurationManager) {
        this.testDurationMs = testDurationMs;
        this.threadCount = threadCount;
        this.configManager = configurationManager;
    }

    @Override
    void start(SpeedTestStats result) {
        this.result = result;
        url = selectServerUrl();
        Logger.log("DownloadTest", "Download server: ", url);
        result.setDlUrl(url);
        result.setDlThreads(threadCount);
        // Cleared before any thread starts so the loops can run. The timeout check is scheduled
        // before the requests go out, so it also covers connect time.
        finished = false;
        timer = new Timer();
        scheduleTimeoutCheck();
        requestTimeMs = SystemClock.elapsedRealtime();

        // Each thread opens its own connection to the same URL; a thread that fails only logs and
        // ends, and the others keep counting.
        for (int i = 0; i < threadCount; i++) {
            new Thread(createDownloadRunnable()).start();
        }

        // The DNS lookups run apart from the transfer, so a slow lookup cannot delay the first
        // byte.
        new Thread(new Runnable() {
            @Override
            public void run() {
                resolveServerIp();
            }
        }).start();
    }

    /**
     * The download endpoint with the lowest mean latency in the latency phase, else the first one,
     * else "" (no endpoint: the requests fail and the timeout ends the test).
     */
    private String selectServerUrl() {
        List<String> endpoints = configManager.getDownloadEndpointNames();
        String best = endpoints.isEmpty() ? "" : endpoints.get(0);
        float bestMean = Float.MAX_VALUE;

        // Example: with endpoints [A, B] and latency means A 40, B 25 and C 10, C is skipped
        // because it is not an endpoint, A wins and then B beats it, giving B. Hosts with a mean
        // of 0 or less are ignored.
        if (result.hosts != null) {
            for (SpeedTestStats.HostResult host : result.hosts) {
                float mean = host.getMean();
                if (endpoints.contains(host.getUrl()) && mean > 0 && mean < bestMean) {
                    best = host.getUrl();
                    bestMean = mean;
                }
            }
        }

        return best;
    }

    private Runnable createDownloadRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // One configured value bounds both the connect and each read, so a stalled
                    // read throws and ends that thread.
                    connection.setConnectTimeout(configManager.getConfiguration().getDownloadTimeout());
                    connection.setReadTimeout(configManager.getConfiguration().getDownloadTimeout());
                    InputStream inputStream = connection.getInputStream();
                    byte[] buffer = new byte[65536];
                    int read;

                    // Runs until time is up or the server ends the body.
                    while (!finished && (read = inputStream.read(buffer)) != -1) {
                        markTransferStart();
                        downloadedBytes.addAndGet(read);
                    }
                } catch (IOException e) {
                    Logger.logError("DownloadTest", e, "Problem in download thread");
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        };
    }

    /**
     * The first byte received starts the clock: it sets the time to first byte, reports the start,
     * and schedules the progress samples and the time-up.
     */
    private void markTransferStart() {
        // The !finished part stops a byte that arrives after the timeout has ended the test from
        // starting the clock.
        if (!transferStarted.getAndSet(true) && !finished) {
            startTimeMs = SystemClock.elapsedRealtime();
            // Example: a request at 1000 ms and a first byte at 1350 ms give a time to first byte
            // of 350 ms.
            result.setDlTts(startTimeMs - requestTimeMs);
            notifyStarted();
            // The first sample comes 30 ms after the first byte and then one every 30 ms while not
            // finished, so a 10000 ms test gives about 333 samples.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (!finished) {
                        recordProgress();
                        notifyUpdated();
                    }
                }
            }, 30, 30);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Stops the loops before the final sample; cancelling the timer also ends the
                    // sampling task and the timeout check.
                    finished = true;
                    timer.cancel();
                    recordProgress();
                    notifyUpdated();
                    notifyCompleted();
                    Logger.log("DownloadTest", "Test time up");
                }
            }, testDurationMs);
        }
    }

    private void recordProgress() {
        // Each sample appends the running byte total and the time since the first byte, so a later
        // sample never holds fewer bytes than an earlier one.
        result.addDlSize(downloadedBytes.get());
        result.addDlTime(SystemClock.elapsedRealtime() - startTimeMs);
    }

    /**
     * If no byte has arrived by the configured timeout, the test ends with onEnded and never
     * onCompleted.
     */
    private void scheduleTimeoutCheck() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Acts only when no byte has arrived; once the transfer has started this task does
                // nothing and the time-up task ends the test.
                if (!transferStarted.get()) {
                    finished = true;
                    timer.cancel();
                    notifyEnded();
                }
            }
        }, configManager.getConfiguration().getDownloadTimeout());
    }

    private void resolveServerIp() {
        try {
            // getByName resolves the host and throws if it cannot, which leaves the IP and host
            // unset; getCanonicalHostName then does a reverse lookup. An empty URL fails here as
            // malformed.
            InetAddress inetAddress = InetAddress.getByName(new URL(url).getHost());
            result.setDlIp(inetAddress.getHostAddress());
            result.setDlHost(inetAddress.getCanonicalHostName());
        } catch (UnknownHostException e) {
            Logger.logError("DownloadTest", e, "setIp UnknownHostException");
        } catch (MalformedURLException e) {
            Logger.logError("DownloadTest", e, "setIp MalformedURLException");
        }
    }
}
