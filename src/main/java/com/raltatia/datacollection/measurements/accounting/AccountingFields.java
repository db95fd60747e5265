/*
 * Collects the values of the accounting columns, each keyed by an AccountingField constant, and
 * parses an install referrer into the UTM columns. getValue routes each field to its source. UTM
 * fields come from preferences that handleReferrer wrote earlier. Permission and roaming fields
 * come from measurement tasks built on each call, and feature flags from the remote configuration.
 * Operator names, MCC+MNC and location are loaded lazily and cached on this instance. Because UTM
 * values are read back by column name, handleReferrer must run before getValue can return them.
 */
package com.raltatia.datacollection.measurements.accounting;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.helpers.PreferenceManager;
import com.raltatia.datacollection.measurements.checks.AccountStore;
import com.raltatia.datacollection.measurements.checks.AccountStoreTask;
import com.raltatia.datacollection.measurements.checks.LocationHelper;
import com.raltatia.datacollection.measurements.checks.LocationMeasurement;
import com.raltatia.datacollection.measurements.checks.NetworkInfoProvider;
import com.raltatia.datacollection.measurements.checks.RoamingTask;
import com.raltatia.datacollection.permissions.PermissionManager;
import com.raltatia.datacollection.remoteconfig.ConfigurationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class AccountingFields {

    /**
     * Each constant is one column, named exactly as the constant, with the configuration version
     * it was added in and the Java type declared for its value.
     */
    public enum AccountingField implements ColumnDefinition {

        UTM_SOURCE(3019000, String.class),
        UTM_MEDIUM(3019000, String.class),
        UTM_TERM(3019000, String.class),
        UTM_CONTENT(3019000, String.class),
        UTM_CAMPAIGN(3019000, String.class),
        PM_READ_PHONE_STATE(3028000, Integer.class),
        PM_ACCESS_FINE_LOCATION(3028000, Integer.class),
        PM_ACCESS_COARSE_LOCATION(3028000, Integer.class),
        IS_NETWORK_ROAMING(3028000, Boolean.class),
        IS_CORE_ENABLED(3028000, Boolean.class),
        IS_SPEED_CELL_ENABLED(3028000, Boolean.class),
        IS_SPEED_WIFI_ENABLED(3028000, Boolean.class),
        TOS_NETWORK_NAME(3028000, String.class),
        TOS_NETWORK_NAME_SIM(3028000, String.class),
        TOS_SB_NETWORK_ID(3028000, String.class),
        TOS_LATITUDE(3029000, Double.class),
        TOS_LONGITUDE(3029000, Double.class);

        private Class valueType;
        /**
         * Returned by getAddedInVersion; for example TOS_LATITUDE gives 3029000, a higher number
         * than the 3028000 of the PM_ and IS_ fields.
         */
        private int minVersion;

        AccountingField(int configurationVersion, Class fieldType) {
            this.minVersion = configurationVersion;
            this.valueType = fieldType;
        }

        @Override
        public String getColumnName() {
            return name();
        }

        @Override
        public Class getValueType() {
            return valueType;
        }

        @Override
        public int getAddedInVersion() {
            return minVersion;
        }

    }

    private AccountStore accountStore;
    /**
     * Lookup list that getValue uses to tell UTM fields, which are read from preferences, from all
     * other fields.
     */
    private ArrayList<AccountingField> utmFieldList;
    private AccountingField[] utmFields = {
            AccountingField.UTM_SOURCE,
            AccountingField.UTM_MEDIUM,
            AccountingField.UTM_TERM,
            AccountingField.UTM_CONTENT,
            AccountingField.UTM_CAMPAIGN
    };

    public AccountingFields() {
        // Field initializers run before this body, so utmFields is already filled when it is
        // copied here.
        utmFieldList = new ArrayList<>(Arrays.asList(utmFields));
    }

    /**
     * Cached operator names; loadOperatorNames fills both together.
     */
    private String networkName;
    private String simOperatorName;

    private void loadOperatorNames() {
        TelephonyManager manager = (TelephonyManager) AppContext.context
                .getSystemService(Context.TELEPHONY_SERVICE);
        networkName = manager.getNetworkOperatorName();
        simOperatorName = manager.getSimOperatorName();
        Logger.log("AccountingFields", "mNetworkName " + networkName);
    }

    /**
     * Loads only while the cached name is null. A null name from the system causes a fresh lookup
     * on every call, while an empty string is kept.
     */
    private String getNetworkName() {
        if (networkName == null) {
            loadOperatorNames();
        }
        return networkName;
    }

    /**
     * Shares loadOperatorNames with getNetworkName, so calling either one fills both caches.
     */
    private String getSimOperatorName() {
        if (simOperatorName == null) {
            loadOperatorNames();
        }
        return simOperatorName;
    }

    /**
     * MCC+MNC of the default data subscription. It stays null when the permission is missing, no
     * subscription is active or a part is absent.
     */
    private String mccMnc;

    /**
     * Does nothing without the phone-state permission, leaving mccMnc unchanged.
     */
    public void loadMccMnc() {

        if (PermissionManager.getInstance().hasPhoneStatePermission()) {
            try {
                SubscriptionManager subscriptionManager = (SubscriptionManager)
                        AppContext.context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                if (subscriptionManager != null) {
                    SubscriptionInfo subscriptionInfo = subscriptionManager
                            .getActiveSubscriptionInfo(SubscriptionManager.getDefaultDataSubscriptionId());
                    if (subscriptionInfo != null) {
                        // MCC and MNC are joined as text: 234 and 15 give "23415". From Android Q
                        // they are read as text, which keeps a leading zero (234 and 05 give
                        // "23405"); before, only their numbers are known.
                        mccMnc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                ? subscriptionInfo.getMccString() + subscriptionInfo.getMncString()
                                : subscriptionInfo.getMcc() + "" + subscriptionInfo.getMnc();
                        // On Android Q and later a missing MCC or MNC string is concatenated as
                        // the text "null", as in "null15", so any such result is set back to null.
                        if (mccMnc != null && mccMnc.contains("null")) {
                            mccMnc = null;
                        }
                    }
                }
            } catch (NoClassDefFoundError e) {
                // The error is logged rather than thrown, and mccMnc keeps its previous value.
                Logger.logError("AccountingFields",
                        e);
            }
        }
    }

    /**
     * Below Android N it returns null without loading, since getDefaultDataSubscriptionId first
     * exists at that level. From N, a null cache triggers loadMccMnc on each call until a value is
     * found.
     */
    @SuppressLint("NewApi")
    public String getMccMnc() {
        if (mccMnc == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return null;
            } else {
                loadMccMnc();
            }
        }
        return mccMnc;
    }

    /**
     * Returns null for any field with no source here. The three PM_ fields return whatever
     * AccountStore.checkPermission gives, and IS_ fields come back as Integer 1, 0 or null rather
     * than Boolean.
     */
    public Object getValue(AccountingField field) {
        Object value = null;
        if (utmFieldList.contains(field)) {
            // The preference key is the bare column name, for example "UTM_SOURCE", which is the
            // same key ReferrerParser.storeField writes.
            value = PreferenceManager.getInstance().getString(field.getColumnName());
        } else {
            switch (field) {
                case PM_READ_PHONE_STATE:
                    value = getPermissionStatus(Manifest.permission.READ_PHONE_STATE);
                    break;
                case PM_ACCESS_FINE_LOCATION:
                    value = getPermissionStatus(Manifest.permission.ACCESS_FINE_LOCATION);
                    break;
                case PM_ACCESS_COARSE_LOCATION:
                    value = getPermissionStatus(Manifest.permission.ACCESS_COARSE_LOCATION);
                    break;
                case IS_NETWORK_ROAMING:
                    value = toInteger(isNetworkRoaming());
                    break;
                case IS_CORE_ENABLED:
                    value = toInteger(ConfigurationManager.getInstance().getConfiguration().isCoreEnabled());
                    break;
                case IS_SPEED_CELL_ENABLED:
                    value = toInteger(ConfigurationManager.getInstance().getConfiguration().isSpeedCellEnabled());
                    break;
                case IS_SPEED_WIFI_ENABLED:
                    value = toInteger(ConfigurationManager.getInstance().getConfiguration().isSpeedWifiEnabled());
                    break;
                case TOS_NETWORK_NAME:
                    value = getNetworkName();
                    break;
                case TOS_NETWORK_NAME_SIM:
                    value = getSimOperatorName();
                    break;
                case TOS_SB_NETWORK_ID:
                    value = getMccMnc();
                    break;
                case TOS_LATITUDE:
                    value = this.getLatitude();
                    break;
                case TOS_LONGITUDE:
                    value = this.getLongitude();
                    break;
                default:
                    //field does not exist
            }
        }
        return value;
    }

    /**
     * LocationHelper from the first location measurement, reused for every later latitude and
     * longitude read.
     */
    private LocationHelper location;

    /**
     * attach gets a null context and the record is cast to LocationHelper. Once this field is
     * non-null it is never refreshed.
     */
    private LocationHelper getLocation() {
        if (location == null) {
            LocationMeasurement measurement = new LocationMeasurement();
            measurement.attach(null);
            location = (LocationHelper) measurement.getRecord();
        }
        return location;
    }

    /**
     * Returns null only when no LocationHelper record was produced.
     */
    private Double getLatitude() {
        LocationHelper location = getLocation();
        return location == null ? null : location.getLocation().getLatitude();
    }

    private Double getLongitude() {
        LocationHelper location = getLocation();
        return location == null ? null : location.getLocation().getLongitude();
    }

    /**
     * true gives 1 and false gives 0, while null stays null so an unknown value is not written as
     * 0.
     */
    public static Integer toInteger(Boolean object) {
        return object == null ? null : object ? 1 : 0;
    }

    /**
     * A new AccountStore is built on every call, replacing the previous one in the accountStore
     * field.
     */
    private Object getPermissionStatus(String permission) {
        initAccountStore();
        return accountStore.checkPermission(permission);
    }

    /**
     * Keeps the raw referrer and then splits it into UTM preferences; a null referrer changes
     * nothing.
     */
    public void handleReferrer(String referrer) {
        if (referrer != null) {
            storeReferrer(referrer);
            ReferrerParser.parse(referrer);
        }
    }

    private static void storeReferrer(String referrer) {
        PreferenceManager.getInstance().setInstallReferrer(referrer);
    }

    private void initAccountStore() {
        AccountStoreTask storeTask = new AccountStoreTask();
        storeTask.attach(null);
        accountStore = (AccountStore) storeTask.getRecord();
    }

    /**
     * Runs a fresh RoamingTask on each call. Returns null when its record is missing or does not
     * hold a Boolean for IS_NETWORK_ROAMING.
     */
    public Boolean isNetworkRoaming() {
        RoamingTask roamingTask = new RoamingTask();
        roamingTask.attach(null);
        NetworkInfoProvider networkInfoProvider =
                (NetworkInfoProvider) roamingTask.getRecord();

        Boolean isNetworkRoaming = null;

        try {
            isNetworkRoaming = (Boolean) networkInfoProvider.getValue(
                    NetworkInfoProvider.RoamingField.IS_NETWORK_ROAMING);
        } catch (ClassCastException | NullPointerException e) {
        }

        return isNetworkRoaming;
    }

    /**
     * Splits a referrer query string such as "utm_source=abc&utm_medium=xyz" into pairs and stores
     * each value under the matching column name.
     */
    private static class ReferrerParser {

        static void parse(String referrer) {
            if (referrer != null) {
                // An empty referrer yields one empty pair, which has no "=" and is rejected and
                // logged in storeField.
                String[] pairs = referrer.split("&");
                for (String pair : pairs) {
                    storeField(pair);
                }
            }
        }

        private static int getSeparatorIndex(String pair) {
            return pair.indexOf("=");
        }

        /**
         * The key is upper-cased with Locale.US, so "utm_source" becomes UTM_SOURCE, and any
         * constant name is accepted. A key that names no constant makes valueOf throw, and a pair
         * without "=" gives index -1, so substring throws.
         */
        private static AccountingField getField(String pair) {
            return AccountingField.valueOf(pair.substring(0,
                    getSeparatorIndex(pair)).toUpperCase(Locale.US));
        }

        private static void storeField(String pair) {
            // A failure on one pair is logged and skips only that pair; parse goes on with the
            // rest.
            try {
                AccountingField field = getField(pair);
                // The value is everything after the first "=", so "utm_term=a=b" stores "a=b" and
                // "utm_term=" stores an empty string.
                String value = pair.substring(getSeparatorIndex(pair) + 1);
                PreferenceManager.getInstance().putString(field.getColumnName(), value);
            } catch (IndexOutOfBoundsException e) {
                Logger.logError("AccountingFields",
                        e, "Referrer string may have been missing components " +
                                "or otherwise malformed");
            } catch (NullPointerException e) {
                Logger.logError("AccountingFields",
                        e, "Referrer may be missing");
            } catch (Exception e) {
                // An unknown key ends here as the IllegalArgumentException from valueOf.
                Logger.logError("AccountingFields",
                        e, "Unexpected exception");
            }
        }
    }
}
