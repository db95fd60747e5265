/*
 * Stateless helpers shared across the app: unit and screen-size conversion, location, version and
 * connectivity checks, theme selection, keyboard control, settings shortcuts, launcher package
 * discovery and JSON building for app performance. Most methods take a Context or use the
 * application context, and they rarely depend on each other. getVersionLabel builds on the two
 * version getters, getLauncherPackages on extractPackageNames, and the keyboard methods on
 * getInputMethodManager. One shared Random backs both randomDouble and RandomDelay, which produces
 * jittered delays around a base value.
 */
package meteor.test.and.grade.internet.connection.speed.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.Circle;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.performance.AppEntry;
import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;
import meteor.test.and.grade.internet.connection.speed.performance.config.AppPerformance;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * General utility class
 */
public class Utils {

    /**
     * Converts device independent pixels (dp) to floating point screen pixels
     *
     * @param context
     *            the activity context
     * @param dp
     *            the number of device independent pixels
     * @return the number of screen pixels
     */
    public static float dpToPxFloat(Context context, float dp) {
        // No rounding is applied, e.g. 10 dp at density 2.625 gives 26.25 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Converts device independent pixels (dp) to screen pixels
     *
     * @param context
     *            the activity context
     * @param dp
     *            the number of device independent pixels
     * @return the number of screen pixels
     */
    public static int dpToPx(Context context, int dp) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Returns screen width in pixels
     *
     * @return screen width in px
     */
    public static int getScreenWidth() {
        // Uses the system-wide display metrics, so no context is needed.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Returns screen height in pixels
     *
     * @return screen height in px
     */
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Function to check if the device location services are enabled
     *
     * @return true if location is enabled, false if not
     */
    public static boolean isLocationEnabled(Context context) {
        // Starts as false, and each branch sets it true only on positive evidence that location is
        // on.
        boolean locationEnabled = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // If it's >= API 19
            int mode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                // If the setting is missing, mode stays LOCATION_MODE_OFF and the method reports
                // false.
                mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                Logger.logExceptionWithTag("Utils", e);
                locationEnabled = false;
            }

            // Any mode other than off counts, including sensor-only and battery-saving modes.
            if (mode != Settings.Secure.LOCATION_MODE_OFF) {
                locationEnabled = true;
            }
        } else {
            // If it's < API 19
            String locationProviders;
            try {
                // Below API 19 the setting is a comma-separated list of enabled providers, and a
                // null or empty list means location is off.
                locationProviders = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            } catch (Exception e) {
                locationProviders = "";
                Logger.logExceptionWithTag("Utils", e);
            }

            if (TextUtils.isEmpty(locationProviders)) {
                // Location disabled
                locationEnabled = false;
            } else {
                // Location enabled
                locationEnabled = true;
            }
        }

        return locationEnabled;
    }

    /**
     * Gets a text label with version information in the form of
     * "versionName (versionCode)"
     *
     * @return version label
     */
    public static String getVersionLabel(Context context) {
        // When both lookups fail the label reads "unknown (())", the two fallbacks joined.
        return getVersionName(context) + " (" + getVersionCode(context) + ")";
    }

    /**
     * Gets version name from manifest, or "unknown" if it can't be read.
     *
     * @return version name
     */
    public static String getVersionName(Context context) {
        String version = "unknown";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logExceptionWithTag("Utils", e);
        } catch (NullPointerException e) {
            Logger.logExceptionWithTag("Utils", e);
        }
        return version;
    }

    /**
     * Gets version code from manifest, or "()" if it can't be read.
     *
     * @return version code
     */
    public static String getVersionCode(Context context) {
        String code = "()";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The int version code is concatenated into a string, e.g. 7 becomes "7", so callers
            // get the same type as the "()" fallback.
            code = "" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logExceptionWithTag("Utils", e);
        } catch (NullPointerException e) {
            Logger.logExceptionWithTag("Utils", e);
        }

        return code;
    }

    /**
     * Builds a JSON object listing the configured apps and their performance
     * for the given result, or null if there are no apps.
     */
    public static JSONObject getAppsPerformanceJson(SpeedTestResult result) {
        List<Object> performances = new ArrayList<>();
        // Null entries are skipped, but an entry whose app is null is still added here and is only
        // filtered out by the instanceof check below.
        for (AppEntry entry : PerformanceConfig.getRankedEntries(Application.getAppContext())) {
            if (entry != null) {
                performances.add(entry.getApp());
            }
        }

        JSONObject json;
        // Only an empty list gives null; a list whose items are all null or not AppPerformance
        // gives {"apps":[]} instead.
        if (performances.isEmpty()) {
            json = null;
        } else {
            JSONArray apps = new JSONArray();
            for (Object item : performances) {
                if (item instanceof AppPerformance) {
                    AppPerformance performance = (AppPerformance) item;
                    // A JSON error drops just this app, and the rest are still added.
                    try {
                        // Each app becomes an object with "name", "icon_id" and "performance", the
                        // last being the app's rating for the given result.
                        JSONObject app = new JSONObject();
                        app.put("name", performance.getName().toString());
                        app.put("icon_id", performance.getIconName());
                        app.put("performance", performance.getRating(result));
                        apps.put(app);
                    } catch (JSONException e) {
                        Logger.logException(e);
                    }
                }
            }
            // The result has the shape {"apps":[...]}.
            json = new JSONObject();
            try {
                json.put("apps", apps);
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
        return json;
    }

    public static void updateCircle(Context context, Circle circle, float speedMbps, long speedKbps, boolean doAnimate) {
        // The unit follows speedKbps. At 750 Kbps the circle stays in Kbps, with maximum speedMbps
        // × 1000, and animates to 750. At 2,500 Kbps it switches to Mbps, with maximum speedMbps,
        // and animates to 2.5.
        if (speedKbps < 1000) {
            // Show speed in Kbps
            circle.setMaxValue(speedMbps * 1000f);
            circle.setUnit(context.getString(R.string.kbps));
            // Without animation only the maximum and the unit change, and the displayed value is
            // left as it was.
            if (doAnimate) {
                circle.animateValue(speedKbps);
            }
        } else {
            // Show speed in Mbps
            circle.setMaxValue(speedMbps);
            circle.setUnit(context.getString(R.string.mbps));
            if (doAnimate) {
                circle.animateValue(speedKbps / 1000f);
            }
        }
    }

    /**
     * Must be called before the activity inflates its views, or the theme is not applied. With
     * colour-blind mode off the normal theme is applied, whatever variant is stored.
     */
    public static void applyTheme(Activity activity) {
        if (!AppPreferences.getInstance().isColorBlindModeOn()) {
            activity.setTheme(R.style.AppTheme);
            return;
        }
        // A stored variant that no case matches leaves the activity's current theme unchanged.
        switch (AppPreferences.getInstance().getSelectedTheme()) {
            case NORMAL:
                activity.setTheme(R.style.AppTheme);
                break;
            case COLOR_BLIND_RED:
                activity.setTheme(R.style.AppTheme_ColorBlind_Red);
                break;
            case COLOR_BLIND_BLUE:
                activity.setTheme(R.style.AppTheme_ColorBlind_Blue);
                break;
            case COLOR_BLIND_GREEN:
                activity.setTheme(R.style.AppTheme_ColorBlind_Green);
                break;
            case COLOR_BLIND_MONOCHROME:
                activity.setTheme(R.style.AppTheme_ColorBlind_Monochrome);
                break;
        }
    }

    public static int[] getLocationOnScreen(View view) {
        int[] location = new int[2];
        // Fills the array with [x, y] of the view's top-left corner in screen pixels.
        view.getLocationOnScreen(location);
        return location;
    }

    public static void openDataUsageSettings(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);

            // Targets one activity of the system settings package by explicit name; where that
            // activity does not exist the start fails and is only logged.
            ComponentName cn = new ComponentName("com.android.settings",
                    "com.android.settings.Settings$DataUsageSummaryActivity");

            intent.setComponent(cn);

            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logExceptionWithTag("Utils", e);
        } catch (IllegalStateException e) {
            Logger.logExceptionWithTag("Utils", e);
        }
    }

    public static boolean isMobileConnected(Context context) {
        boolean isConnected = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            // Checks the mobile network only, so a device connected through Wi-Fi alone returns
            // false.
            NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (ni != null && ni.isConnected()) {
                isConnected = true;
            }
        }

        return isConnected;
    }

    public static boolean isConnectedOrConnecting(Context context) {
        boolean isConnected = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            // Unlike isMobileConnected, this uses the active network of any type and also accepts a
            // connection still being set up.
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // No active network, as when offline, yields false.
            isConnected = (ni != null && ni.isConnectedOrConnecting());
        }

        return isConnected;
    }

    public static List<String> getLauncherPackages() {
        PackageManager pm = Application.getAppContext().getPackageManager();

        // MAIN with LAUNCHER matches every activity shown in the app launcher, so a package with
        // several such activities appears several times before deduplication.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        return Utils.extractPackageNames(resolveInfos);
    }

    /**
     * Never returns null: a null or empty input yields an empty list, and null entries or blank
     * package names are skipped.
     */
    public static List<String> extractPackageNames(List<ResolveInfo> resolveInfos) {
        List<String> packages = new ArrayList<String>();

        if (resolveInfos == null || resolveInfos.isEmpty()) {
            return packages;
        }

        for (ResolveInfo resolveInfo : resolveInfos) {
            if (resolveInfo == null) {
                continue;
            }

            String packageName = resolveInfo.activityInfo.packageName;

            if (packageName == null) {
                continue;
            }

            if (packageName.isEmpty()) {
                continue;
            }

            // The contains check keeps the first-seen order and drops repeats, at the cost of a
            // linear scan per entry.
            if (!packages.contains(packageName)) {
                packages.add(packageName);
            }
        }

        return packages;
    }

    private static InputMethodManager getInputMethodManager() {
        // Looked up from the application context; the result may be null, and both callers check
        // for that.
        return (InputMethodManager) Application.getAppContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = getInputMethodManager();
        if (imm != null) {
            // Needs the view's window token; flags 0 hides the keyboard however it was shown.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View view) {
        InputMethodManager imm = getInputMethodManager();
        if (imm != null) {
            // SHOW_IMPLICIT marks the request as not made directly by the user.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void openAppSettings(Activity activity) {
        // A "package:" URI naming this app opens the app's own details page in system settings.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        // Starts the settings screen in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static int getDefaultIconId() {
        return R.drawable.monster;
    }

    public static double randomDouble(double min, double max) {
        // nextDouble lies in [0, 1), so the result lies in [min, max); e.g. min 2, max 5 and a
        // draw of 0.5 give 3.5.
        return Utils.random.nextDouble() * (max - min) + min;
    }

    /**
     * Shared by randomDouble and every RandomDelay instance.
     */
    private static Random random = new Random();

    /**
     * Produces random delays between bounds derived from a base value and two factors; nextDelay
     * returns -1 until setBaseValue has been given a positive value.
     */
    public static class RandomDelay {
        private float minFactor;
        private float maxFactor;

        private long baseValue = 0;
        private long upperBound = 0;
        private long lowerBound = 0;
        private long spread;

        public RandomDelay(float minFactor, float maxFactor) {
            this.minFactor = minFactor;
            this.maxFactor = maxFactor;
        }

        public void setBaseValue(long value) {
            // Negative values are ignored, and the previous bounds stay in force.
            if (value >= 0) {
                baseValue = value;
                // E.g. value 1000, minFactor 0.2 and maxFactor 0.5 give upperBound 1500,
                // lowerBound 800 and spread 700.
                upperBound = Math.round(value * (maxFactor + 1));
                lowerBound = Math.round(value * (1 - minFactor));
                spread = upperBound - lowerBound;
            }
        }

        public long nextDelay() {
            // With those numbers the result is 800 plus nextInt(700), so 800 to 1499, and
            // upperBound itself is never reached. A base or spread of 0 gives -1, and Math.max
            // keeps the result at 1 or more when lowerBound is 0 or below.
            return (baseValue > 0 && spread != 0) ? Math.max(1, lowerBound + random.nextInt((int) spread)) : -1;
        }
    }

    public static boolean isFragmentAttached(Fragment fragment) {
        // True only when the fragment is added and not detached from its UI.
        return !fragment.isDetached() && fragment.isAdded();
    }

}
