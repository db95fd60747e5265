/*
 * Measures HTTP latency to every configured latency endpoint at once, using one DNS thread and one
 * ping thread per endpoint, where each ping times the connect of a HEAD request. Each endpoint
 * gets a HostResult in latencyResults, and the list is handed to result before sampling begins.
 * The run completes through onTimeout, either when the overall ping deadline passes or sooner,
 * once every endpoint has taken all its pings. Setting timedOut then stops any ping loops still
 * running.
 */
package com.raltatia.datacollection.measurements.results;

import android.os.SystemClock;

import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.remoteconfig.ConfigurationManager;
import com.raltatia.datacollection.remoteconfig.Endpoint;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

public class ParallelHttpLatencyTest extends TransferTest {
    /**
     * The overall deadline for the whole test, taken from the configuration's maximum ping
     * duration.
     */
    private long timeoutMs;
    private final long pingIntervalMs;
    private Timer timeoutTimer;
    private List<SpeedTestStats.HostResult> latencyResults = new ArrayList<>();
    private List<Endpoint> urls;
    private int pingCount;
    /**
     * Volatile because ping threads poll it while a Timer thread sets it.
     */
    private volatile boolean timedOut = false;
    /**
     * The number of endpoints that have not yet finished all their pings; it is changed only
     * inside the synchronized provisionallyFinishEarly.
     */
    private int pendingUrls = 0;

    private SpeedTestStats.HostResult summaryResult = new SpeedTestStats.HostResult();

    public ParallelHttpLatencyTest(ConfigurationManager configurationManager) {
        this.urls = configurationManager.getLatencyEndpoints();
        this.timeoutMs = configurationManager.getConfiguration().getPingMaxDuration();
        this.pingCount = configurationManager.getConfiguration().getNumPings();
        this.pingIntervalMs = configurationManager.getConfiguration().getPingWaitTime();
    }

    @Override
    void start(SpeedTestStats result) {
        this.result = result;
        this.result.setCurrentHost(summaryResult);
        this.result.setHosts(latencyResults);
        notifyUpdated();

        timedOut = false;
        startTimeout();
        // With no endpoints nothing is started, and the run completes only when the deadline
        // fires.
        pendingUrls = urls.size();
        Logger.log("ParallelHttpLatencyTest", "Running latency for ", pendingUrls, " urls.");
        for (Endpoint endpoint : urls) {
            startUrlTest(endpoint.getEndpoint(), pingCount, endpoint.getName());
        }
    }

    private void startTimeout() {
        timeoutTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                onTimeout();
            }
        };

        try {
            timeoutTimer.schedule(timerTask, timeoutMs);
        } catch (Exception e) {
            Logger.logError("ParallelHttpLatencyTest", e);
        }
    }

    /**
     * Both completion paths end here. Setting timedOut also stops any ping loops still running,
     * and cancelling the timer ends its thread.
     */
    private void onTimeout() {
        timedOut = true;
        timeoutTimer.cancel();
        notifyCompleted();
    }

    private void startUrlTest(final String url, final int pings, String name) {
        Logger.log("ParallelHttpLatencyTest", "Latency test for: ", url);
        final SpeedTestStats.HostResult hostResult = new SpeedTestStats.HostResult();
        hostResult.setUrl(url);
        hostResult.setName(name);
        this.latencyResults.add(hostResult);

        Thread resolveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                resolveIp(hostResult, url);
            }
        });
        resolveThread.start();

        Thread pingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A short pause before the first ping, while the resolve thread is already
                    // running.
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    Logger.logError("ParallelHttpLatencyTest", e, "runMultiplePingsPerUrlTest() InterruptedException");
                }

                int count = 0;
                // Failed pings are stored as -1 samples too; the loop sleeps pingIntervalMs after
                // every ping, including the last.
                while (!timedOut && count < pings) {
                    int rtt = measureHttpRtt(url);
                    hostResult.addSample(rtt);
                    result.stopTest();
                    count++;

                    try {
                        Thread.sleep(pingIntervalMs);
                    } catch (InterruptedException e) {
                        Logger.logError("ParallelHttpLatencyTest", e, "runMultiplePingsPerUrlTest() InterruptedException");
                    }
                }

                // Only an endpoint that took all its pings before the deadline counts toward early
                // completion.
                if (count == pings && !timedOut) {
                    provisionallyFinishEarly();
                }

                Logger.log("ParallelHttpLatencyTest", "Latency test finished for: ", url, " httpLatencyTestResult: ", measureHttpRtt(url));
            }

        });
        pingThread.start();
    }

    /**
     * For example, with three endpoints the third thread to finish takes pendingUrls from 1 to 0.
     * That replaces the pending deadline with a zero-delay task, so onTimeout runs on a Timer
     * thread rather than on this ping thread.
     */
    private synchronized void provisionallyFinishEarly() {

        Logger.log("ParallelHttpLatencyTest", "[provisionallyFinishEarly]");
        pendingUrls--;

        if ((pendingUrls == 0) && timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    onTimeout();
                }
            }, 0);
        }
    }

    /**
     * Failures are only logged, leaving ip and host unset.
     */
    private void resolveIp(SpeedTestStats.HostResult latencyTestResult, String url) {
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(new URL(url).getHost());
            latencyTestResult.setIp(inetAddress.getHostAddress());
            latencyTestResult.setHost(inetAddress.getCanonicalHostName());
        } catch (UnknownHostException e) {
            Logger.logError("ParallelHttpLatencyTest", e, "setIp() UnknownHostException");
        } catch (MalformedURLException e) {
            Logger.logError("ParallelHttpLatencyTest", e, "setIp() MalformedURLException");
        }
    }

    /**
     * Returns the milliseconds spent in connect(), or -1 on any failure or on a status outside
     * 200-399; for example, a 301 keeps the time and a 404 gives -1.
     */
    private int measureHttpRtt(String url) {
        int rttResult = -1;

        HttpURLConnection connectionUrl = null;
        try {
            URL urlObj = new URL(url);
            if (url.startsWith("https")) {
                connectionUrl = (HttpsURLConnection) urlObj.openConnection();
            } else {
                connectionUrl = (HttpURLConnection) urlObj.openConnection();
            }

            connectionUrl.setRequestProperty("User-Agent", "Android Application:");
            connectionUrl.setRequestMethod("HEAD");
            // Asks the server to close the connection after its response.
            connectionUrl.setRequestProperty("Connection", "close");
            connectionUrl.setConnectTimeout(ConfigurationManager.getInstance().getConfiguration().getPingTimeout());
            // Read timeout 1 second
            connectionUrl.setReadTimeout(1000);

            // Only connect() is timed, meaning opening the TCP connection (plus the TLS handshake
            // for https), not waiting for the HEAD response.
            long startTimeMs = SystemClock.elapsedRealtime();
            connectionUrl.connect();

            int responseCode;

            long endTimeMs = SystemClock.elapsedRealtime();
            rttResult = (int) (endTimeMs - startTimeMs);

            try {
                responseCode = connectionUrl.getResponseCode();

                // Only successful and redirect responses count
                if (responseCode < HttpURLConnection.HTTP_OK
                        || responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    rttResult = -1;
                }
            } catch (IOException | ArrayIndexOutOfBoundsException e) {
                Logger.logError("ParallelHttpLatencyTest", e, "getHttpRttTime IOException");
                rttResult = -1;
            }

        } catch (java.net.SocketTimeoutException e) {
            // Thrown from connect() before rttResult is set, so -1 is returned; timeouts while
            // reading the response are caught inside and also give -1.
            Logger.logError("ParallelHttpLatencyTest", e, "SocketTimeoutException");
        } catch (MalformedURLException e) {
            Logger.logError("ParallelHttpLatencyTest", e, "MalformedURLException");
        } catch (IOException | NullPointerException e) {
            Logger.logError("ParallelHttpLatencyTest", e);
            rttResult = -1;
        } finally {
            if (connectionUrl != null) {
                connectionUrl.disconnect();
            }

        }

        return rttResult;
    }
}
