/*
 * Describes one app from the performance config JSON: its package, name and icon path, an overall
 * requirement list, and named activities that each have their own list. Ratings come from
 * rateAgainst, which walks a requirement list in order and returns the rating of the first entry
 * whose limits the result beats, or POOR when none matches. Parse errors are logged rather than
 * thrown, so a partly read config leaves the later fields null.
 */
package meteor.test.and.grade.internet.connection.speed.performance.config;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.ResourceIds;
import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPerformance {
    private String packageName;
    private String name;
    private List<AppActivity> activities;
    private RatingRequirements overallRequirements;
    private String iconPath;

    /**
     * An inner class, so each activity keeps a reference to its AppPerformance. It does not
     * override equals or hashCode, so map keys compare by identity.
     */
    public class AppActivity {
        private String activityKey;
        private RatingRequirements requirements;

        public RatingRequirements getRequirements() {
            return requirements;
        }

        /**
         * If "key" or "requirements" is missing, the fields stay null, and rateAgainst then
         * returns null for this activity.
         */
        public AppActivity(JSONObject config) {
            try {
                this.activityKey = config.getString("key");
                this.requirements = new RatingRequirements(config.getJSONArray("requirements"));
            } catch (JSONException e) {
                Logger.logExceptionWithMessage("AppActivity", "JSONException", e);
            }
        }

        public String getKey() {
            return this.activityKey;
        }
    }

    /**
     * The fields are read in order, and the first failure stops the rest; for example, a missing
     * "activities" array leaves activities and iconPath null while name and the overall
     * requirements are set.
     */
    public AppPerformance(JSONObject config) {
        try {
            packageName = config.getString("package");
            name = config.getString("name");
            parseOverallRequirements(config.getJSONArray("overall_requirements"));
            parseActivities(config.getJSONArray("activities"));
            iconPath = config.getString("icon_path");
        } catch (JSONException e) {
            Logger.logExceptionWithTag("AppPerformance", e);
        }
    }

    private void parseOverallRequirements(JSONArray reqs) {
        overallRequirements = new RatingRequirements(reqs);
    }

    /**
     * Each bad entry is skipped on its own, so the list can be shorter than the JSON array.
     */
    private void parseActivities(JSONArray activitiesJson) {
        activities = new ArrayList<>();
        for (int i = 0; i < activitiesJson.length(); i++) {
            try {
                JSONObject activityJson = activitiesJson.getJSONObject(i);
                activities.add(new AppActivity(activityJson));
            } catch (JSONException e) {
                Logger.logExceptionWithMessage("AppPerformance", "JSONException", e);
            }
        }
    }

    /**
     * For example, the name "Video Chat" gives "icon_video_chat"; only spaces are replaced.
     */
    public String getIconName() {
        return "icon_" + name.toLowerCase(Locale.US).replace(" ", "_");
    }

    public int getIconResId(Context context) {
        return ResourceIds.getResourceId(getIconName(), Drawable.class, context);
    }

    public PerformanceRating getRating(SpeedTestResult result) {
        return rateAgainst(overallRequirements, result);
    }

    /**
     * A null result gives a null map rather than an empty one.
     */
    public Map<AppActivity, PerformanceRating> getActivityRatings(SpeedTestResult result) {
        if (result == null)
            return null;
        Map<AppActivity, PerformanceRating> map = new HashMap<>();
        for (AppActivity a : activities) {
            PerformanceRating rating = rateAgainst(a.getRequirements(), result);
            map.put(a, rating);
        }
        return map;
    }

    /**
     * All three checks are strict and the first match wins, so list order decides. For example,
     * with [AWESOME: maxLat 50, minDl 10000, minUl 5000; OK: maxLat 150, minDl 1000, minUl 500], a
     * result of latency 80, download 20000 and upload 8000 fails AWESOME because 80 is not below
     * 50, and it gets OK.
     */
    public static PerformanceRating rateAgainst(RatingRequirements requirements, SpeedTestResult result) {
        if (requirements == null || result == null)
            return null;

        for (PerformanceRequirement req : requirements.getRequirements()) {
            boolean rates = true;
            rates &= result.getMedianLatency() < req.getMaxLatency();
            rates &= result.getDownloadSpeed() > req.getMinDownload();
            rates &= result.getUploadSpeed() > req.getMinUpload();
            if (rates)
                return req.getRating();
        }

        return PerformanceRating.POOR;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * These three per-measurement ratings are delegated to the overall requirements.
     */
    public PerformanceRating getDownloadRating(SpeedTestResult result) {
        return overallRequirements.downloadRating(result);
    }

    public PerformanceRating getUploadRating(SpeedTestResult result) {
        return overallRequirements.uploadRating(result);
    }

    public PerformanceRating getLatencyRating(SpeedTestResult result) {
        return overallRequirements.latencyRating(result);
    }

    public RatingRequirements getOverallRequirements() {
        return overallRequirements;
    }

    public List<AppActivity> getActivities() {
        return activities;
    }
}
