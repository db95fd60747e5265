/*
 * Turns one CellInfo into a map of column values at construction, choosing the branch by the
 * cell's class. Each branch fills its technology's own columns and, through putCommon, the shared
 * LAC, CID, PSC and RSSI columns, so rows of any technology can be read the same way.
 * toContentValues writes every key, so the columns of other technologies go in with null; getEvent
 * always gives EMPTY.
 */
package com.raltatia.datacollection.measurements.checks;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;

import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.helpers.NetworkTypeMapper;
import com.raltatia.datacollection.helpers.SqlHelper;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.schedules.EventScheduler;

import java.util.EnumMap;
import java.util.Map;

/**
 * One cell that the phone sees, from an android CellInfo: its technology (CN_TYPE), the
 * per-technology identity and dBm, and the same identity in the technology-neutral CN_LAC, CN_CID,
 * CN_PSC and CN_RSSI (ASU) fields.
 */
@SuppressLint("NewApi")
public class CellInfoProvider implements MeasurementResult {

    private final Map<CellInfoKey, Object> values = new EnumMap<CellInfoKey, Object>(CellInfoKey.class);

    public CellInfoProvider(CellInfo cell) {
        // Put first so that a cell of none of the four classes, or a null cell, keeps type UNKNOWN
        // and no other values.
        values.put(CellInfoKey.CN_TYPE, NetworkTypeMapper.CellType.UNKNOWN);
        if (cell instanceof CellInfoGsm) {
            CellInfoGsm gsm = (CellInfoGsm) cell;
            values.put(CellInfoKey.CN_TYPE, NetworkTypeMapper.CellType.GSM);
            values.put(CellInfoKey.CN_GSM_LAC, gsm.getCellIdentity().getLac());
            values.put(CellInfoKey.CN_GSM_CID, gsm.getCellIdentity().getCid());
            values.put(CellInfoKey.CN_GSM_DBM, gsm.getCellSignalStrength().getDbm());
            // GSM passes -1 into CN_PSC, as it has no primary scrambling code here.
            putCommon(gsm.getCellIdentity().getLac(), gsm.getCellIdentity().getCid(), -1, gsm.getCellSignalStrength().getAsuLevel());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The MCC and MNC strings are read only from Android P (API 28) on, so on older
                // versions CN_NETWORK_ID stays unset.
                values.put(CellInfoKey.CN_NETWORK_ID, networkId(gsm.getCellIdentity().getMccString(), gsm.getCellIdentity().getMncString()));
            }
        } else if (cell instanceof CellInfoLte) {
            CellInfoLte lte = (CellInfoLte) cell;
            values.put(CellInfoKey.CN_TYPE, NetworkTypeMapper.CellType.LTE);
            values.put(CellInfoKey.CN_LTE_TAC, lte.getCellIdentity().getTac());
            values.put(CellInfoKey.CN_LTE_PCI, lte.getCellIdentity().getPci());
            values.put(CellInfoKey.CN_LTE_CI, lte.getCellIdentity().getCi());
            values.put(CellInfoKey.CN_LTE_DBM, lte.getCellSignalStrength().getDbm());
            // For LTE the tracking area code goes into CN_LAC, the cell identity into CN_CID and
            // the physical cell id into CN_PSC.
            putCommon(lte.getCellIdentity().getTac(), lte.getCellIdentity().getCi(), lte.getCellIdentity().getPci(), lte.getCellSignalStrength().getAsuLevel());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                values.put(CellInfoKey.CN_NETWORK_ID, networkId(lte.getCellIdentity().getMccString(), lte.getCellIdentity().getMncString()));
            }
        } else if (cell instanceof CellInfoCdma) {
            CellInfoCdma cdma = (CellInfoCdma) cell;
            values.put(CellInfoKey.CN_TYPE, NetworkTypeMapper.CellType.CDMA);
            values.put(CellInfoKey.CN_CDMA_NET_ID, cdma.getCellIdentity().getNetworkId());
            values.put(CellInfoKey.CN_CDMA_SYS_ID, cdma.getCellIdentity().getSystemId());
            values.put(CellInfoKey.CN_CDMA_BSID, cdma.getCellIdentity().getBasestationId());
            values.put(CellInfoKey.CN_CDMA_DBM, cdma.getCellSignalStrength().getDbm());
            // For CDMA the network id goes into CN_LAC, the base station id into CN_CID and the
            // system id into CN_PSC; no CN_NETWORK_ID is put for CDMA on any version.
            putCommon(cdma.getCellIdentity().getNetworkId(), cdma.getCellIdentity().getBasestationId(), cdma.getCellIdentity().getSystemId(), cdma.getCellSignalStrength().getAsuLevel());
        } else if (Build.VERSION.SDK_INT > 17 && cell instanceof CellInfoWcdma) {
            CellInfoWcdma wcdma = (CellInfoWcdma) cell;
            values.put(CellInfoKey.CN_TYPE, NetworkTypeMapper.CellType.WCDMA);
            values.put(CellInfoKey.CN_WCDMA_LAC, wcdma.getCellIdentity().getLac());
            values.put(CellInfoKey.CN_WCDMA_CID, wcdma.getCellIdentity().getCid());
            // CN_PSC gets the WCDMA primary scrambling code; there is no WCDMA dBm column, so only
            // the ASU level in CN_RSSI carries its strength.
            putCommon(wcdma.getCellIdentity().getLac(), wcdma.getCellIdentity().getCid(), wcdma.getCellIdentity().getPsc(), wcdma.getCellSignalStrength().getAsuLevel());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                values.put(CellInfoKey.CN_NETWORK_ID, networkId(wcdma.getCellIdentity().getMccString(), wcdma.getCellIdentity().getMncString()));
            }
        }
    }

    /**
     * Fills the technology-neutral columns; every branch calls it, so a recognised cell always has
     * all four set. CN_RSSI holds the ASU level, not dBm.
     */
    private void putCommon(int lac, int cid, int psc, int rssiAsu) {
        values.put(CellInfoKey.CN_LAC, lac);
        values.put(CellInfoKey.CN_CID, cid);
        values.put(CellInfoKey.CN_PSC, psc);
        values.put(CellInfoKey.CN_RSSI, rssiAsu);
    }

    /**
     * MCC followed by MNC, e.g. "310260"; null when either is unknown.
     */
    private static String networkId(String mcc, String mnc) {
        return mcc == null || mnc == null ? null : mcc + mnc;
    }

    /**
     * Null for any key the cell's branch did not fill.
     */
    public Object getValue(CellInfoKey key) {
        return values.get(key);
    }

    @Override
    public ContentValues toContentValues(ContentValues contentValues) {
        // Loops over all keys, not just the filled ones, so every row carries the same set of
        // columns.
        for (CellInfoKey key : CellInfoKey.values()) {
            SqlHelper.putValue(contentValues, key.getColumnName(), values.get(key));
        }
        return contentValues;
    }

    @Override
    public EventScheduler.Event getEvent() {
        return EventScheduler.Event.EMPTY;
    }

    /**
     * Declaration order is the order toContentValues puts the columns; every column reports
     * 3000000 as the version it was added in.
     */
    public enum CellInfoKey implements ColumnDefinition {
        CN_TYPE(String.class, 3000000),
        CN_LAC(Integer.class, 3000000),
        CN_CID(Integer.class, 3000000),
        CN_PSC(Integer.class, 3000000),
        CN_RSSI(Integer.class, 3000000),
        CN_GSM_LAC(Integer.class, 3000000),
        CN_GSM_CID(Integer.class, 3000000),
        CN_GSM_DBM(Integer.class, 3000000),
        CN_WCDMA_LAC(Integer.class, 3000000),
        CN_WCDMA_CID(Integer.class, 3000000),
        CN_LTE_TAC(Integer.class, 3000000),
        CN_LTE_PCI(Integer.class, 3000000),
        CN_LTE_CI(Integer.class, 3000000),
        CN_LTE_DBM(Integer.class, 3000000),
        CN_CDMA_NET_ID(Integer.class, 3000000),
        CN_CDMA_SYS_ID(Integer.class, 3000000),
        CN_CDMA_BSID(Integer.class, 3000000),
        CN_CDMA_DBM(Integer.class, 3000000),
        CN_NETWORK_ID(String.class, 3000000);

        final Class type;
        final int version;

        CellInfoKey(Class type, int version) {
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
