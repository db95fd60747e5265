/*
 * Measures upload throughput by picking an upload server from earlier latency results, then having
 * threadCount threads each stream random bytes over their own HTTP connection until a shared
 * finished flag is set. The writer threads, the optional OS traffic monitor thread and the calling
 * thread all meet at a CyclicBarrier, so writing starts together. Progress is measured one of two
 * ways: with OS traffic counters a monitor thread samples the bytes sent, and otherwise the bytes
 * handed to the output streams are counted. One Timer first holds a check for a transfer that
 * never starts, then a time-up task scheduled at the first observed transfer. The time-up task,
 * the stall check and the timeout check each end the run by setting finished.
 */
package com.raltatia.datacollection.measurements.results;

import android.os.SystemClock;

import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.remoteconfig.ConfigurationManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Transfer test used to test Network's Upload speed
 */
class CdnUploadTest extends TransferTest {
    /**
     * Volatile because writer threads, the monitor thread and Timer threads all read it; once it
     * is true, every write loop and the monitor loop exit after their current step.
     */
    private volatile boolean finished = false;
    private long testDurationMs;
    /**
     * Bytes written into the connection output streams by all writer threads together, added under
     * the object lock by addBufferedBytes.
     */
    private long bufferedBytes;
    /**
     * Replaced by resetTimer whenever it is cancelled, since a cancelled Timer accepts no further
     * tasks.
     */
    private Timer timer;
    private CyclicBarrier startBarrier;
    public ConfigurationManager configManager;

    /**
     * Set once by the first monitor sample in OS-counter mode; start replaces it with a fresh flag
     * on each run.
     */
    private AtomicBoolean transferStarted = new AtomicBoolean(false);
    private AtomicBoolean bufferStarted = new AtomicBoolean(false);

    /**
     * Time of the first completed chunk write; buffer times are measured from here.
     */
    private long bufferStartTimeMs;
    /**
     * Both progress paths share this to keep updates to at most one per 30 ms.
     */
    private long lastProgressMs = 0;
    private long stallThresholdMs = 11000; // So 'time up' alarm should always fire first.

    private AtomicBoolean firstWriteRecorded = new AtomicBoolean(false);
    /**
     * Elapsed realtime at which the first writer reached its connection's output stream; ulTts is
     * measured from it.
     */
    private long firstWriteTimeMs = 0;

    /**
     * Null until first queried, then caches the TrafficStatsHelper answer so the mode stays fixed
     * for the run.
     */
    private Boolean trafficStatsSupported = null;

    private UploadProvider uploadProvider;

    private long startTimeMs;
    /**
     * OS-counted bytes sent since the barrier released, summed from the monitor's deltas.
     */
    private long uploadedBytes;
    private int threadCount;
    /**
     * Used by all writer threads for payload bytes and by provider selection; java.util.Random
     * methods may be called from several threads at once.
     */
    private Random random = new Random();

    /**
     * @param testDurationMs - Upload TEST duration time in milliseconds
     * @param threadCount - number of Threads that user for uploading
     */
    CdnUploadTest(long testDurationMs, int threadCount, ConfigurationManager configurationManager) {
        // The duration is capped at 15 s; for example, 20000 becomes 15000 and the stall threshold
        // set below becomes 16000.
        this.testDurationMs = Math.min(testDurationMs, 15000);
        this.threadCount = threadCount;
        this.configManager = configurationManager;

        // Will only fire on failure. So make it slightly after time up.
        stallThresholdMs = this.testDurationMs + 1000;
    }

    /**
     * Prefers a low-latency endpoint from result and maps its provider family onto a configured
     * upload URL; with no latency candidate it picks one of the two default providers at random.
     * It must run after start has set result.
     */
    private UploadProvider selectUploadProvider() {
        Logger.log("CdnUploadTest", "[selectUploadProvider]");
        UploadProvider provider = null;

        String bestEndpointForUploadTest = getBestLatencyEndpoint(configManager.getLatencyEndpointNames());
        if (bestEndpointForUploadTest != null) {
            Logger.log("CdnUploadTest", "Best latency server: ", bestEndpointForUploadTest);
            String bestServerForUploadTest = selectServerUrl(bestEndpointForUploadTest);
            Logger.log("CdnUploadTest", "bestServerForUploadTest: ", bestServerForUploadTest);
            provider = getProviderForUrl(bestServerForUploadTest);
        }
        else {
            Logger.log("CdnUploadTest", "No server found for upload test. Using default.");
            provider = getRandomProvider();
        }

        return provider;
    }

    /**
     * Chooses the provider class by a substring of the URL; a null URL, or one matching neither
     * family, falls through to a random default provider.
     */
    private UploadProvider getProviderForUrl(String upload) {
        Logger.log("CdnUploadTest", "[getUploadProviderForUrl]");
        if (upload != null) {
            if (upload.contains("akamai")) {
                return new AkamaiUploadProvider(upload);
            } else if (upload.contains("cloudfront")) {
                return new CloudFrontUploadProvider(upload);
            }
        }
        else {
            Logger.log("CdnUploadTest", "No server found for upload test. Using default.");
        }

        return getRandomProvider();
    }

    public UploadProvider getRandomProvider() {
        Logger.log("CdnUploadTest", "[getUploadProviderRandom]");
        return randomBoolean() ?
                new CloudFrontUploadProvider("http://upload-cloudfront.example") :
                new AkamaiUploadProvider("http://upload-akamai.example");
    }

    public boolean randomBoolean(){
        return random.nextBoolean();
    }

    /**
     * The family comes from the latency endpoint (anything not matching the first substring counts
     * as the other family), and the first configured endpoint name containing it is returned. If
     * none matches, a random default URL is returned, which getProviderForUrl then maps to its
     * provider.
     */
    public String selectServerUrl(String bestEndpointForUploadTest) {
        List<String> availableUrls = configManager.getEndpointNames();
        String serverProvider = bestEndpointForUploadTest.contains("akamai") ? "akamai" : "cloudfront";

        for (String url : availableUrls) {
            if (url.contains(serverProvider)) {
                return url;
            }
        }

        return randomBoolean() ?
                "http://upload-cloudfront.example" :
                "http://upload-akamai.example";
    }

    /**
     * Keeps only hosts from result that are listed in latencyEndpoints and belong to one of the
     * two families, with their mean pings in a parallel list so that index i pairs a URL with its
     * ping.
     */
    private String getBestLatencyEndpoint(List<String> latencyEndpoints) {
        Logger.log("CdnUploadTest", "chooseServerUsingMaxThreshold");
        List<String> eligibleEndpoints = new ArrayList<String>();

        List<String> belowThresholdServers = new ArrayList<String>();

        List<Float> pings = new ArrayList<>();
        SpeedTestStats speedMeasurementResult = result;
        if (speedMeasurementResult != null) {
            if (speedMeasurementResult.hosts != null) {
                for (SpeedTestStats.HostResult host : speedMeasurementResult.hosts) {
                    if (latencyEndpoints.contains(host.getUrl())
                            && (host.getUrl().contains("cloudfront") || host.getUrl().contains("akamaized"))) {
                        Logger.log("CdnUploadTest", "Adding server url ", host.getUrl());
                        Logger.log("CdnUploadTest", "Adding server ping ", host.getMean());
                        eligibleEndpoints.add(host.getUrl());
                        pings.add(host.getMean());
                    }
                }
            } else {
                Logger.log("CdnUploadTest", "speedMeasurementResult.latencyTestResults is null");
            }
        } else {
            Logger.log("CdnUploadTest", "speedMeasurementResult is null");
        }

        // The threshold depends on the current network type.
        int maxLatencyThreshold = configManager.getConfiguration().getLatencyThreshold(SpeedTestRunner.NetworkHelper.getNetworkType());
        Logger.log("CdnUploadTest", "maxLatencyThreshold: ", maxLatencyThreshold);

        // Only pings strictly between 0 and the threshold qualify, so zero or negative means are
        // excluded; for example, threshold 100 with pings [40, 0, 150] keeps only the first host.
        for (int i = 0; i < eligibleEndpoints.size(); i++) {
            if (pings.get(i)>0 && pings.get(i) < maxLatencyThreshold) {
                belowThresholdServers.add(eligibleEndpoints.get(i));
                Logger.log("CdnUploadTest", "adding server with latency below ", maxLatencyThreshold);
            }
        }

        // If no host qualifies, every eligible host stays a candidate, so with pings [0, 150]
        // either one may be picked.
        if (belowThresholdServers.size() == 0) {
            Logger.log("CdnUploadTest", "no servers below val");
        } else {
            eligibleEndpoints = belowThresholdServers;
        }

        // No candidates: let the caller fall back to a default server.
        if (eligibleEndpoints.isEmpty()) {
            return null;
        }

        // Picks uniformly among the remaining candidates, not the lowest ping.
        int rnd = random.nextInt(eligibleEndpoints.size());

        return eligibleEndpoints.get(rnd);
    }

    /**
     * Synchronized so that read-modify-write updates of the shared counter from different threads
     * are not interleaved.
     */
    private synchronized void addUploadedBytes(long chunkLen) {
        uploadedBytes += chunkLen;
    }

    /**
     * Every writer thread calls this after each chunk, so the lock keeps concurrent additions from
     * being lost.
     */
    private synchronized void addBufferedBytes(long chunkLen) {
        bufferedBytes += chunkLen;
    }

    /**
     * getAndSet lets only the first writer thread record the time, however many threads reach
     * here.
     */
    private void recordFirstWrite() {
        if (!firstWriteRecorded.getAndSet(true)) {
            firstWriteTimeMs = SystemClock.elapsedRealtime();
        }
    }

    private boolean isTrafficStatsSupported() {
        if (trafficStatsSupported == null) {
            trafficStatsSupported = TrafficStatsHelper.isSupported();
            Logger.log("CdnUploadTest", "TrafficStats monitoring supported?: "+trafficStatsSupported);
        }

        return trafficStatsSupported.booleanValue();
    }

    /**
     * For example, 4 writer threads with OS counters give 1 + 4 + 1 = 6 parties; the awaits in
     * start and in every runnable must add up to this, or the barrier never trips.
     */
    private int getBarrierParties() {
        // Add one for main thread, and one if TrafficStats monitoring is supported.
        return 1+threadCount + (this.isTrafficStatsSupported() ? 1 : 0);
    }

    /**
     * Start test
     */
    @Override
    void start(SpeedTestStats result) {
        // Assigned first because provider selection below reads the latency hosts from this
        // result.
        this.result = result;
        this.result.setMonitorType(isTrafficStatsSupported() ?
                SpeedTestStats.MonitorType.OS_TRAFFIC :
                SpeedTestStats.MonitorType.SENT_TO_BUFFER_OR_REC_FROM_BUFFER);

        uploadProvider = selectUploadProvider();
        Logger.log("CdnUploadTest", "Upload server: ", uploadProvider.getUrl());
        finished = false;
        // New flags each run let markTransferStart, markBufferStart and recordFirstWrite fire once
        // again.
        transferStarted = new AtomicBoolean(false);
        bufferStarted = new AtomicBoolean(false);
        firstWriteRecorded = new AtomicBoolean(false);
        // The counters are zeroed and the timer rebuilt before any thread starts, because the
        // threads and timer tasks read them.
        startTimeMs = 0;
        bufferedBytes = 0;
        uploadedBytes = 0;
        resetTimer();
        // Must follow resetTimer, since scheduling on the cancelled old timer would throw.
        scheduleTimeoutCheck();
        // The barrier is built before the threads that await it are started.
        startBarrier = new CyclicBarrier(getBarrierParties());

        for (int i = 0; i < threadCount; i++) {
            new Thread(createUploadRunnable()).start();
        }

        if (this.isTrafficStatsSupported()) {
            new Thread(mTrafficStatsUploadMonitor).start();
        }

        try {
            // The calling thread is one of the parties, so start continues only after every thread
            // has reached the barrier or the barrier broke.
            startBarrier.await();
        } catch (InterruptedException e) {
            Logger.logError("CdnUploadTest", e, "start() InterruptedException");
        } catch (BrokenBarrierException e) {
            Logger.logError("CdnUploadTest", e, "start() BrokenBarrierException");
        }

        // Records the upload URL, thread count, IP and host name off the calling thread, because
        // the DNS lookups block.
        Thread resolveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    Logger.logError("CdnUploadTest", e, "start() thread, InterruptedException");
                }
                resolveServerIp();
            }
        });

        resolveThread.start();

    }

    private Runnable createUploadRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    startBarrier.await();

                    HttpURLConnection connectionUrl = uploadProvider.openConnection();
                    // With OS counters a fixed 1 MiB chunk is used; otherwise writing starts at 1
                    // KiB and grows with the measured speed below.
                    int chunkSize = isTrafficStatsSupported() ? 1048576 : 1024;

                    byte[] dataBuffer = new byte[chunkSize];
                    random.nextBytes(dataBuffer);

                    // Chunked streaming is set only for AkamaiUploadProvider connections, and
                    // before the output stream is opened, as HttpURLConnection requires.
                    if (uploadProvider instanceof AkamaiUploadProvider) {
                        Logger.log("CdnUploadTest", "setting chunk size for Akamai. Shouldn't be called for Cloudfront");
                        connectionUrl.setChunkedStreamingMode(chunkSize);
                    }

                    // Timed just before getOutputStream, so ulTts later covers opening the stream
                    // plus the first chunk write.
                    recordFirstWrite();

                    DataOutputStream outputStreamToServer = new DataOutputStream(
                            connectionUrl.getOutputStream()
                    );

                    if (uploadProvider.getPostData() != null) {
                        // don't forget to write post data :)
                        outputStreamToServer
                                .write(uploadProvider.getPostData().getBytes());
                    }

                    Logger.log("CdnUploadTest", "Buffer created with ", chunkSize,
                            " bytes size");

                    // Each pass writes a whole chunk, counts it and updates buffer progress;
                    // finished is checked only between chunks, so a blocked write delays this
                    // thread's exit.
                    while (!finished) {
                        outputStreamToServer.write(dataBuffer, 0, chunkSize);
                        Logger.log("CdnUploadTest", "HttpURLConnection ===> writing to outputStream...");
                        addBufferedBytes(chunkSize);
                        updateBufferProgress();

                        int newBufferSize = chunkSize;

                        if (!isTrafficStatsSupported()) {
                            // Adjust buffer size according to progress.
                            // There is no intelligent selection other than based on the current speed
                            // which just scales based on existing work

                            long speed = result.getSpeed();

                            // This ladder only grows the chunk, because each branch after the
                            // first needs the current size below its target. For example, 1 KiB at
                            // speed 600 skips the first two branches and jumps to 256 KiB; at 256
                            // KiB and speed 600 no branch fires and the size stays.
                            if (speed > 10000) {
                                // 1024KB
                                newBufferSize = 1048576;
                            } else if (speed > 1000 && chunkSize < 524288) {
                                // 512KB
                                newBufferSize = 524288;
                            } else if (speed > 500 && chunkSize < 262144) {
                                // 256KB
                                newBufferSize = 262144;
                            } else if (speed > 250 && chunkSize < 131072) {
                                // 128KB
                                newBufferSize = 131072;
                            } else if (speed > 125 && chunkSize < 65536) {
                                // 64KB
                                newBufferSize = 65536;
                            } else if (speed > 50 && chunkSize < 32768) {
                                // 32KB
                                newBufferSize = 32768;
                            } else if (speed > 10 && chunkSize < 16384) {
                                // 16KB
                                newBufferSize = 16384;
                            } else if (speed > 1 && chunkSize < 8192) {
                                // 8KB
                                newBufferSize = 8192;
                            }

                            if (chunkSize != newBufferSize) {
                                Logger.log("CdnUploadTest", "  ==> TrafficStats not supported. New buffer size: ", newBufferSize);
                                chunkSize = newBufferSize;
                                // The write call uses chunkSize, so the buffer is rebuilt at the
                                // new size and refilled with random bytes.
                                dataBuffer = new byte[chunkSize];
                                random.nextBytes(dataBuffer);
                            }

                        }

                        // A writer that sees the limit passed ends the whole test for every thread
                        // through finishNow, not just for itself.
                        if (isStallThresholdExceeded()) {
                            finishNow();
                            break;
                        }
                    }

                    // Closing the stream ends the request body; only AkamaiUploadProvider
                    // responses are read back, and only for logging.
                    outputStreamToServer.close();
                    BufferedInputStream responseStream;

                    if (uploadProvider instanceof AkamaiUploadProvider) {

                        int responseCode = connectionUrl.getResponseCode();

                        // getInputStream throws for 4xx and 5xx codes, so non-200 responses are
                        // read from the error stream.
                        if (responseCode != 200) {
                            responseStream = new BufferedInputStream(connectionUrl.getErrorStream());
                        } else {
                            responseStream = new BufferedInputStream(connectionUrl.getInputStream());
                        }

                        Logger.log("CdnUploadTest", "result! ", responseCode);
                        Logger.log("CdnUploadTest", "result! ", connectionUrl.getResponseMessage());
                        BufferedReader responseStreamReader =
                                new BufferedReader(new InputStreamReader(responseStream));
                        String line = "";
                        StringBuilder stringBuilder = new StringBuilder();

                        while ((line = responseStreamReader.readLine()) != null) {
                            stringBuilder.append(line).append("\n");
                        }

                        responseStreamReader.close();

                        String response = stringBuilder.toString();
                        Logger.log("CdnUploadTest", "response:\n");
                        Logger.log("CdnUploadTest",response);
                    }
                    connectionUrl.disconnect();
                } catch (Exception e) {
                    Logger.logError("CdnUploadTest", e, "Problem in getHttpUrlConnectionUploadRunnable");
                }
            }
        };
    }

    /**
     * Uses the uploaded time in OS-counter mode and the buffered time otherwise, the same figure
     * each mode reports as progress.
     */
    private boolean isStallThresholdExceeded() {

        if (result == null) {
            // Not interested in results we can't see.
            return false;
        }

        long stallTime = isTrafficStatsSupported()
                ? result.getUlTime()
                : result.getBuffTime();

        return stallTime > stallThresholdMs;
    }

    /**
     * Cancelling discards any pending time-up or timeout task of the old timer; a new Timer is
     * needed because a cancelled one cannot schedule again.
     */
    private void resetTimer() {
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
    }

    private Runnable mTrafficStatsUploadMonitor = new Runnable() {
        @Override
        public void run() {
            try {
                startBarrier.await();

                // The baseline is taken right after the barrier, so only traffic after writing
                // starts is counted.
                long prevReceivedBytes = TrafficStatsHelper.getTrafficBytes();
                // Zero makes the first loop pass take a sample at once.
                long prevTimeMs = 0;

                // Polls without sleeping and samples once more than 30 ms have passed; for
                // example, after a sample at 1000 the next is not before 1031.
                while (!finished) {
                    long currTimeMs = SystemClock.elapsedRealtime();

                    if (currTimeMs > (prevTimeMs + 30)) {
                        long currReceivedBytes = TrafficStatsHelper.getTrafficBytes();
                        // Adds the delta since the previous sample, so uploadedBytes is the
                        // running total since the baseline.
                        addUploadedBytes((currReceivedBytes - prevReceivedBytes));
                        monitorUploadProgress();

                        prevReceivedBytes = currReceivedBytes;
                        prevTimeMs = currTimeMs;
                    }
                }

            } catch (InterruptedException e) {
                Logger.logError("CdnUploadTest", e, "mUploadMonitorRunnable InterruptedException");
            } catch (BrokenBarrierException e) {
                Logger.logError("CdnUploadTest", e, "mUploadMonitorRunnable BrokenBarrierException");
            }
        }
    };

    /**
     * Cancels pending timer tasks first so that no other end task fires, then runs the time-up
     * steps on the calling writer thread.
     */
    private void finishNow() {
        resetTimer();
        timeUpTask.run();
    }

    /**
     * The time-up countdown starts at the first observed transfer, not when start is called.
     */
    private void onTransferStarted() {
        notifyStarted();
        scheduleTimeUp();
    }

    /**
     * The first sample only marks the start time and returns; later samples record the elapsed
     * time since then and the running byte total.
     */
    private void monitorUploadProgress() {
        long currTimeMs = SystemClock.elapsedRealtime();

        if (markTransferStart(currTimeMs)) {
            return;
        }

        lastProgressMs = SystemClock.elapsedRealtime();
        result.addUlTime(currTimeMs - startTimeMs);
        result.addUlSize(uploadedBytes);

        if (result.getUlTime() >= 1) {
            notifyUpdated();
        }
    }

    /**
     * getAndSet uses up the flag even when finished is already true, so a start is never marked
     * after the run has ended.
     */
    private boolean markTransferStart(long currTimeMs) {
        if (!transferStarted.getAndSet(true) && !finished) {
            startTimeMs = currTimeMs;
            Logger.log("CdnUploadTest", "start_time_transfer ", startTimeMs);
            onTransferStarted();
            return true;
        }
        return false;
    }

    /**
     * The first call marks the buffer start. Later calls record at most once per 30 ms (with the
     * last at 1000, a call at 1025 is skipped and one at 1031 is recorded) and record nothing
     * after finished.
     */
    private void updateBufferProgress() {
        long currTimeMs = SystemClock.elapsedRealtime();

        if (markBufferStart(currTimeMs)) {
            return;
        }

        if ((currTimeMs - lastProgressMs) <= 30 || finished) {
            return;
        }

        lastProgressMs = SystemClock.elapsedRealtime();
        result.addBuffTime(currTimeMs - bufferStartTimeMs);
        result.addBuffSize(bufferedBytes);

        // In OS-counter mode listeners are notified from the monitor, so buffer figures are stored
        // here without notifying.
        if (result.getBuffTime() >= 1 && !isTrafficStatsSupported()) {
            notifyUpdated();
        }
    }

    /**
     * Time to first buffered chunk is the span from recordFirstWrite to the first completed chunk
     * write.
     */
    private boolean markBufferStart(long currTimeMs) {
        if (!bufferStarted.getAndSet(true) && !finished) {
            long buffDelay = currTimeMs - firstWriteTimeMs;
            result.setUlTts(buffDelay);

            bufferStartTimeMs = currTimeMs;
            Logger.log("CdnUploadTest", "start_time_buffer ", bufferStartTimeMs);

            if (!isTrafficStatsSupported()) {
                // Not using the monitor thread for progress, so report the start here.
                onTransferStarted();
            }
            return true;
        }
        return false;
    }

    /**
     * The no-transfer check reads the flag of the active mode, since only that mode's start
     * schedules time-up.
     */
    private boolean isTransferStarted() {
        return isTrafficStatsSupported() ?
                transferStarted.get() :
                bufferStarted.get();
    }

    /**
     * A TimerTask can be scheduled only once, so each run schedules a new task that runs
     * timeUpTask.
     */
    private void scheduleTimeUp() {
        // The delay is the capped test duration, counted from the first observed transfer.
        timer.schedule(new TimerTask() {
            public void run() {
                timeUpTask.run();
            }
        }, testDurationMs);
    }

    /**
     * If no start has been seen after the configured upload timeout, the run ends with notifyEnded
     * rather than notifyCompleted, and the timer is cancelled.
     */
    private void scheduleTimeoutCheck() {
        timer.schedule(new TimerTask() {
            public void run() {
                if (!isTransferStarted()) {
                    finished = true;
                    notifyEnded();
                    resetTimer();
                }
            }
        }, ConfigurationManager.getInstance().getConfiguration().getUploadTimeout());
    }

    /**
     * Guarded by `finished`, so only the first firing reports. Each elapsed time is measured from
     * its own start (startTimeMs, bufferStartTimeMs), as the progress samples are. Without OS
     * traffic counters no transfer start is marked, so no OS-counted time or size is added.
     */
    private TimerTask timeUpTask = new TimerTask() {
        @Override
        public void run() {
            if (!finished) {
                finished = true;
                if (transferStarted.get()) {
                    result.addUlTime(SystemClock.elapsedRealtime() - startTimeMs);
                    result.addUlSize(uploadedBytes);
                }
                // Buffer time and size are added in both modes.
                result.addBuffTime(SystemClock.elapsedRealtime() - bufferStartTimeMs);
                result.addBuffSize(bufferedBytes);
                notifyUpdated();
                notifyCompleted();
                Logger.log("CdnUploadTest", "Test time up");
                // Cancels anything still scheduled, including the no-transfer check.
                resetTimer();
            }
        }
    };

    /**
     * Runs on the background thread from start after a 30 ms pause; lookup failures are only
     * logged, leaving IP and host unset.
     */
    private void resolveServerIp() {
        result.setUlUrl(uploadProvider.getUrl());
        result.setUlThreads(threadCount);

        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(new URL(uploadProvider.getUrl()).getHost());
            this.result.setUlIp(inetAddress.getHostAddress());
            this.result.setUlHost(inetAddress.getCanonicalHostName());
        } catch (UnknownHostException e) {
            Logger.logError("CdnUploadTest", e, "setIp UnknownHostException");
        } catch (MalformedURLException e) {
            Logger.logError("CdnUploadTest", e, "setIp MalformedURLException");
        }
    }

}
