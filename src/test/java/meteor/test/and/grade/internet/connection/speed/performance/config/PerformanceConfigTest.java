/*
 * Loads the bundled app configuration through PerformanceConfig and checks the per-app tiers of
 * Youtube plus the combined requirements across all apps.
 */
package meteor.test.and.grade.internet.connection.speed.performance.config;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PerformanceConfigTest {

    @Test
    public void theBundledConfigGivesEachAppItsTiersAndAllAppsTheirStrictestTiers() {
        Context context = RuntimeEnvironment.getApplication();

        List<AppPerformance> apps = PerformanceConfig.getApps(context);
        // Eight apps are bundled, and Youtube is listed first.
        assertEquals(8, apps.size());
        AppPerformance youtube = apps.get(0);
        assertEquals("com.google.android.youtube", youtube.getPackageName());
        assertEquals("UPLOAD_VIDEO", youtube.getActivities().get(2).getKey());
        assertEquals(10000, youtube.getOverallRequirements().getRequirement(PerformanceRating.AWESOME).getMinDownload());
        assertEquals(500, youtube.getActivities().get(0).getRequirements().getRequirement(PerformanceRating.POOR).getMaxLatency());

        // The combined tiers take the strictest threshold each app sets. Here AWESOME needs at
        // most 50 ms latency, at least 10000 down and 4000 up, and POOR needs 400, 1000 and 300.
        RatingRequirements combined = PerformanceConfig.getCombinedRequirements(context);
        assertThresholds(combined.getRequirement(PerformanceRating.AWESOME), 50, 10000, 4000);
        assertThresholds(combined.getRequirement(PerformanceRating.POOR), 400, 1000, 300);
    }

    private static void assertThresholds(PerformanceRequirement requirement, long latency, long download, long upload) {
        assertEquals(latency, requirement.getMaxLatency());
        assertEquals(download, requirement.getMinDownload());
        assertEquals(upload, requirement.getMinUpload());
    }
}
