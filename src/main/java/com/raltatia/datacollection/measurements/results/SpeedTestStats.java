/*
 * Collects the raw progress of one speed test and turns it into one row of column values. Sizes
 * and times arrive through the synchronized add methods, latency samples through HostResult, and
 * addresses, hosts, thread counts and first-byte times through setters. The SpeedParam enum lists
 * every column, and getValue maps each column to a stored or derived value. toContentValues and
 * writeValues walk the enum in order to fill ContentValues. Speeds come either from the latest
 * totals or from trimmed per-interval rates built by computeRates and percentile, and monitorType
 * decides whether the upload figures use the OS traffic lists or the buffer lists.
 */
package com.raltatia.datacollection.measurements.results;

import android.content.ContentValues;

import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.helpers.SqlHelper;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.measurements.contracts.ValuesWriter;
import com.raltatia.datacollection.schedules.EventScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * State here is shared between the threads that feed it and the code that serializes it. The add
 * methods lock on this instance, while the setters and getValue take no lock.
 */
public class SpeedTestStats implements MeasurementResult, ValuesWriter {
    /**
     * Says where upload progress is measured. code is the integer stored in SP_UL_MONITOR_TYPE, so
     * existing numbers must not change.
     */
    enum MonitorType {
        SENT_TO_BUFFER_OR_REC_FROM_BUFFER(0),
        OS_TRAFFIC(1);

        int code;

        MonitorType(int code) {
            this.code = code;
        }


    }

    private class Marker {
    }
    private static final String TAG = SpeedTestStats.class.getSimpleName();

    /**
     * Latest totals: each addXSize or addXTime call overwrites these with its argument, while the
     * matching lists below keep every value in call order.
     */
    private long dlSize, ulSize, buffSize;
    private long dlTime, ulTime, buffTime;
    /**
     * Highest value passed to updateMax for each metric, starting at 0.
     */
    private int latUnreliable, dlUnreliable, ulUnreliable;
    /**
     * These start as empty strings, so their columns get "" rather than null when a setter is
     * never called; cdnName of "" gives "unknown".
     */
    private String dlIp = "", ulIp = "", dlHost = "", dlUrl = "", ulUrl = "", ulHost = "";
    private int startConnectivityType;
    private int startNetworkType;


    /**
     * Defaults to OS traffic and picks between the ul and buff lists in getSpeed and in the upload
     * columns of getValue.
     */
    private MonitorType monitorType = MonitorType.OS_TRAFFIC;

    private ArrayList<Float> dlRates = new ArrayList<>(), ulRates = new ArrayList<>();

    /**
     * Size and time lists are paired by index: the size at index i goes with the time at index i.
     * computeRates drops the tail of the longer list when their lengths differ.
     */
    private List<Long> dlFileSizes = new ArrayList<>(), dlTimes = new ArrayList<>();
    private List<Long> ulFileSizes = new ArrayList<>(), ulTimes = new ArrayList<>();
    private List<Long> buffFileSizes = new ArrayList<>(), buffTimes = new ArrayList<>();
    /**
     * -1 stays in the TTS columns when no first-byte time was set.
     */
    private long dlTts = -1;
    private long ulTts = -1;
    private int dlThreads;
    private int ulThreads;
    /**
     * Host slots 0 to 4 of the latency columns read this list by index; slots at or past its size
     * get null columns.
     */
    List<HostResult> hosts;
    /**
     * Read only for the _C_ latency columns.
     */
    private HostResult currentHost;
    /**
     * running is set by startTest and cleared by stopTest. pending is set by setPending and
     * cleared by the next addDlTime. complete is set by markComplete and cleared by each new
     * upload or buffer time.
     */
    private boolean running = false;
    private boolean pending = false;

    private boolean complete = false;

    private Marker marker = new Marker();

    private static boolean enabled = true;

    public void startTest() {
        running = true;
    }

    /**
     * Keeps the connectivity and network type seen at the start so they can be read back later;
     * the no-argument constructor leaves both at 0.
     */
    public SpeedTestStats(int startConnectivityType, int startNetworkType) {
        this.startConnectivityType = startConnectivityType;
        this.startNetworkType = startNetworkType;
    }

    public SpeedTestStats() {
    }

    /**
     * Latency samples and identity of one host. samples is a CopyOnWriteArrayList, so the
     * statistics below iterate a snapshot, and addSample from another thread doesn't throw
     * ConcurrentModificationException during a read.
     */
    static class HostResult {
        private List<Float> samples = new CopyOnWriteArrayList<>();
        private String name, url;
        private String ip, host;

        /**
         * Mean over positive samples only, so [0, 20, 40] gives 30; -1 when no sample is positive.
         */
        public float getMean() {
            return meanPositive(samples);
        }

        /**
         * Median of all samples, rounded to a whole number but returned as a float: [10, 15] gives
         * 12.5, rounded to 13. -1 when there are no samples.
         */
        public float getMedian() {
            return medianRounded(samples);
        }

        /**
         * Share of samples above zero, so [0, 20, 40, -1] gives 0.5; -1 when empty.
         */
        private float getSuccess() {
            return fractionPositive(samples);
        }

        /**
         * Largest sample rounded, counting zeros and negatives too; -1 when empty.
         */
        private int getMax() {
            return Math.round(maxValue(samples));
        }

        /**
         * Smallest non-negative sample rounded, via minValue; -1 when empty or when every sample
         * is negative.
         */
        private int getMin() {
            return Math.round(minValue(samples));
        }

        private int getNr() {
            return samples.size();
        }

        /**
         * JSON array text of all samples, or "" if building it fails.
         */
        private String getFull() {
            return toJsonString(samples);
        }

        public void addSample(float lat) {
            samples.add(lat);
        }

        String getIp() {
            return ip;
        }

        void setIp(String ip) {
            this.ip = ip;
        }

        String getHost() {
            return host;
        }

        void setHost(String host) {
            this.host = host;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getName() {
            return name;
        }

    }

    public int getStartConnectivityType() {
        return startConnectivityType;
    }

    public int getStartNetworkType() {
        return startNetworkType;
    }

    enum MetricType {
        LATENCY,
        DOWNLOAD,
        UPLOAD
    }

    /**
     * Returns the median for 50. For any other p, it sorts the values, drops the lowest
     * floor(n*p/100) and the same count from the top, and averages the rest. With p = 10 and n =
     * 10 it averages sorted indices 1 to 8. An empty list gives 0. The method is static
     * synchronized, so it locks the class, not an instance.
     */
    static synchronized float percentile(List<Float> rates, int percentile) {
        float avg = 0f;

        if (rates.size() != 0) {
            // Sorting a copy leaves the caller's list in its original order.
            Object[] sortedRates = rates.toArray();
            int n = sortedRates.length;

            Arrays.sort(sortedRates);

            if (percentile == 50) {
                // For even n the two middle entries are averaged: [1, 2, 3, 4] gives nmedian 2 and
                // (2 + 3) / 2 = 2.5.
                int nmedian = (int) Math.floor(n / 2f);

                if (n % 2 == 0) {
                    avg = ((Float) sortedRates[nmedian - 1] + (Float) sortedRates[nmedian]) / 2;
                } else {
                    avg = (Float) sortedRates[nmedian];
                }
            } else {
                // i is the count cut from each end, and j stops the loop that same count before
                // the end.
                int i = (int) Math.floor((n * percentile) / 100f);

                int j = n - i;
                int count = 0;

                for (; i < j; i++) {
                    avg += (Float) sortedRates[i];
                    count += 1;
                }

                avg /= count;
            }
        }

        return avg;
    }

    /**
     * Median via percentile 50; 0 for an empty list.
     */
    private static float median(List<Float> rates) {
        return percentile(rates, 50);
    }

    /*
       Compute network speed values of a test given the times at which certain data size was sent or received

       */
    static List<Float> computeRates(List<Long> fileSizes, List<Long> times) {
        List<Float> rates = new ArrayList<Float>();

        int numSize = fileSizes.size();
        // Any null in either list, or no sizes at all, gives an empty rate list.
        if (fileSizes.contains(null) || times.contains(null) || numSize == 0) {
            return rates;
        }
        int denomSize = times.size();

        // Unequal lengths are logged, and only the pairs present in both lists are used.
        if (numSize != denomSize) {
            Logger.log(TAG, "numSize != denomSize");
            numSize = Math.min(numSize, denomSize);
        }
        if (numSize == 0) return rates;
        // The first rate is the first size over the first time, measured from zero. It is left out
        // when the first time is zero or negative.
        if (times.get(0) > 0) {
            rates.add((float) fileSizes.get(0) / times.get(0));
        }
        if (numSize == 1) {
            return rates;
        }

        long denomDiff, numDiff;
        // The baseline starts at zero, so if the second time doesn't advance past the first, rate
        // 1 is measured from zero.
        long prevDenom = 0;
        long prevNum = 0;

        // Each later rate divides the size added since a baseline by the time elapsed since it.
        // The baseline moves to the previous point only when time advanced, so repeated timestamps
        // are merged into the span from the last advancing point. Sizes [100, 300, 500] with times
        // [10, 20, 20] give 10, then (300-100)/(20-10) = 20, then (500-100)/(20-10) = 40.
        for (int i = 1; i < numSize; i++) {
            denomDiff = times.get(i) - times.get(i - 1);

            if (denomDiff > 0) {
                prevDenom = times.get(i - 1);
                prevNum = fileSizes.get(i - 1);
            }

            numDiff = fileSizes.get(i) - prevNum;

            // This is float division, so a zero span gives infinity or NaN instead of an
            // exception.
            rates.add((float) numDiff / (times.get(i) - prevDenom));
        }

        return rates;
    }

    void setDlUrl(String dlUrl) {
        this.dlUrl = dlUrl;
    }

    void setUlUrl(String ulUrl) {
        this.ulUrl = ulUrl;
    }

    void setUlTts(long timeToFirstSent) {
        this.ulTts = timeToFirstSent;
    }

    //keep the highest value seen for each metric type
    void updateMax(int value, MetricType metricType) {

        // Values below the current maximum are ignored. The fields start at 0, so negative values
        // never register.
        switch (metricType) {
            case LATENCY:
                latUnreliable = Math.max(latUnreliable, value);
                break;
            case DOWNLOAD:
                dlUnreliable = Math.max(dlUnreliable, value);
                break;
            case UPLOAD:
                ulUnreliable = Math.max(ulUnreliable, value);
                break;

        }
    }

    void setMonitorType(MonitorType type) {
        this.monitorType = type;
    }

    /**
     * Whole-test rate from the latest totals: size times 8 over time, rounded, so 5000 over 100
     * gives 400. Returns -1 when no time was recorded.
     */
    private long dlSpeed() {
        return dlTime == 0 ? -1 : Math.round((dlSize * 8) / (float) dlTime);
    }

    void stopTest() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending() {
        pending = true;
    }

    public boolean isComplete() {
        return complete;
    }

    public void markComplete() {
        complete = true;
    }

    /**
     * Per-interval rates from computeRates are trimmed at percentile 10, which drops the top and
     * bottom tenth. The mean of the rest is multiplied by 8 and rounded. Returns 0 when there are
     * no usable rates.
     */
    public long dlSpeedTrimmed() {
        return Math.round(percentile(computeRates(dlFileSizes, dlTimes), 10) * 8);
    }

    public long ulSpeedTrimmed() {
        return Math.round(percentile(computeRates(ulFileSizes, ulTimes), 10) * 8);
    }

    private long ulSpeedBuffTrimmed() {
        return Math.round(percentile(computeRates(buffFileSizes, buffTimes), 10) * 8);
    }

    /**
     * Same formula as dlSpeed, applied to the OS-traffic upload totals.
     */
    private long ulSpeed() {
        return ulTime == 0 ? -1 : Math.round((ulSize * 8) / (float) ulTime);
    }

    /**
     * Same formula, applied to the buffer totals.
     */
    private long ulSpeedBuff() {
        return buffTime == 0 ? -1 : Math.round((buffSize * 8) / (float) buffTime);
    }

    /**
     * The upload speed follows monitorType, using either the OS traffic totals and lists or the
     * buffer ones.
     */
    public long getSpeed() {
        return monitorType == MonitorType.OS_TRAFFIC ? getOsSpeed() : getBuffSpeed();
    }

    /**
     * Same thresholds as getOsSpeed, applied to the buffer totals and lists.
     */
    private long getBuffSpeed() {
        if (buffTime <= 50) {
            return -1;
        }
        if (buffFileSizes.size() >= 10) {
            return ulSpeedBuffTrimmed();
        } else if (buffFileSizes.size() > 3) {
            return 8 * buffSize / getBuffTime();
        }

        return -1;
    }

    /**
     * Needs more than 50 time units in total and at least four samples, otherwise returns -1. Ten
     * or more samples use the trimmed rate. Four to nine samples use integer division of the
     * totals, so 8 * 5000 / 100 = 400 and any remainder is dropped.
     */
    private long getOsSpeed() {
        if (ulTime <= 50) {
            return -1;
        }
        if (ulFileSizes.size() >= 10) {
            return ulSpeedTrimmed();
        } else if (ulFileSizes.size() > 3) {
            return 8 * getUlSize() / getUlTime();
        }

        return -1;
    }


    /**
     * Stores the latest size and appends it. computeRates treats these sizes as cumulative and
     * pairs them by index with the times from addDlTime.
     */
    synchronized void addDlSize(long size) {
        dlSize = size;
        dlFileSizes.add(size);
    }

    /**
     * A new download time clears pending, which setPending raised.
     */
    synchronized void addDlTime(long time) {
        pending = false;
        dlTime = time;
        dlTimes.add(time);
    }

    long getDlTime() {
        return dlTime;
    }

    long getUlTime() {
        return ulTime;
    }

    long getBuffTime() {
        return buffTime;
    }


    /**
     * Smallest value above zero, skipping nulls; -1 when no value qualifies.
     */
    private float minPositive(Float[] values) {
        float min = Float.MAX_VALUE;

        for (Float value : values) {
            if (value != null && value < min && value > 0) {
                min = value;
            }
        }

        return min == Float.MAX_VALUE ? -1f : min;
    }

    /**
     * Takes the median of each host's samples, then the smallest positive median, rounded. Hosts
     * with medians 40.4, 0 and 25.6 give 26. A host with no samples has median 0 and is skipped.
     * Returns -1 when there are no hosts or no positive median.
     */
    public int minHostLatency() {
        if (hosts == null || hosts.size() == 0) {
            return -1;
        }

        Float[] mins = new Float[hosts.size()];

        for (int i = 0; i < hosts.size(); i++) {
            mins[i] = median(hosts.get(i).samples);
        }

        return Math.round(minPositive(mins));
    }

    private static float meanPositive(List<Float> values) {
        long count = 0;
        float sum = 0;

        for (float value : values) {
            if (value > 0) {
                count++;
                sum += value;
            }
        }

        return count == 0 ? -1f : sum / count;
    }

    private static float medianRounded(List<Float> samples) {
        return samples == null || samples.size() == 0 ? -1f : Math.round(median(samples));
    }

    /**
     * A new upload time clears complete, so complete holds only if markComplete is called after
     * the last upload data.
     */
    synchronized void addUlTime(long time) {
        ulTime = time;
        ulTimes.add(time);
        complete = false;
    }

    synchronized void addUlSize(long size) {
        ulSize = size;
        ulFileSizes.add(size);
    }

    /**
     * Buffer counterpart of addUlTime; it also clears complete.
     */
    synchronized void addBuffTime(long time) {
        buffTime = time;
        buffTimes.add(time);
        complete = false;
    }

    synchronized void addBuffSize(long size) {
        buffSize = size;
        buffFileSizes.add(size);
    }

    void setDlIp(String dlIp) {
        this.dlIp = dlIp;
    }

    void setUlIp(String ulIp) {
        this.ulIp = ulIp;
    }

    void setDlHost(String dlHost) {
        this.dlHost = dlHost;
    }

    void setUlHost(String ulHost) {
        this.ulHost = ulHost;
    }

    private long getUlSize() {
        return ulSize;
    }

    /**
     * Maps a fixed set of URLs to short labels by exact string match, plus one substring test.
     * Anything else, including "", gives "unknown". The argument is dereferenced, so a null URL
     * throws NullPointerException.
     */
    private static String cdnName(String url) {
        url = url.equals("http://osmspeedtest_upload.s3.amazonaws.com") ? "S3" :
                url.equals("http://dujavh6z7vcr6.cloudfront.net") ? "cloudfront" :
                        url.equals("http://google.com") ? "google" :
                                url.equals("https://facebook.com") ? "fb" :
                                        url.equals("https://www.facebook.com") ? "fb" :
                                                url.equals("www.youtube.com") ? "youtube" :
                                                        url.equals("http://opensignalspeedtest.mdc.akamaized.net/data.zip") ? "akamai" :
                                                                url.equals("http://storage.googleapis.com/osspeedtest/data.zip") ? "ggc" :
                                                                        url.equals("http://d11qof99tjkti7.cloudfront.net/data.zip") ? "cloudfront" :
                                                                                url.equals("http://cdn2.nullmind.com/100mb.bin") ? "akamai" :
                                                                                        url.contains("raltatia-nsu.akamaihd.net") ? "akamai" :
                                                                                                "unknown";

        return url;
    }

    private static float fractionPositive(List<Float> values) {
        if (values == null || values.size() == 0) {
            return -1f;
        }

        float success = 0;

        for (float value : values) {
            success = value > 0 ? success + 1 : success;
        }

        return success / values.size();
    }

    private static float maxValue(List<Float> values) {
        if (values == null || values.size() == 0) {
            return -1f;
        }

        return Collections.max(values);
    }

    private static float minValue(List<Float> values) {
        if (values == null || values.size() == 0) {
            return -1f;
        }

        float min = Float.MAX_VALUE;

        for (float value : values) {
            // Negative samples are skipped, but 0 is kept. If nothing is left, the result is -1.
            min = value >= 0 && value < min ? value : min;
        }

        return min == Float.MAX_VALUE ? -1f : min;
    }

    void setDlThreads(int threads) {
        dlThreads = threads;
    }

    void setUlThreads(int threads) {
        ulThreads = threads;
    }

    void setCurrentHost(HostResult host) {
        currentHost = host;
    }

    void setHosts(List<HostResult> hosts) {
        this.hosts = hosts;
    }

    void setDlTts(long ttfb) {
        dlTts = ttfb;
    }

    /**
     * The enum order is the column order for toContentValues, writeValues and the column
     * definitions. The first constructor argument is reported as the added-in version that
     * createTables works from. A new column needs its own version number.
     */
    public enum SpeedParam implements ColumnDefinition {

        /**
         * The columns come in six host groups, slots 0 to 4 and C, each with the same eleven
         * suffixes. getValue finds the host from the name and the statistic from the suffix, so a
         * new per-host column also needs a suffix branch there.
         */
        SP_HTTP_LAT_0_NAME(3001000, String.class),
        SP_HTTP_LAT_0_URL(3001000, String.class),
        SP_HTTP_LAT_0_MEAN(3001000, Float.class),
        SP_HTTP_LAT_0_MEDIAN(3006000, Float.class),
        SP_HTTP_LAT_0_SUCC(3001000, Float.class),
        SP_HTTP_LAT_0_MAX(3001000, Integer.class),
        SP_HTTP_LAT_0_MIN(3001000, Integer.class),
        SP_HTTP_LAT_0_FULL(3001000, JSONArray.class),
        SP_HTTP_LAT_0_NR(3001000, Integer.class),
        SP_HTTP_LAT_0_IP(3001000, String.class),
        SP_HTTP_LAT_0_HOST(3001000, String.class),
        SP_HTTP_LAT_1_NAME(3001000, String.class),
        SP_HTTP_LAT_1_URL(3001000, String.class),
        SP_HTTP_LAT_1_MEAN(3001000, Float.class),
        SP_HTTP_LAT_1_MEDIAN(3006000, Float.class),
        SP_HTTP_LAT_1_SUCC(3001000, Float.class),
        SP_HTTP_LAT_1_MAX(3001000, Integer.class),
        SP_HTTP_LAT_1_MIN(3001000, Integer.class),
        SP_HTTP_LAT_1_FULL(3001000, JSONArray.class),
        SP_HTTP_LAT_1_NR(3001000, Integer.class),
        SP_HTTP_LAT_1_IP(3001000, String.class),
        SP_HTTP_LAT_1_HOST(3001000, String.class),
        SP_HTTP_LAT_2_NAME(3001000, String.class),
        SP_HTTP_LAT_2_URL(3001000, String.class),
        SP_HTTP_LAT_2_MEAN(3001000, Float.class),
        SP_HTTP_LAT_2_MEDIAN(3006000, Float.class),
        SP_HTTP_LAT_2_SUCC(3001000, Float.class),
        SP_HTTP_LAT_2_MAX(3001000, Integer.class),
        SP_HTTP_LAT_2_MIN(3001000, Integer.class),
        SP_HTTP_LAT_2_FULL(3001000, JSONArray.class),
        SP_HTTP_LAT_2_NR(3001000, Integer.class),
        SP_HTTP_LAT_2_IP(3001000, String.class),
        SP_HTTP_LAT_2_HOST(3001000, String.class),
        SP_HTTP_LAT_3_NAME(3001000, String.class),
        SP_HTTP_LAT_3_URL(3001000, String.class),
        SP_HTTP_LAT_3_MEAN(3001000, Float.class),
        SP_HTTP_LAT_3_MEDIAN(3006000, Float.class),
        SP_HTTP_LAT_3_SUCC(3001000, Float.class),
        SP_HTTP_LAT_3_MAX(3001000, Integer.class),
        SP_HTTP_LAT_3_MIN(3001000, Integer.class),
        SP_HTTP_LAT_3_FULL(3001000, JSONArray.class),
        SP_HTTP_LAT_3_NR(3001000, Integer.class),
        SP_HTTP_LAT_3_IP(3001000, String.class),
        SP_HTTP_LAT_3_HOST(3001000, String.class),
        SP_HTTP_LAT_4_NAME(3001000, String.class),
        SP_HTTP_LAT_4_URL(3001000, String.class),
        SP_HTTP_LAT_4_MEAN(3001000, Float.class),
        SP_HTTP_LAT_4_MEDIAN(3006000, Float.class),
        SP_HTTP_LAT_4_SUCC(3001000, Float.class),
        SP_HTTP_LAT_4_MAX(3001000, Integer.class),
        SP_HTTP_LAT_4_MIN(3001000, Integer.class),
        SP_HTTP_LAT_4_FULL(3001000, JSONArray.class),
        SP_HTTP_LAT_4_NR(3001000, Integer.class),
        SP_HTTP_LAT_4_IP(3001000, String.class),
        SP_HTTP_LAT_4_HOST(3001000, String.class),
        SP_HTTP_LAT_C_NAME(3001000, String.class),
        SP_HTTP_LAT_C_URL(3001000, String.class),
        SP_HTTP_LAT_C_MEAN(3001000, Float.class),
        SP_HTTP_LAT_C_MEDIAN(3006000, Float.class),
        SP_HTTP_LAT_C_SUCC(3001000, Float.class),
        SP_HTTP_LAT_C_MAX(3001000, Integer.class),
        SP_HTTP_LAT_C_MIN(3001000, Integer.class),
        SP_HTTP_LAT_C_FULL(3001000, JSONArray.class),
        SP_HTTP_LAT_C_NR(3001000, Integer.class),
        SP_HTTP_LAT_C_IP(3001000, String.class),
        SP_HTTP_LAT_C_HOST(3001000, String.class),
        /**
         * From here on, each column has its own case in getValue; a column without a case is
         * written as null.
         */
        SP_LAT_UNRELIABLE(3002000, Integer.class),
        SP_DL_TTS(3002000, Integer.class),
        SP_DL_SPEED(3000000, Double.class),
        SP_DL_SPEED_TRIMMED(3000000, Double.class),
        SP_DL_SIZE(3000000, Integer.class),
        SP_DL_TIME(3000000, Integer.class),
        SP_DL_FILESIZES(3001000, JSONArray.class),
        SP_DL_TIMES(3001000, JSONArray.class),
        SP_DL_THREADS(3000000, String.class),
        SP_DL_IP(3000000, String.class),
        SP_DL_HOST(3000000, String.class),
        SP_CDN(3000000, String.class),
        SP_DL_UNRELIABLE(3002000, Integer.class),
        SP_UL_TTS(3002000, Integer.class),
        SP_UL_SPEED(3000000, Double.class),
        SP_UL_SPEED_TRIMMED(3000000, Double.class),
        SP_UL_SPEED_BUFF(3018000, Double.class),
        SP_UL_SPEED_TRIMMED_BUFF(3018000, Double.class),
        SP_UL_SIZE(3000000, Integer.class),
        SP_UL_TIME(3000000, Integer.class),
        SP_UL_FILESIZES(3001000, JSONArray.class),
        SP_UL_TIMES(3001000, JSONArray.class),
        SP_UL_THREADS(3000000, String.class),
        SP_UL_IP(3000000, String.class),
        SP_UL_HOST(3000000, String.class),
        SP_UL_CDN(3010000, String.class),
        SP_UL_UNRELIABLE(3002000, Integer.class),
        /**
         * As the last entry, this is also the last column written.
         */
        SP_UL_MONITOR_TYPE(3017000, Integer.class);

        final int addedInVersion;
        final Class valueClass;


        /**
         * The constant name is the column name, so renaming a constant renames its column.
         */
        @Override
        public String getColumnName() {
            return name();
        }


        @Override
        public Class getValueType() {
            return valueClass;
        }

        @Override
        public int getAddedInVersion() {
            return addedInVersion;
        }

        SpeedParam(int version, Class type) {
            valueClass = type;
            addedInVersion = version;
        }


    }

    /**
     * Returns the SQL statements that SqlHelper.buildAlterStatements builds from the SpeedParam
     * columns, using the two versions and the table name.
     */
    public static List<String> createTables(int newVersion,
                                            int oldVersion,
                                            String tableName,
                                            SqlHelper.SuffixMode suffixMode) {
        // Selects columns by their added-in version between the two given versions, for the given
        // table.
        return SqlHelper.buildAlterStatements(newVersion,
                oldVersion,
                tableName,
                SpeedParam.values(),
                suffixMode);
    }

    /**
     * Column definition text for all SpeedParam columns in enum order, built by SqlHelper.
     */
    public static String columnDefinitions(SqlHelper.SuffixMode suffixMode) {
        return SqlHelper.buildColumnDefinitions(SpeedParam.values(), suffixMode);
    }

    /**
     * Returns the digit in the first underscore-digit-underscore run, so SP_HTTP_LAT_3_MEAN gives
     * 3. Only a single digit is matched, and names such as SP_HTTP_LAT_C_MEAN give null. The
     * pattern is compiled on each call.
     */
    static Integer parseHostIndex(String name) {
        Pattern p = Pattern.compile("_[0-9]_");
        Matcher m = p.matcher(name);
        if (m.find()) {
            return Integer.parseInt(m.group(0).replace("_", ""));
        }
        return null;
    }

    /**
     * _C_ names read currentHost. Numbered names read hosts at that index, but only when the list
     * is long enough; otherwise the result is null.
     */
    private HostResult findHost(String name) {
        HostResult host = null;
        if (name.contains("_C_")) {
            host = currentHost;
        } else {
            Integer hostIdx = parseHostIndex(name);
            if (hostIdx != null && hosts.size() > hostIdx) {
                host = hosts.get(hostIdx);
            }
        }
        return host;
    }


    /**
     * Maps a column to its value: latency columns go through findHost and the name suffix, the
     * rest through the switch. The cast requires a SpeedParam, and any other ColumnDefinition
     * throws ClassCastException. Results are boxed numbers or strings, or null.
     */
    protected Object getValue(ColumnDefinition field) {
        Object value = null;
        String name = field.toString();
        if (name.startsWith("SP_HTTP_LAT_")) {
            HostResult host = findHost(name);
            // With no host for the slot, every column in that latency group stays null.
            if (host == null) return value;

            // Suffix tests run in this order. MEAN and MEDIAN don't clash, because endsWith
            // compares the whole tail.
            if (name.endsWith("NAME"))
                value = host.getName();
            else if (name.endsWith("URL"))
                value = host.getUrl();
            else if (name.endsWith("MEAN"))
                value = host.getMean();
            else if (name.endsWith("MEDIAN"))
                value = host.getMedian();
            else if (name.endsWith("SUCC"))
                value = host.getSuccess();
            else if (name.endsWith("MAX"))
                value = host.getMax();
            else if (name.endsWith("MIN"))
                value = host.getMin();
            else if (name.endsWith("FULL"))
                value = host.getFull();
            else if (name.endsWith("NR"))
                value = host.getNr();
            else if (name.endsWith("IP"))
                value = host.getIp();
            else if (name.endsWith("HOST"))
                value = host.getHost();
        }
        // The latency constants have no case here, so the value set above passes through
        // unchanged.
        switch ((SpeedParam) field) {


            case SP_LAT_UNRELIABLE:
                value = latUnreliable;
                break;
            case SP_DL_TTS:
                value = dlTts;
                break;
            case SP_DL_SPEED:
                value = dlSpeed();
                break;
            case SP_DL_SPEED_TRIMMED:
                value = dlSpeedTrimmed();
                break;
            case SP_DL_SIZE:
                value = dlSize;
                break;
            case SP_DL_TIME:
                // Uses the last recorded time rather than dlTime; null when no time was added.
                if (dlTimes != null && dlTimes.size() != 0) {
                    value = dlTimes.get(dlTimes.size() - 1);
                }
                break;
            case SP_DL_FILESIZES:
                value = toJsonString(dlFileSizes);
                break;
            case SP_DL_TIMES:
                value = toJsonString(dlTimes);
                break;
            case SP_CDN:
                value = cdnName(dlUrl);
                break;
            case SP_DL_IP:
                value = dlIp;
                break;
            case SP_DL_HOST:
                value = dlHost;
                break;
            case SP_DL_THREADS:
                value = dlThreads;
                break;
            case SP_DL_UNRELIABLE:
                value = dlUnreliable;
                break;
            case SP_UL_TTS:
                value = ulTts;
                break;
            // Under buffer monitoring, the OS upload speeds are written as -1 and the buffer
            // columns carry the speed.
            case SP_UL_SPEED:
                value = monitorType == MonitorType.OS_TRAFFIC ? ulSpeed() : -1;
                break;
            case SP_UL_SPEED_TRIMMED:
                value = monitorType == MonitorType.OS_TRAFFIC ? ulSpeedTrimmed() : -1;
                break;
            case SP_UL_SPEED_BUFF:
                value = ulSpeedBuff();
                break;
            case SP_UL_SPEED_TRIMMED_BUFF:
                value = ulSpeedBuffTrimmed();
                break;
            case SP_UL_SIZE:
                value = ulSize;
                break;
            case SP_UL_TIME:
                if (ulTimes != null && ulTimes.size() != 0) {
                    value = ulTimes.get(ulTimes.size() - 1);
                }
                break;
            // These list columns switch their source with monitorType instead of having separate
            // buffer columns.
            case SP_UL_FILESIZES:
                value = toJsonString(monitorType == MonitorType.OS_TRAFFIC ? ulFileSizes : buffFileSizes);
                break;
            case SP_UL_TIMES:
                value = toJsonString(monitorType == MonitorType.OS_TRAFFIC ? ulTimes : buffTimes);
                break;
            case SP_UL_IP:
                value = ulIp;
                break;
            case SP_UL_HOST:
                value = ulHost;
                break;
            case SP_UL_THREADS:
                value = ulThreads;
                break;
            case SP_UL_CDN:
                value = cdnName(ulUrl);
                break;
            case SP_UL_UNRELIABLE:
                value = ulUnreliable;
                break;
            case SP_UL_MONITOR_TYPE:
                value = monitorType.code;
                break;
        }


        return value;
    }


    /**
     * Builds JSON array text from the list. The lists other than samples are plain ArrayLists, so
     * an add during the copy can throw ConcurrentModificationException; that is logged and "" is
     * returned.
     */
    private static String toJsonString(List lst) {
        String json = "";
        try {
            json = new JSONArray(lst).toString();

        } catch (ConcurrentModificationException e) {
            Logger.logError(TAG, e, "Something has gone wrong with concurrency upstream");
        }
        return json;
    }


    @Override
    public ContentValues toContentValues(ContentValues values) {
        // Walks the columns in enum order and lets SqlHelper.putValue store each value, nulls
        // included.
        for (ColumnDefinition field : SpeedParam.values()) {
            SqlHelper.putValue(values, field.getColumnName(), getValue(field));
        }
        return values;
    }

    @Override
    public ContentValues writeValues(ContentValues values, MeasurementType.KeySuffix suffix) {
        for (ColumnDefinition field : SpeedParam.values()) {
            // Same values as toContentValues, with the suffix appended to each column name.
            SqlHelper.putValue(values, field.getColumnName() + suffix.getSuffix(), getValue(field));
        }
        return values;
    }


    @Override
    public EventScheduler.Event getEvent() {
        // Every result of this type returns EventScheduler.Event.EMPTY.
        return EventScheduler.Event.EMPTY;
    }

}
