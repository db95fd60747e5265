/*
 * Loads the app performance config from a raw JSON resource and keeps it in static state shared by
 * every caller. That state holds the parsed apps, a RatingRequirements merged from each app's
 * overall requirements, and two entry lists. Each public getter goes through ensureInitialised,
 * which reads and parses the resource only while apps is still null. initialise then builds the
 * apps, the combined requirements and the entries, in that order. rebuildEntries puts launcher
 * packages first and fills the ranked list from the user's chosen apps by their cached position.
 */
package meteor.test.and.grade.internet.connection.speed.performance.config;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.Utils;
import meteor.test.and.grade.internet.connection.speed.performance.AppEntry;
import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PerformanceConfig {
    /**
     * Both lists are cleared and refilled in place by rebuildEntries, so references already handed
     * out see later rebuilds.
     */
    private static List<AppEntry> entries = new ArrayList<>();
    private static List<AppEntry> rankedEntries = new ArrayList<>();
    private static List<AppPerformance> apps;
    private static RatingRequirements combinedRequirements;

    public static List<AppEntry> getRankedEntries(Context context) {
        // ensureInitialised returns true only when it has just loaded, and loading already
        // rebuilds the entries. So this rebuild runs on later calls, keeping the ranked list
        // current with the user's choices.
        if(! ensureInitialised(context)) {
            rebuildEntries(context);
        }

        return PerformanceConfig.rankedEntries;
    }


    public static List<AppPerformance> getApps(Context context) {
        ensureInitialised(context);
        return apps;
    }

    public static List<AppEntry> rebuildEntries(Context context){
        List<String> launchers = Utils.getLauncherPackages();

        List<String> appPackages = new ArrayList<>();

        List<AppPerformance> appPerformanceList = PerformanceConfig.getApps(context);
        for (AppPerformance app : appPerformanceList) {
            appPackages.add(app.getPackageName());
        }

        HashMap<Integer,AppEntry> entriesByRank = new HashMap<>();

        int launcherPos = 0;

        entries.clear();
        for (int i = 0; i < appPackages.size(); ++i) {
            String appPackage = appPackages.get(i);
            // indexOf returns the first match, so a package listed twice uses the first app's
            // config both times.
            int index = appPackages.indexOf(appPackage);
            AppEntry entry = new AppEntry(appPerformanceList.get(index));

            // Launcher packages are inserted at the front in config order; for example, apps A, B,
            // C with B and C as launchers give [B, C, A].
            if (launchers.contains(appPackage)) {
                entries.add(launcherPos, entry);
                launcherPos++;
            } else {
                entries.add(entries.size(), entry);
            }

            if(entry.isChosen()){
                if(entry.getRank() != -1){
                    // A HashMap keyed by rank, so when two entries share a rank only the later one
                    // is kept.
                    entriesByRank.put(entry.getRank(), entry);
                }
            }


        }

        rankedEntries.clear();

        // Reads ranks 0 through count-1; for example, three chosen entries with ranks 2, 0 and 1
        // come out in rank order 0, 1, 2.
        for (int i = 0; i < entriesByRank.size(); i++) {
            rankedEntries.add(entriesByRank.get(i));
        }

        return entries;
    }

    private static boolean ensureInitialised(Context context) {
        // Once apps is set, the resource is never read again. If initialise returned early and
        // left apps null, the next call tries again.
        if (PerformanceConfig.apps == null) {
            try {
                JSONObject config = readConfigJson(context);
                initialise(context, config);
                return true;
            } catch (IOException e) {
                Logger.logExceptionWithMessage("PerformanceConfig", "initialiseIfNecessary", e);
            } catch (JSONException e) {
                Logger.logExceptionWithMessage("PerformanceConfig", "initialiseIfNecessary", e);
            }
        }

        return false;
    }

    /**
     * Reads the whole resource as UTF-8 in 1024-character chunks and parses it. Read errors inside
     * the loop are logged, and whatever text was read is still parsed.
     */
    public static JSONObject readConfigJson(Context context) throws IOException, JSONException {
        String result = "";
        if (context == null) {
            return null;
        }

        InputStream inputStream =
                context.getResources().openRawResource(R.raw.app_performance_config);
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (UnsupportedEncodingException e) {
            Logger.logExceptionWithMessage("PerformanceConfig", "getAppPerformancesAsJson", e);
        } catch (IOException e) {
            Logger.logExceptionWithMessage("PerformanceConfig", "getAppPerformancesAsJson", e);
        } finally {
            // Closes the stream on every path, including after a logged read error.
            inputStream.close();
        }

        result = writer.toString();

        return new JSONObject(result);
    }

    /**
     * Returns without changing anything for a null context, a null config or an empty object.
     */
    public static void initialise(Context appContext, JSONObject config) throws JSONException {
        if (appContext == null)
            return;

        if (config == null)
            return;

        if (config.length() == 0)
            return;

        // apps is set before the getApps call below, so ensureInitialised sees it as non-null and
        // does not start loading again.
        apps = new ArrayList<>();

        JSONArray appPerformancesJson = config.getJSONArray("apps");
        for (int i = 0; i < appPerformancesJson.length(); ++i) {
            apps.add(new AppPerformance(appPerformancesJson.getJSONObject(i)));
        }

        List<RatingRequirements> requirements = new ArrayList<>();
        List<AppPerformance> appPerformances = getApps(appContext);

        if (appPerformances.size() == 0) {
            appPerformances = getApps(appContext);
        }

        for (AppPerformance perf : appPerformances) {
            requirements.add(perf.getOverallRequirements());
        }

        // One requirement set merged from every app's overall requirements; ResultPoller and
        // rateResult rate against it.
        combinedRequirements = new RatingRequirements(requirements);

        rebuildEntries(appContext);
    }

    public static RatingRequirements getCombinedRequirements(Context context) {
        ensureInitialised(context);
        return combinedRequirements;
    }

    /**
     * Returns null when the config could not be loaded, because rateAgainst returns null for null
     * requirements.
     */
    public static PerformanceRating rateResult(Context context, SpeedTestResult result) {
        ensureInitialised(context);
        return AppPerformance.rateAgainst(combinedRequirements, result);
    }
}
