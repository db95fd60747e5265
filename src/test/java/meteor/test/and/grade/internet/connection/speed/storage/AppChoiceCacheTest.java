/*
 * Checks how AppChoiceCache picks the apps to rate. On first use, installed apps rank ahead of the
 * defaults, and a saved choice is read back in slot order through PerformanceConfig. Before each
 * test the cache singleton's statics are cleared, so getInstance builds a fresh cache each time.
 */
package meteor.test.and.grade.internet.connection.speed.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.performance.AppEntry;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceConfig;

@RunWith(RobolectricTestRunner.class)
public class AppChoiceCacheTest {

    /** The cache is a process singleton; each test starts it on its own fresh database. */
    @Before
    public void freshCache() {
        ReflectionHelpers.setStaticField(AppChoiceCache.class, "instance", null);
        ReflectionHelpers.setStaticField(AppChoiceCache.class, "database", null);
    }

    @Test
    public void firstUseRanksInstalledAppsBeforeTheDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        // A launcher query is how installed apps are found, so registering a resolve result for
        // this intent makes Netflix appear installed.
        Intent launcher = new Intent(Intent.ACTION_MAIN, null);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ResolveInfo netflix = new ResolveInfo();
        netflix.activityInfo = new ActivityInfo();
        netflix.activityInfo.packageName = "com.netflix.mediaclient";
        netflix.activityInfo.name = "Main";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, netflix);

        AppChoiceCache cache = AppChoiceCache.getInstance();

        // The installed Netflix takes first place, and the defaults Youtube and Facebook follow
        // it. WhatsApp is not in the cache at all.
        assertEquals(0, cache.getPosition("Netflix"));
        assertEquals(1, cache.getPosition("Youtube"));
        assertEquals(2, cache.getPosition("Facebook"));
        assertFalse(AppChoiceCache.contains("WhatsApp"));
    }

    @Test
    public void chosenAppsAreSavedAndReadBackInRank() {
        Context context = RuntimeEnvironment.getApplication();
        // Builds the cache before saveAll writes to it.
        AppChoiceCache.getInstance();
        // Six slots with only 0, 2 and 5 filled. The empty slots are skipped, so the rank follows
        // slot order: Spotify, Gmail, Youtube.
        AppEntry[] chosen = new AppEntry[6];
        for (AppEntry entry : PerformanceConfig.rebuildEntries(context)) {
            if (entry.getAppName().equals("Spotify")) {
                chosen[0] = entry;
            } else if (entry.getAppName().equals("Gmail")) {
                chosen[2] = entry;
            } else if (entry.getAppName().equals("Youtube")) {
                chosen[5] = entry;
            }
        }

        AppChoiceCache.saveAll(chosen);

        List<String> ranked = new ArrayList<>();
        for (AppEntry entry : PerformanceConfig.getRankedEntries(context)) {
            ranked.add(entry.getAppName());
        }
        assertEquals("[Spotify, Gmail, Youtube]", ranked.toString());
        // Saving replaces the first-use choice, so the default Facebook is gone.
        assertFalse(AppChoiceCache.contains("Facebook"));
    }
}
