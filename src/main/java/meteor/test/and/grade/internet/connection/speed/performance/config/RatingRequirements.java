/*
 * Holds one PerformanceRequirement per PerformanceRating and rates measured download, upload and
 * latency values against them. An instance is built either by parsing a JSON array of requirement
 * objects, or by merging several instances, keeping for each rating and measurement the stricter
 * threshold, after which the awesome thresholds are scaled and rounded. Rating walks the
 * requirements from AWESOME down to POOR and returns the first one whose threshold the value
 * meets, falling back to POOR.
 */
package meteor.test.and.grade.internet.connection.speed.performance.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requirements of different ratings
 */
public class RatingRequirements {


    /**
     * Shared by all instances; at 1 the awesome thresholds keep their values and are only rounded.
     */
    private static float scale = 1f;
    /**
     * Convenience container for requirements
     */
    private Map<PerformanceRating, PerformanceRequirement> requirements;

    /**
     * Reader from json
     */
    public RatingRequirements(JSONArray jsonArray) {
        requirements = new HashMap<>();
        // Entries that fail to parse are printed and skipped; a later entry with the same rating
        // replaces an earlier one.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject json = jsonArray.getJSONObject(i);
                PerformanceRequirement req = new PerformanceRequirement(json);
                requirements.put(req.getRating(), req);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Merges the given requirements
     *
     * @param ratings requirements to merge
     */
    public RatingRequirements(List<RatingRequirements> ratings) {
        requirements = new HashMap<>();

        // Reads each input's requirement for every rating and measurement, so each input is
        // expected to hold all ratings.
        for (RatingRequirements input : ratings) {
            for (PerformanceRating rating : PerformanceRating.values()) {
                PerformanceRequirement.Builder agreedReq = new PerformanceRequirement.Builder();

                PerformanceRequirement.MeasurementType[] measurements = PerformanceRequirement.MeasurementType.values();

                for (PerformanceRequirement.MeasurementType measurement : measurements) {
                    mergeRequirement(input, rating, agreedReq, measurement);
                }
                // The merged requirement replaces whatever mergeRequirement put in the map for
                // this rating.
                requirements.put(rating, agreedReq.build());
            }
        }
        // adjust my thresholds
        roundAwesomeThresholds();
    }

    /**
     * Scales and rounds the thresholds of the awesome rating
     */
    private void roundAwesomeThresholds() {
        // Rebuilt with only rating, minimum download, minimum upload and maximum latency set.
        PerformanceRequirement requirement = requirements.get(PerformanceRating.AWESOME);
        PerformanceRequirement.Builder builder = new PerformanceRequirement.Builder();
        builder.withRating(PerformanceRating.AWESOME)
                .withMinDownload(Math.round(requirement.getMinDownload() * scale))
                .withMinUpload(Math.round(requirement.getMinUpload() * scale))
                .withMaxLatency(Math.round(requirement.getMaxLatency() * scale))
        ;
        requirements.put(PerformanceRating.AWESOME, builder.build());
    }

    /**
     * Picking better requirements
     */
    private void mergeRequirement(RatingRequirements input, PerformanceRating rating, PerformanceRequirement.Builder agreedReq, PerformanceRequirement.MeasurementType measurement) {
        long inputThreshold = input.requirements.get(rating).getThreshold(measurement);
        // For the first input, its own requirement is stored so the remaining measurements of this
        // rating compare against equal values.
        if (!requirements.containsKey(rating)) {
            requirements.put(rating, input.requirements.get(rating));
            agreedReq.withRating(rating).withThreshold(measurement, inputThreshold);
        } else {
            agreedReq.withRating(rating);
            long mergedThreshold = requirements.get(rating).getThreshold(measurement);
            PerformanceRequirement.ThresholdDirection direction = PerformanceRequirement.directionOf(measurement);

            // Higher-is-better keeps the larger threshold and lower-is-better the smaller, e.g.
            // download 5 and 8 give 8, latency 100 and 60 give 60.
            if (direction == PerformanceRequirement.ThresholdDirection.GREATER_BETTER) {
                if (inputThreshold > mergedThreshold) {
                    agreedReq.withThreshold(measurement, inputThreshold);
                } else {
                    agreedReq.withThreshold(measurement, mergedThreshold);
                }
            } else {
                if (inputThreshold < mergedThreshold) {
                    agreedReq.withThreshold(measurement, inputThreshold);
                } else {
                    agreedReq.withThreshold(measurement, mergedThreshold);
                }

            }
        }
    }

    /**
     * Getter
     */
    public PerformanceRequirement getRequirement(PerformanceRating rating) {
        return requirements.get(rating);
    }

    /**
     * Getting ordered list of requirements
     */
    public List<PerformanceRequirement> getRequirements() {
        // Best first; ratingFor depends on this order to return the highest rating met.
        List<PerformanceRequirement> result = new ArrayList<>();
        result.add(getRequirement(PerformanceRating.AWESOME));
        result.add(getRequirement(PerformanceRating.VERY_GOOD));
        result.add(getRequirement(PerformanceRating.OK));
        result.add(getRequirement(PerformanceRating.POOR));


        return result;
    }

    /**
     * rating for a specific value being download/upload/latency
     */
    public PerformanceRating ratingFor(long value, PerformanceRequirement.MeasurementType measurementType) {
        for (PerformanceRequirement req : getRequirements()) {
            long threshold = req.getThreshold(measurementType);

            // Download and upload values below 1000 are compared against the threshold times 1000,
            // e.g. threshold 5 becomes 5000.
            if (measurementType != PerformanceRequirement.MeasurementType.LATENCY && value < 1000)
                threshold *= 1000;

            if (PerformanceRequirement.directionOf(measurementType) == PerformanceRequirement.ThresholdDirection.GREATER_BETTER) {
                // if I am higher than the threshold, pick rating of that
                if (value >= threshold) {
                    return req.getRating();
                }
            } else if (value <= threshold && value >= 0) {
                return req.getRating();
            }
        }
        // if all requirements fail, I am very poor
        return PerformanceRating.POOR;
    }

    /**
     * See {@link #ratingFor(long, PerformanceRequirement.MeasurementType)}
     */
    public PerformanceRating downloadRating(SpeedTestResult result) {
        // A missing result gives a null rating, not POOR.
        return result == null ? null : ratingFor(result.getDownloadSpeed(), PerformanceRequirement.MeasurementType.DOWNLOAD);
    }

    /**
     * See {@link #ratingFor(long, PerformanceRequirement.MeasurementType)}
     */
    public PerformanceRating uploadRating(SpeedTestResult result) {
        return result == null ? null : ratingFor(result.getUploadSpeed(), PerformanceRequirement.MeasurementType.UPLOAD);
    }

    /**
     * returns latency rating
     */
    public PerformanceRating latencyRating(SpeedTestResult result) {
        if (result == null) return null;
        long latency = result.getMedianLatency();
        // Checked here so a negative latency rates POOR without walking the thresholds.
        if (latency < 0) {
            // a negative latency rates as poor
            return PerformanceRating.POOR;
        }
        return ratingFor(latency, PerformanceRequirement.MeasurementType.LATENCY);
    }

    @Override
    public String toString() {
        // The fallback text is returned only when the map is null.
        return requirements != null ? requirements.toString() : "mRequirementMap NULL";
    }
}
