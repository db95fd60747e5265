/*
 * Supplies the three version columns every stored row gets and the SQL pieces for them. getValue
 * reads each version, toContentValues puts all three under their column names, and
 * columnDefinitions and alterStatements hand every key, with its type and the version it was added
 * in, to SqlHelper for table creation and upgrades.
 */
package com.raltatia.datacollection.measurements.accounting;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.Build;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.helpers.SqlHelper;

import java.util.List;

/**
 * The versions every stored record carries: of this SDK, of the app that hosts it and of Android.
 */
public class VersionInfo {

    /**
     * The SDK's version code; it is also the newest version its columns carry.
     */
    static final int DC_VERSION_CODE = 3029000;

    public static Object getValue(VersionInfoKey key) {
        switch (key) {
            case DC_VRS_CODE:
                return DC_VERSION_CODE;
            case CLIENT_VRS_CODE:
                try {
                    // The host app's versionCode from its own package info; if the package cannot
                    // be found, the error is logged and the value is null.
                    return AppContext.context.getPackageManager().getPackageInfo(AppContext.context.getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.logError("VersionInfo", e);
                    return null;
                }
            case ANDROID_SDK:
                return Build.VERSION.SDK_INT;
        }
        // Not reached for the three current keys; a key added later without a case gives null.
        return null;
    }

    public static ContentValues toContentValues(ContentValues values) {
        for (VersionInfoKey key : VersionInfoKey.values()) {
            SqlHelper.putValue(values, key.getColumnName(), getValue(key));
        }
        return values;
    }

    public static String columnDefinitions(SqlHelper.SuffixMode suffixMode) {
        return SqlHelper.buildColumnDefinitions(VersionInfoKey.values(), suffixMode);
    }

    public static List<String> alterStatements(int newVersion, int oldVersion, String tableName, SqlHelper.SuffixMode suffixMode) {
        return SqlHelper.buildAlterStatements(newVersion, oldVersion, tableName, VersionInfoKey.values(), suffixMode);
    }

    /**
     * getColumnName and getKey both return the constant's name, so the column and the reported key
     * are the same string.
     */
    public enum VersionInfoKey implements ColumnDefinition {
        DC_VRS_CODE(Integer.class, 3000000),
        CLIENT_VRS_CODE(Integer.class, 3000000),
        ANDROID_SDK(Integer.class, 3000000);

        final Class type;
        final int version;

        VersionInfoKey(Class type, int version) {
            this.type = type;
            this.version = version;
        }

        public String getKey() {
            return name();
        }

        @Override
        public String getColumnName() {
            return name();
        }

        @Override
        public Class getValueType() {
            return type;
        }

        @Override
        public int getAddedInVersion() {
            return version;
        }
    }
}
