/*
 * Reads one cell's values from a single CellInfoProvider. On API 23 and later (above LOLLIPOP_MR1)
 * each getter reads the CN_TYPE cell type and picks the matching technology key. Earlier APIs read
 * the generic CN_LAC, CN_PSC, CN_CID and CN_RSSI keys whatever the type. A null source or an
 * UNKNOWN type gives -1. Percent and bars turn the dBm back into ASU and pass it to SignalMath.
 */
package com.raltatia.datacollection.bundles;

import android.os.Build;

import com.raltatia.datacollection.helpers.MiscUtils;
import com.raltatia.datacollection.helpers.NetworkTypeMapper;
import com.raltatia.datacollection.measurements.checks.CellInfoProvider;

public class MeasurementCellInfo implements CellSnapshot {

    /**
     * May be null; the int getters then return -1 and getNetworkType returns "".
     */
    CellInfoProvider source;

    public MeasurementCellInfo(CellInfoProvider source) {
        this.source = source;
    }

    /**
     * Below API 23 the cell type is not read and UNKNOWN is returned.
     */
    public NetworkTypeMapper.CellType getCellType() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                ? (NetworkTypeMapper.CellType) source.getValue(CellInfoProvider.CellInfoKey.CN_TYPE)
                : NetworkTypeMapper.CellType.UNKNOWN;
    }

    /**
     * Area code per type: LAC for WCDMA and GSM, TAC for LTE, the network id for CDMA; UNKNOWN
     * gives -1.
     */
    @Override
    public int getLac() {
        int result;
        if (source == null) {
            result = -1;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            NetworkTypeMapper.CellType cellType = (NetworkTypeMapper.CellType) source.getValue(CellInfoProvider.CellInfoKey.CN_TYPE);
            switch (cellType) {
                case WCDMA:
                    result = getInteger(CellInfoProvider.CellInfoKey.CN_WCDMA_LAC);
                    break;
                case GSM:
                    result = getInteger(CellInfoProvider.CellInfoKey.CN_GSM_LAC);
                    break;
                case LTE:
                    result = getInteger(CellInfoProvider.CellInfoKey.CN_LTE_TAC);
                    break;
                case CDMA:
                    result = getInteger(CellInfoProvider.CellInfoKey.CN_CDMA_NET_ID);
                    break;
                case UNKNOWN:
                    result = -1;
                    break;
                default:
                    result = -1;
            }
        } else {
            result = getInteger(CellInfoProvider.CellInfoKey.CN_LAC);
        }
        return result;
    }

    /**
     * On API 23 and later only LTE (its PCI) and CDMA (its system id) give a value; WCDMA and GSM
     * give -1. Older APIs read CN_PSC for any type.
     */
    @Override
    public int getPsc() {
        int result;
        if (source == null) {
            result = -1;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            NetworkTypeMapper.CellType cellType = (NetworkTypeMapper.CellType) source.getValue(CellInfoProvider.CellInfoKey.CN_TYPE);
            switch (cellType) {
                case WCDMA:
                    result = -1;
                    break;
                case GSM:
                    result = -1;
                    break;
                case LTE:
                    result = getInteger(CellInfoProvider.CellInfoKey.CN_LTE_PCI);
                    break;
                case CDMA:
                    result = getInteger(CellInfoProvider.CellInfoKey.CN_CDMA_SYS_ID);
                    break;
                case UNKNOWN:
                    result = -1;
                    break;
                default:
                    result = -1;
            }
        } else {
            result = getInteger(CellInfoProvider.CellInfoKey.CN_PSC);
        }
        return result;
    }

    /**
     * Cell id per type: CID for WCDMA and GSM, CI for LTE, base station id for CDMA.
     */
    @Override
    public int getCid() {
        int result;
        if (source == null) {
            result = -1;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            NetworkTypeMapper.CellType cellType = (NetworkTypeMapper.CellType) source.getValue(CellInfoProvider.CellInfoKey.CN_TYPE);
            switch (cellType) {
                case WCDMA:
                    result = getInteger(CellInfoProvider.CellInfoKey.CN_WCDMA_CID);
                    break;
                case GSM:
                    result = getInteger(CellInfoProvider.CellInfoKey.CN_GSM_CID);
                    break;
                case LTE:
                    result = getInteger(CellInfoProvider.CellInfoKey.CN_LTE_CI);
                    break;
                case CDMA:
                    result = getInteger(CellInfoProvider.CellInfoKey.CN_CDMA_BSID);
                    break;
                case UNKNOWN:
                    result = -1;
                    break;
                default:
                    result = -1;
            }
        } else {
            result = getInteger(CellInfoProvider.CellInfoKey.CN_CID);
        }
        return result;
    }

    /**
     * Passes null to MiscUtils when there is no source, so the helper alone decides what a missing
     * value becomes.
     */
    private String getString(CellInfoProvider.CellInfoKey key) {
        return MiscUtils.asString(source == null ? null : source.getValue(key));
    }

    private Integer getInteger(CellInfoProvider.CellInfoKey key) {
        return MiscUtils.asInt(source == null ? null : source.getValue(key));
    }

    /**
     * WCDMA and pre-23 readings turn an RSSI in ASU into dBm: RSSI 15 gives 15 * 2 - 113 = -83.
     * GSM, LTE and CDMA already hold dBm.
     */
    @Override
    public int getSignalDbm() {
        int result;
        if (source == null) {
            result = -1;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            NetworkTypeMapper.CellType cellType = (NetworkTypeMapper.CellType) source.getValue(CellInfoProvider.CellInfoKey.CN_TYPE);
            switch (cellType) {
                case WCDMA:
                    result = getInteger(CellInfoProvider.CellInfoKey.CN_RSSI) * 2 - 113;
                    break;
                case GSM:
                    result = getInteger(CellInfoProvider.CellInfoKey.CN_GSM_DBM);
                    break;
                case LTE:
                    result = getInteger(CellInfoProvider.CellInfoKey.CN_LTE_DBM);
                    break;
                case CDMA:
                    result = getInteger(CellInfoProvider.CellInfoKey.CN_CDMA_DBM);
                    break;
                case UNKNOWN:
                    result = -1;
                    break;
                default:
                    result = -1;
            }
        } else {
            result = getInteger(CellInfoProvider.CellInfoKey.CN_RSSI) * 2 - 113;
        }
        return result;
    }

    /**
     * Inverse of the legacy formula: -83 dBm gives 15.0 ASU. The -1 fallback of an unknown signal
     * gives 0 ASU, which SignalMath turns into 0% and 0 bars.
     */
    private float dbmToAsu(int dbm) {
        return dbm == -1 ? 0 : (dbm + 113) / 2.f;
    }

    @Override
    public int getSignalStrengthPercent() {
        // For -83 dBm: dbmToAsu gives 15.0, and 66.438561898 * log10(15) ≈ 78.1 rounds to 78%.
        return SignalMath.toSignalPercent(dbmToAsu(getSignalDbm()));
    }

    @Override
    public int getStrengthBars() {
        // For -83 dBm, 15.0 ASU falls in the band from 14 up to 18, which gives 5 bars.
        return SignalMath.toStrengthBars(dbmToAsu(getSignalDbm()));
    }

    @Override
    public String getNetworkType() {
        // The enum constant name of CN_TYPE, such as "LTE"; unlike the other getters it is read at
        // any API level.
        return source == null ? "" : ((NetworkTypeMapper.CellType) source.getValue(CellInfoProvider.CellInfoKey.CN_TYPE)).name();
    }

    @Override
    public String getNetworkId() {
        return getString(CellInfoProvider.CellInfoKey.CN_NETWORK_ID);
    }
}
