/*
 * Copies the signal strength snapshot that SignalStrengthRecorder keeps for one TelephonyManager
 * into an enum-keyed map, once, in the constructor. The map then serves both getValue, by key, and
 * toContentValues, as database columns. Nothing changes the map after construction, so every read
 * returns the same snapshot. When no snapshot exists the map stays empty and every column is
 * passed to SqlHelper.putValue with a null value.
 */
package com.raltatia.datacollection.measurements.checks;

import android.content.ContentValues;
import android.os.Build;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.helpers.SqlHelper;
import com.raltatia.datacollection.measurements.contracts.MeasurementComponent;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The signal strength that SignalStrengthMonitor last recorded for a phone manager: GSM strength
 * (ASU) and bit error rate, LTE RSRP (-1 when unknown), CDMA and EVDO dBm, Ec/Io and SNR. No
 * values before the first report.
 */
public class GsmSignalProvider implements MeasurementComponent {

    /**
     * An EnumMap keeps its keys in declaration order; absent keys mean no snapshot was available.
     */
    private final Map<GsmSignalKey, Object> values = new EnumMap<GsmSignalKey, Object>(GsmSignalKey.class);

    public GsmSignalProvider(TelephonyManager telephonyManager) {
        SignalStrength signalStrength = SignalStrengthRecorder.getSignalStrength(telephonyManager);
        // Returning early leaves all eight keys absent rather than filled with defaults.
        if (signalStrength == null) {
            return;
        }
        values.put(GsmSignalKey.GSM_SIGNAL_STRENGTH, signalStrength.getGsmSignalStrength());
        values.put(GsmSignalKey.GSM_BIT_ERROR_RATE, signalStrength.getGsmBitErrorRate());
        values.put(GsmSignalKey.LTE_RSRP, lteRsrp(signalStrength));
        values.put(GsmSignalKey.EVDO_DBM, signalStrength.getEvdoDbm());
        values.put(GsmSignalKey.EVDO_ECIO, signalStrength.getEvdoEcio());
        values.put(GsmSignalKey.EVDO_SNR, signalStrength.getEvdoSnr());
        values.put(GsmSignalKey.CDMA_DBM, signalStrength.getCdmaDbm());
        values.put(GsmSignalKey.CDMA_ECIO, signalStrength.getCdmaEcio());
    }

    private static int lteRsrp(SignalStrength signalStrength) {
        // Per-technology signal lists are read only from API 29 (Q); older devices always get -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            List<CellSignalStrengthLte> lte = signalStrength.getCellSignalStrengths(CellSignalStrengthLte.class);
            // Only the first LTE entry is read, and Integer.MAX_VALUE, the platform's unavailable
            // value, also becomes -1. For example, an entry reporting -95 yields -95.
            if (!lte.isEmpty() && lte.get(0).getRsrp() != Integer.MAX_VALUE) {
                return lte.get(0).getRsrp();
            }
        }
        return -1;
    }

    public Object getValue(GsmSignalKey key) {
        return values.get(key);
    }

    @Override
    public ContentValues toContentValues(ContentValues contentValues) {
        // Iterates every key rather than the map, so each column appears even when the snapshot
        // was missing.
        for (GsmSignalKey key : GsmSignalKey.values()) {
            SqlHelper.putValue(contentValues, key.getColumnName(), values.get(key));
        }
        return contentValues;
    }

    /**
     * Column names are the constant names, all typed Integer; getAddedInVersion reports 3000000
     * for each.
     */
    public enum GsmSignalKey implements ColumnDefinition {
        GSM_SIGNAL_STRENGTH(Integer.class, 3000000),
        GSM_BIT_ERROR_RATE(Integer.class, 3000000),
        LTE_RSRP(Integer.class, 3000000),
        EVDO_DBM(Integer.class, 3000000),
        EVDO_ECIO(Integer.class, 3000000),
        EVDO_SNR(Integer.class, 3000000),
        CDMA_DBM(Integer.class, 3000000),
        CDMA_ECIO(Integer.class, 3000000);

        final Class type;
        final int version;

        GsmSignalKey(Class type, int version) {
            this.type = type;
            this.version = version;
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
