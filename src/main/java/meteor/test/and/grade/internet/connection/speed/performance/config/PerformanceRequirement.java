/*
 * Holds the limits for one rating level: AppPerformance.rateAgainst grants the rating when latency
 * is below maxLatency and both speeds exceed their minimums. It can be built from a JSON object
 * with the keys perf, maxLat, minDl and minUl, from the full constructor, or through Builder.
 * getThreshold, directionOf and Builder.withThreshold let callers treat the three measurements the
 * same way: which limit to use and whether higher or lower is better.
 */
package meteor.test.and.grade.internet.connection.speed.performance.config;

import meteor.test.and.grade.internet.connection.speed.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PerformanceRequirement {
    private PerformanceRating rating;

    /**
     * The limits default to 0 and keep that value when JSON parsing stops early.
     */
    private long maxLatency = 0;
    private long minDownload = 0;
    private long minUpload = 0;


    public PerformanceRequirement(PerformanceRating rating, long maxLatency, long minDownload, long minUpload) {
        this.rating = rating;
        this.maxLatency = maxLatency;
        this.minDownload = minDownload;
        this.minUpload = minUpload;
    }

    /**
     * Parsing stops at the first failing key. For example, an unknown "perf" name makes valueOf
     * throw IllegalArgumentException, which is caught, so rating stays null and all limits stay 0.
     */
    public PerformanceRequirement(JSONObject reqJson) {
        try {
            this.rating = PerformanceRating.valueOf(reqJson.getString("perf"));
            this.maxLatency = reqJson.getLong("maxLat");
            this.minDownload = reqJson.getLong("minDl");
            this.minUpload = reqJson.getLong("minUl");
        } catch (JSONException | IllegalArgumentException e) {
            Logger.logExceptionWithTag("PerformanceRequirement", e);
        }
    }

    public PerformanceRating getRating() {
        return rating;
    }

    public long getMaxLatency() {
        return maxLatency;
    }

    public long getMinDownload() {
        return minDownload;
    }

    public long getMinUpload() {
        return minUpload;
    }

    /**
     * Latency maps to its maximum; download and upload map to their minimums.
     */
    public long getThreshold(MeasurementType type) {
        switch (type) {
            case DOWNLOAD:
                return getMinDownload();
            case UPLOAD:
                return getMinUpload();
            case LATENCY:
                return getMaxLatency();
            default:
                return 0;
        }
    }

    public enum ThresholdDirection {
        // Higher values of a measurement rate more highly (download, upload)
        GREATER_BETTER,
        // Lower values of a measurement rate more highly (latency)
        SMALLER_BETTER,
    }

    public static enum MeasurementType {
        DOWNLOAD, UPLOAD, LATENCY
    }

    /**
     * A null type throws NullPointerException at the switch; the final return covers only values
     * outside the three cases.
     */
    public static  ThresholdDirection directionOf(MeasurementType type) {
        switch (type) {
            case DOWNLOAD:
                return ThresholdDirection.GREATER_BETTER;
            case UPLOAD:
                return ThresholdDirection.GREATER_BETTER;
            case LATENCY:
                return ThresholdDirection.SMALLER_BETTER;
        }

        return ThresholdDirection.SMALLER_BETTER;
    }

    /**
     * Any limit not set stays 0, and the rating stays null unless withRating is called.
     */
    public static class Builder {

        private PerformanceRating rating;

        private long maxLatency;
        private long minDownload;
        private long minUpload;

        public Builder() {

        }

        public Builder withRating(PerformanceRating rating) {
            this.rating = rating;
            return this;
        }

        public Builder withMaxLatency(long maxLatency) {
            this.maxLatency = maxLatency;
            return this;
        }

        public Builder withMinDownload(long minDownload) {
            this.minDownload = minDownload;
            return this;
        }

        public Builder withMinUpload(long minUpload) {
            this.minUpload = minUpload;
            return this;
        }

        /**
         * Sends the threshold to the matching setter, so LATENCY sets the maximum latency and the
         * other two set minimums.
         */
        public Builder withThreshold(MeasurementType type, long threshold) {
            switch (type) {
                case DOWNLOAD:
                    return withMinDownload(threshold);
                case UPLOAD:
                    return withMinUpload(threshold);
                case LATENCY:
                    return withMaxLatency(threshold);
            }

            return this;
        }

        public PerformanceRequirement build() {
            return new PerformanceRequirement(this.rating, this.maxLatency, this.minDownload, this.minUpload);
        }
    }
}
