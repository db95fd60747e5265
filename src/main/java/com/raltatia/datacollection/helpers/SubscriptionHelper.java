/*
 * Keeps a lazily built, cached list of TelephonyManager objects, holding the default manager and,
 * when allowed, one for each other active subscription. The cache is filled only when it is null
 * or empty, so clearPhoneManagers forces a rebuild on the next getPhoneManagers call.
 * getPhoneManagers hands out a copy, so changes to the returned list leave the cache untouched.
 * Each method that reads or writes the cache is synchronized on the class.
 */
package com.raltatia.datacollection.helpers;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.permissions.PermissionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Use this subscription helper to find, filter and work with SIM subscriptions. This class caches
 * the TelephonyManager objects until they are cleared.
 */
public class SubscriptionHelper {

    /**
     * Null until the first load, then a CopyOnWriteArrayList that clearPhoneManagers empties but
     * never sets back to null.
     */
    private static List<TelephonyManager> cachedPhoneManagers = null;

    private static synchronized List<TelephonyManager> loadPhoneManagers() {
        // An empty cache counts as unloaded, so a load that found nothing, such as when
        // AppContext.context was null, is retried on the next call.
        if (cachedPhoneManagers == null || cachedPhoneManagers.isEmpty()) {
            cachedPhoneManagers = new CopyOnWriteArrayList<TelephonyManager>();
            if (AppContext.context == null) {
                return cachedPhoneManagers;
            }
            TelephonyManager telephonyManager = (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                cachedPhoneManagers.add(telephonyManager);
            }
            PermissionManager permissionManager = PermissionManager.getInstance();
            // Without READ_PHONE_STATE, or below API 24 where createForSubscriptionId does not
            // exist, the list holds only the default manager.
            if (!permissionManager.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                return cachedPhoneManagers;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return cachedPhoneManagers;
            }
            SubscriptionManager subscriptionManager =
                    (SubscriptionManager) AppContext.context.getSystemService(
                            Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            int subscriptionCount = subscriptionManager.getActiveSubscriptionInfoCount();
            // With fewer than two active subscriptions, the default manager already covers the
            // only SIM.
            if (subscriptionCount < 2) {
                return cachedPhoneManagers;
            }
            // The set drops duplicate subscription ids before managers are created for them.
            Set<Integer> subscriptionIds = new HashSet<Integer>();
            List<SubscriptionInfo> subscriptionInfos = subscriptionManager.getActiveSubscriptionInfoList();
            if (subscriptionInfos == null) {
                return cachedPhoneManagers;
            }
            for (SubscriptionInfo subscriptionInfo : subscriptionInfos) {
                subscriptionIds.add(subscriptionInfo.getSubscriptionId());
            }
            for (Integer subscriptionId : subscriptionIds) {
                TelephonyManager telephonyManagerForSubscription = telephonyManager.createForSubscriptionId(subscriptionId);
                // The default manager serves the default subscription, whose manager is skipped so
                // the default SIM is not listed twice. Subscription ids need no privileged
                // permission, unlike the subscriber ids of recent platform versions.
                if (!cachedPhoneManagers.contains(telephonyManagerForSubscription) &&
                        subscriptionId != SubscriptionManager.getDefaultSubscriptionId()) {
                    cachedPhoneManagers.add(telephonyManagerForSubscription);
                }
            }
        }
        return cachedPhoneManagers;
    }

    public static synchronized List<TelephonyManager> getPhoneManagers() {
        return new ArrayList<>(loadPhoneManagers());
    }

    /**
     * Clearing keeps the same list object, so the next load finds it empty and rebuilds it.
     */
    public static synchronized void clearPhoneManagers() {
        if (cachedPhoneManagers != null) {
            cachedPhoneManagers.clear();
        }
    }

    private static boolean matchesSim(TelephonyManager telephonyManager,
                                      SubscriptionInfo subscriptionInfo) {
        boolean result = false;
        try {
            // A null SIM serial throws NullPointerException on equals, and a missing permission
            // throws SecurityException; both count as no match.
            result = telephonyManager.getSimSerialNumber().equals(subscriptionInfo
                    .getIccId());
        } catch (NullPointerException e) {
            // no sim
        } catch (SecurityException e) {
            // missing permission
        }
        return result;
    }

    /**
     * Finds the active subscription whose ICCID matches the SIM serial of the given TelephonyManager
     */
    public static SubscriptionInfo findSubscriptionInfo(TelephonyManager telephonyManager) {
        // Returns null without READ_PHONE_STATE, without a SubscriptionManager, or when no active
        // subscription's ICCID equals the manager's SIM serial. When there is a match, the first
        // one in list order wins.
        Context appContext = AppContext.context;
        SubscriptionManager subscriptionManager = (SubscriptionManager) appContext
                .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        PermissionManager permissionManager = PermissionManager.getInstance();
        if (!permissionManager.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            return null;
        } else if (subscriptionManager == null) {
            return null;
        } else {
            List<SubscriptionInfo> subscriptionList = subscriptionManager
                    .getActiveSubscriptionInfoList();
            if (subscriptionList != null) {
                for (SubscriptionInfo subscriptionInfo : subscriptionList) {
                    if (matchesSim(telephonyManager, subscriptionInfo)) {
                        return subscriptionInfo;
                    }
                }
            }
        }
        return null;
    }

}
