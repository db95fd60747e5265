/*
 * Holds one speed test result together with its ratings, and keeps a relative-time name for it up
 * to date. The constructor gets the combined requirements from PerformanceConfig, rates the whole
 * result, and rates download, upload and latency one by one, each mapped to a color band. It also
 * posts a task on the handler that reformats the timestamp every 30 seconds and tells the listener
 * only when the text changes. That task reschedules itself until stopPolling removes it. If the
 * requirements or the result are null, nothing is rated and no polling starts, so the ratings stay
 * null and the bands stay 0.
 */
package meteor.test.and.grade.internet.connection.speed.performance;

import android.os.Handler;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.callback.ResultListener;
import meteor.test.and.grade.internet.connection.speed.utils.DateTimeUtils;
import meteor.test.and.grade.internet.connection.speed.utils.SpeedColors;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceRating;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceRequirement;
import meteor.test.and.grade.internet.connection.speed.performance.config.RatingRequirements;

public class ResultPoller {
    private SpeedTestResult result;
    /**
     * The last relative-time text seen; each poll compares against it so the listener fires only
     * on a change.
     */
    private String lastName = "";
    private ResultListener listener;
    private String currentName = "";
    private PerformanceRating overallRating;
    private RatingRequirements requirements;
    private PerformanceRating downloadRating;
    private PerformanceRating uploadRating;
    private PerformanceRating latencyRating;
    /**
     * The no-argument Handler binds to the looper of the thread that creates this object, so polls
     * run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean active = false;
    /**
     * Color values from SpeedColors; they stay 0 when the constructor returns early.
     */
    private int downloadBand = 0;
    private int uploadBand = 0;
    private int latencyBand = 0;

    public ResultPoller(SpeedTestResult result) {
        this.result = result;

        this.requirements = PerformanceConfig.getCombinedRequirements(Application.getAppContext());
        if (this.requirements == null || this.result == null) {
            return;
        }

        // Set before the first post, so the first poll normally finds the same text and does not
        // notify.
        this.lastName = DateTimeUtils.formatRelative(this.result.getTimestamp());
        // pollTask is a field initializer, and those run before the constructor body, so it is
        // already non-null here.
        this.handler.post(pollTask);
        this.overallRating = PerformanceConfig.rateResult(Application.getAppContext(), this.result);

        this.downloadRating = this.requirements.ratingFor(this.result.getDownloadSpeed(), PerformanceRequirement.MeasurementType.DOWNLOAD);
        this.downloadBand = SpeedColors.INSTANCE.colorFor(downloadRating);
        this.uploadRating = this.requirements.ratingFor(this.result.getUploadSpeed(), PerformanceRequirement.MeasurementType.UPLOAD);
        this.uploadBand = SpeedColors.INSTANCE.colorFor(uploadRating);
        this.latencyRating = this.requirements.ratingFor(this.result.getMedianLatency(), PerformanceRequirement.MeasurementType.LATENCY);
        this.latencyBand = SpeedColors.INSTANCE.colorFor(latencyRating);
    }

    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            currentName = DateTimeUtils.formatRelative(result.getTimestamp());
            if (! currentName.equals(lastName)) {
                lastName = currentName;
                if (listener != null) {
                    listener.onNameChanged(lastName);
                }
            }

            // Rescheduling from inside run is what makes this repeat every 30 000 ms; it stops
            // only through removeCallbacks.
            handler.postDelayed(pollTask, 30 * 1000);
        }
    };

    /**
     * Removes any pending run. Because the task reposts itself, polling goes on until this is
     * called.
     */
    public void stopPolling() {
        if (handler != null && pollTask != null) {
            handler.removeCallbacks(pollTask);
        }
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public SpeedTestResult getResult() {
        return result;
    }

    /**
     * Returns lastName, the last notified or initial text, rather than currentName.
     */
    public String getCurrentName() {
        return lastName;
    }

    public PerformanceRating getOverallRating() {
        return overallRating;
    }

    public PerformanceRating getDownloadRating() {
        return downloadRating;
    }

    public int getDownloadBand() {
        return downloadBand;
    }

    public PerformanceRating getUploadRating() {
        return uploadRating;
    }

    public int getUploadBand() {
        return uploadBand;
    }

    public PerformanceRating getLatencyRating() {
        return latencyRating;
    }

    public int getLatencyBand() {
        return latencyBand;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Later polls read the new result, but the ratings and bands computed in the constructor are
     * not recomputed.
     */
    public void setResult(SpeedTestResult result) {
        this.result = result;
    }

}
