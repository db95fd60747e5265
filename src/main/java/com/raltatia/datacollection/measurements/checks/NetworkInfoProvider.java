/*
 * Reads a one-time snapshot of the mobile network from a TelephonyManager in the constructor and
 * keeps it in an enum-keyed map, which getValue and toContentValues then serve. Defaults are
 * written first, so network type and CI_POPULATED always have values even when permission is
 * denied. The cell is filled in two passes. First, readCellLocation supplies GSM or CDMA ids from
 * the legacy cell location. Then readRegisteredCell overwrites them with the first registered cell
 * from getAllCellInfo and adds per-technology ids and signal. A SecurityException in either step
 * is logged, and the fields set so far stay in place.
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
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.helpers.NetworkTypeMapper;
import com.raltatia.datacollection.helpers.SqlHelper;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.measurements.contracts.MeasurementComponent;
import com.raltatia.datacollection.schedules.EventScheduler;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The mobile network of one phone manager: network type, operator ids and names of network and
 * SIM, roaming, and the serving cell. The cell comes from the cell location (GSM_* or CDMA_*) and,
 * when the registered cell is listed in getAllCellInfo (CI_POPULATED), from its identity and
 * signal (the per-technology and CS_* fields).
 */
public class NetworkInfoProvider implements MeasurementComponent, MeasurementResult {

    /**
     * Log tag used for the two permission failures.
     */
    private static final String TAG = NetworkInfoProvider.class.getSimpleName();

    /**
     * Fields that are never set remain absent and reach SqlHelper.putValue as null.
     */
    private final Map<RoamingField, Object> values = new EnumMap<RoamingField, Object>(RoamingField.class);

    @SuppressLint("MissingPermission")
    public NetworkInfoProvider(TelephonyManager telephonyManager) {
        // Set before anything that may throw, so a denied permission still yields false and an
        // unknown network type.
        values.put(RoamingField.CI_POPULATED, false);
        values.put(RoamingField.NETWORK_TYPE_INT, TelephonyManager.NETWORK_TYPE_UNKNOWN);
        values.put(RoamingField.NETWORK_TYPE, NetworkTypeMapper.getNetworkTypeName(TelephonyManager.NETWORK_TYPE_UNKNOWN));
        try {
            int networkType = telephonyManager.getNetworkType();
            values.put(RoamingField.NETWORK_TYPE_INT, networkType);
            values.put(RoamingField.NETWORK_TYPE, NetworkTypeMapper.getNetworkTypeName(networkType));
        } catch (SecurityException e) {
            Logger.logError(TAG, e, "no permission to read the network type");
        }
        // Network and SIM operator codes and names are stored side by side under separate columns;
        // nothing here compares them.
        values.put(RoamingField.NETWORK_ID, telephonyManager.getNetworkOperator());
        values.put(RoamingField.NETWORK_ID_SIM, telephonyManager.getSimOperator());
        values.put(RoamingField.NETWORK_NAME, telephonyManager.getNetworkOperatorName());
        values.put(RoamingField.NETWORK_NAME_SIM, telephonyManager.getSimOperatorName());
        values.put(RoamingField.IS_NETWORK_ROAMING, telephonyManager.isNetworkRoaming());
        // The cell location is read before the cell info list, so a registered cell found later
        // overwrites GSM_LAC, GSM_CID and the CDMA ids with its identity values. An exception in
        // the first call skips the second.
        try {
            readCellLocation(telephonyManager.getCellLocation());
            // getAllCellInfo is used only above API 16; on older devices only the legacy cell
            // location fills the cell fields.
            if (Build.VERSION.SDK_INT > 16) {
                readRegisteredCell(telephonyManager.getAllCellInfo());
            }
        } catch (SecurityException e) {
            Logger.logError(TAG, e, "no permission to read the cell");
        }
    }

    private void readCellLocation(CellLocation cellLocation) {
        // Any other CellLocation subclass, or null, adds nothing, since instanceof is false for
        // null.
        if (cellLocation instanceof GsmCellLocation) {
            GsmCellLocation gsm = (GsmCellLocation) cellLocation;
            values.put(RoamingField.GSM_LAC, gsm.getLac());
            values.put(RoamingField.GSM_CID, gsm.getCid());
        } else if (cellLocation instanceof CdmaCellLocation) {
            CdmaCellLocation cdma = (CdmaCellLocation) cellLocation;
            values.put(RoamingField.CDMA_NET_ID, cdma.getNetworkId());
            values.put(RoamingField.CDMA_SYS_ID, cdma.getSystemId());
            values.put(RoamingField.CDMA_BSID, cdma.getBaseStationId());
            // Base station latitude and longitude are stored as the raw integers the platform
            // returns.
            values.put(RoamingField.CDMA_LAT, cdma.getBaseStationLatitude());
            values.put(RoamingField.CDMA_LNG, cdma.getBaseStationLongitude());
        }
    }

    @SuppressLint("NewApi")
    private void readRegisteredCell(List<CellInfo> cells) {
        // A null list leaves CI_POPULATED false.
        if (cells == null) {
            return;
        }
        for (CellInfo cell : cells) {
            // Unregistered cells are skipped; only a cell the device is registered on is recorded.
            if (!cell.isRegistered()) {
                continue;
            }
            if (cell instanceof CellInfoGsm) {
                CellInfoGsm gsm = (CellInfoGsm) cell;
                values.put(RoamingField.GSM_LAC, gsm.getCellIdentity().getLac());
                values.put(RoamingField.GSM_CID, gsm.getCellIdentity().getCid());
                values.put(RoamingField.CS_GSM_DBM, gsm.getCellSignalStrength().getDbm());
            } else if (cell instanceof CellInfoLte) {
                CellInfoLte lte = (CellInfoLte) cell;
                values.put(RoamingField.LTE_TAC, lte.getCellIdentity().getTac());
                values.put(RoamingField.LTE_PCI, lte.getCellIdentity().getPci());
                values.put(RoamingField.LTE_CI, lte.getCellIdentity().getCi());
                values.put(RoamingField.CS_LTE_DBM, lte.getCellSignalStrength().getDbm());
            } else if (cell instanceof CellInfoCdma) {
                CellInfoCdma cdma = (CellInfoCdma) cell;
                values.put(RoamingField.CDMA_NET_ID, cdma.getCellIdentity().getNetworkId());
                values.put(RoamingField.CDMA_SYS_ID, cdma.getCellIdentity().getSystemId());
                values.put(RoamingField.CDMA_BSID, cdma.getCellIdentity().getBasestationId());
                values.put(RoamingField.CDMA_LAT, cdma.getCellIdentity().getLatitude());
                values.put(RoamingField.CDMA_LNG, cdma.getCellIdentity().getLongitude());
                values.put(RoamingField.CS_CDMA_DBM, cdma.getCellSignalStrength().getCdmaDbm());
                values.put(RoamingField.CS_CDMA_ASU, cdma.getCellSignalStrength().getAsuLevel());
                values.put(RoamingField.CS_CDMA_ECIO, cdma.getCellSignalStrength().getCdmaEcio());
                values.put(RoamingField.CS_EVDO_DBM, cdma.getCellSignalStrength().getEvdoDbm());
            } else if (Build.VERSION.SDK_INT > 17 && cell instanceof CellInfoWcdma) {
                CellInfoWcdma wcdma = (CellInfoWcdma) cell;
                values.put(RoamingField.WCDMA_LAC, wcdma.getCellIdentity().getLac());
                values.put(RoamingField.WCDMA_CID, wcdma.getCellIdentity().getCid());
                values.put(RoamingField.CS_WCDMA_DBM, wcdma.getCellSignalStrength().getDbm());
            } else {
                // A registered cell of an unhandled type does not end the search, so a later
                // registered cell may still be recorded.
                continue;
            }
            // Reached only after one of the branches stored a cell, and returning here makes the
            // first matching registered cell win. For example, given a registered LTE entry
            // followed by a registered GSM entry, only the LTE fields and CS_LTE_DBM are filled.
            values.put(RoamingField.CI_POPULATED, true);
            return;
        }
    }

    public Object getValue(RoamingField field) {
        return values.get(field);
    }

    @Override
    public ContentValues toContentValues(ContentValues contentValues) {
        // Iterates every enum constant, so each column is emitted, even the ones never set.
        for (RoamingField field : RoamingField.values()) {
            SqlHelper.putValue(contentValues, field.getColumnName(), values.get(field));
        }
        return contentValues;
    }

    @Override
    public EventScheduler.Event getEvent() {
        return EventScheduler.Event.EMPTY;
    }

    /**
     * Column names are the constant names, and getAddedInVersion reports 3000000 for every field.
     * WCDMA and LTE columns come only from the cell info list, while GSM and CDMA ids may come
     * from either source.
     */
    public enum RoamingField implements ColumnDefinition {
        NETWORK_TYPE(String.class, 3000000),
        NETWORK_TYPE_INT(Integer.class, 3000000),
        CI_POPULATED(Boolean.class, 3000000),
        GSM_LAC(Integer.class, 3000000),
        GSM_CID(Integer.class, 3000000),
        WCDMA_LAC(Integer.class, 3000000),
        WCDMA_CID(Integer.class, 3000000),
        LTE_TAC(Integer.class, 3000000),
        LTE_PCI(Integer.class, 3000000),
        LTE_CI(Integer.class, 3000000),
        CDMA_NET_ID(Integer.class, 3000000),
        CDMA_SYS_ID(Integer.class, 3000000),
        CDMA_BSID(Integer.class, 3000000),
        CDMA_LAT(Integer.class, 3000000),
        CDMA_LNG(Integer.class, 3000000),
        CS_GSM_DBM(Integer.class, 3000000),
        CS_WCDMA_DBM(Integer.class, 3000000),
        CS_LTE_DBM(Integer.class, 3000000),
        CS_CDMA_DBM(Integer.class, 3000000),
        CS_CDMA_ASU(Integer.class, 3000000),
        CS_CDMA_ECIO(Integer.class, 3000000),
        CS_EVDO_DBM(Integer.class, 3000000),
        NETWORK_ID(String.class, 3000000),
        NETWORK_ID_SIM(String.class, 3000000),
        NETWORK_NAME(String.class, 3000000),
        NETWORK_NAME_SIM(String.class, 3000000),
        IS_NETWORK_ROAMING(Boolean.class, 3000000);

        final Class type;
        final int version;

        RoamingField(Class type, int version) {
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
