/*
 * Checks how RatingRequirements turns a single figure into a tier, how several tier sets merge
 * into one, and how AppPerformance rates a whole result. Each case uses the TIERS set, which is
 * built from org.json's lenient parsing of unquoted keys. Results are built as real database rows
 * and read back through SpeedDatabase.
 */
package meteor.test.and.grade.internet.connection.speed.performance.config;

import static meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceRating.AWESOME;
import static meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceRating.OK;
import static meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceRating.POOR;
import static meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceRating.VERY_GOOD;
import static meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceRequirement.MeasurementType.DOWNLOAD;
import static meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceRequirement.MeasurementType.LATENCY;
import static meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceRequirement.MeasurementType.UPLOAD;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;
import meteor.test.and.grade.internet.connection.speed.storage.SpeedDatabase;

/** The tiers of one app, best first: latency (ms) at most, download and upload (kbit/s) at least. */
@RunWith(RobolectricTestRunner.class)
public class RatingRequirementsTest {

    private static final String TIERS = "[{perf:AWESOME,maxLat:50,minDl:3000,minUl:3000},"
            + "{perf:VERY_GOOD,maxLat:100,minDl:1500,minUl:1500},{perf:OK,maxLat:200,minDl:700,minUl:700},"
            + "{perf:POOR,maxLat:400,minDl:300,minUl:300}]";

    @Test
    public void aFigureEarnsATierFromItsThresholdOn() throws Exception {
        RatingRequirements tiers = new RatingRequirements(new JSONArray(TIERS));

        // ratingFor includes the threshold: a download of exactly 3000 earns AWESOME, but 2999
        // falls to VERY_GOOD. For latency, 50 ms is AWESOME and 51 is not.
        assertEquals(AWESOME, tiers.ratingFor(3000, DOWNLOAD));
        assertEquals(VERY_GOOD, tiers.ratingFor(2999, DOWNLOAD));
        assertEquals(VERY_GOOD, tiers.ratingFor(1500, UPLOAD));
        assertEquals(OK, tiers.ratingFor(1499, UPLOAD));
        assertEquals(AWESOME, tiers.ratingFor(50, LATENCY));
        assertEquals(VERY_GOOD, tiers.ratingFor(51, LATENCY));
        // A latency of -1 gets no tier above POOR.
        assertEquals(POOR, tiers.ratingFor(-1, LATENCY));
    }

    @Test
    public void mergedTiersKeepTheStricterThresholdOfEachInput() throws Exception {
        // The second input's VERY_GOOD tier is changed to 80 ms and 1000 down. The merge keeps the
        // higher minimum download (1500) and the lower maximum latency (80). Upload is equal in
        // both inputs, so it stays 1500.
        RatingRequirements merged = new RatingRequirements(Arrays.asList(new RatingRequirements(new JSONArray(TIERS)),
                new RatingRequirements(new JSONArray(TIERS.replace("maxLat:100,minDl:1500", "maxLat:80,minDl:1000")))));

        assertEquals(1500, merged.getRequirement(VERY_GOOD).getMinDownload());
        assertEquals(80, merged.getRequirement(VERY_GOOD).getMaxLatency());
        assertEquals(1500, merged.getRequirement(VERY_GOOD).getMinUpload());
    }

    @Test
    public void anAppEarnsATierOnlyBeyondAllThreeThresholds() throws Exception {
        // An app with no activities, rated only by its overall_requirements.
        AppPerformance app = new AppPerformance(new JSONObject("{package:p,name:App,activities:[],icon_path:i,"
                + "overall_requirements:" + TIERS + "}"));

        // An app needs all three figures to clear a tier strictly. At 49 ms and 3001 each way it
        // is AWESOME, but latency 50, or download or upload of exactly 3000, drops it to
        // VERY_GOOD, unlike the inclusive ratingFor.
        assertEquals(AWESOME, app.getRating(result(49, 3001, 3001)));
        assertEquals(VERY_GOOD, app.getRating(result(50, 3001, 3001)));
        assertEquals(VERY_GOOD, app.getRating(result(49, 3000, 3001)));
        assertEquals(VERY_GOOD, app.getRating(result(49, 3001, 3000)));
        // At 500 ms and 100 kbit/s each way no tier is met, and the rating is POOR.
        assertEquals(POOR, app.getRating(result(500, 100, 100)));
    }

    /**
     * Writes a row with only the three columns rating reads (upload under
     * SP_UL_SPEED_TRIMMED_BUFF) and reads it back with getById to get a real SpeedTestResult.
     */
    private static SpeedTestResult result(int latency, int download, int upload) {
        ContentValues values = new ContentValues();
        values.put("SP_HTTP_LAT_0_MEDIAN", latency);
        values.put("SP_DL_SPEED_TRIMMED", download);
        values.put("SP_UL_SPEED_TRIMMED_BUFF", upload);
        return SpeedDatabase.getInstance().getById(SpeedDatabase.getInstance().getDatabase().insert("speed", null, values));
    }
}
