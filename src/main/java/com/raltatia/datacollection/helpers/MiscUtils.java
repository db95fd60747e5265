/*
 * Small static helpers: casts with sentinel fallbacks, checks on the app's running processes
 * through ActivityManager, the host app's first install time, an HMAC-SHA256 digest encoded as
 * Base64, and a weighted random pick. Both process checks share getRunningAppProcesses and look
 * for a process whose name contains ndc_background.
 */
package com.raltatia.datacollection.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.raltatia.datacollection.AppContext;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MiscUtils {
    private static final String logTag = MiscUtils.class.getSimpleName();
    /**
     * Returns "" for null or for any non-String object, so callers cannot tell a missing value
     * from an empty one.
     */
    public static String asString(Object param) {
        return (param != null && param instanceof String) ? (String) param : "";
    }

    /**
     * Returns -1 for null or any non-Integer value, including a Long or Short holding a small
     * number.
     */
    public static int asInt(Object param) {
        return (param != null && param instanceof Integer) ? (Integer) param : -1;
    }

    /**
     * Never returns null: a missing ActivityManager or a null process list both yield an empty
     * list, so the loops that call this need no null check.
     */
    private static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> resultList = new ArrayList<>();
        if (activityManager == null) {
            Logger.logWarning(logTag, "Cannot get ActivityManager");
        } else {
            resultList = activityManager.getRunningAppProcesses();
            if (resultList == null) {
                Logger.logWarning(logTag, "No Running processes founded");
                resultList = new ArrayList<>();
            }
        }
        return resultList;
    }

    /**
     * True only when this process's own entry is found and its name contains ndc_background; false
     * if the pid is absent from the list.
     */
    public static boolean isCurrentProcessBackground(Context context) {
        int currentPid = android.os.Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = getRunningAppProcesses(context);
        for (ActivityManager.RunningAppProcessInfo runningProcess : runningAppProcesses) {
            if (runningProcess.pid == currentPid) {
                String processName = runningProcess.processName;
                return processName != null && processName.contains("ndc_background");
            }
        }
        return false;
    }

    public static boolean isBackgroundProcessRunning(Context context) {
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = getRunningAppProcesses(context);
        for (ActivityManager.RunningAppProcessInfo runningProcess : runningAppProcesses) {
            if (runningProcess.processName.contains("ndc_background")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The time the host app was first installed.
     */
    public static long getAppInstallTime() throws PackageManager.NameNotFoundException {
        PackageManager packageManager = AppContext.context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(AppContext.context.getPackageName(), 0);
        return packageInfo.firstInstallTime;
    }

    /**
     * Key and message are turned into bytes with the platform default charset; Base64.DEFAULT ends
     * the output with a line break, which trim removes. On a missing algorithm or a rejected key
     * the error is logged and "" is returned.
     */
    public static String hmacSha256Base64(final String message, final String secret)
    {
        try
        {
            Mac hmacSha256 = Mac.getInstance("HmacSHA256");
            byte[] secretBytes = secret.getBytes();
            SecretKeySpec secretKey = new SecretKeySpec(secretBytes, "HmacSHA256");
            hmacSha256.init(secretKey);
            byte[] messageBytes = message.getBytes();
            byte[] messageToSendBytes = hmacSha256.doFinal(messageBytes);
            return new String(Base64.encode(messageToSendBytes, Base64.DEFAULT)).trim();
        }
        catch(NoSuchAlgorithmException e) { Logger.logError(logTag, e);  }
        catch(InvalidKeyException e) { Logger.logError(logTag, e); }
        //TODO: Give some good feedback to calling method that we failed
        return "";
    }

    /**
     * Returns a random index from the provided array, weighted upon the values of those indexes
     * @param weightedIndexes The weighted values for each array index
     * @return Randomly selected weighted index, error -1
     */
    public static int pickWeightedIndex(int[] weightedIndexes) {
        int selectedIndex = -1;
        // The roll is 1 to 100 inclusive, so weights act as percentages. Example with {20, 50, 30}
        // and a roll of 35: index 0 covers 1..20 and misses, lower becomes 20; index 1 covers
        // 21..70 and is chosen. If the weights sum to less than the roll, no range matches and -1
        // is returned.
        int diceRoll = new Random().nextInt(100) + 1;
        int lower = 0;

        for (int i = 0; i < weightedIndexes.length; i++) {
            int upper = weightedIndexes[i] + lower;
            if (diceRoll > lower && diceRoll <= upper) {
                selectedIndex = i;
                break;
            }

            lower += weightedIndexes[i];
        }

        return selectedIndex;
    }
}
