/*
 * Reads one cell's state from the measurement providers of a CellInfo, which are looked up once
 * when the object is built. Most getters choose a provider field by the radio technology that
 * NetworkTypeMapper derives from NETWORK_TYPE_INT. On API 17 and later, a set CI_POPULATED flag
 * also selects the cell-info fields. A missing provider gives -1, 0, "" or an UNKNOWN constant
 * instead of a value. Percent and bars come from getSignalDbm through a per-technology offset and
 * then SignalMath, and bars also need the service state to be in service.
 */
package com.raltatia.datacollection.bundles;

import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.ServiceState;

import com.raltatia.datacollection.helpers.MiscUtils;
import com.raltatia.datacollection.helpers.NetworkTypeMapper;
import com.raltatia.datacollection.measurements.CellInfo;
import com.raltatia.datacollection.measurements.contracts.MeasurementComponent;
import com.raltatia.datacollection.measurements.checks.CellIdentityProvider;
import com.raltatia.datacollection.measurements.checks.GsmSignalProvider;
import com.raltatia.datacollection.measurements.checks.NetworkInfoProvider;
import com.raltatia.datacollection.measurements.checks.PhoneStateProvider;
import com.raltatia.datacollection.measurements.checks.ServiceStateProvider;
import com.raltatia.datacollection.measurements.checks.SignalStateProvider;

public class NetworkStateReader implements CellSnapshot {

    /**
     * Each provider field is null when the CellInfo holds no measurement of that type.
     */
    NetworkInfoProvider networkInfo;
    GsmSignalProvider gsmSignal;
    SignalStateProvider signalState;
    PhoneStateProvider phoneState;
    ServiceStateProvider serviceState;
    CellIdentityProvider cellIdentity;

    /**
     * Each provider is resolved only here.
     */
    public NetworkStateReader(CellInfo cellInfo) {
        this.networkInfo = findMeasurement(cellInfo, NetworkInfoProvider.class);
        this.gsmSignal = findMeasurement(cellInfo, GsmSignalProvider.class);
        this.signalState = findMeasurement(cellInfo, SignalStateProvider.class);
        this.phoneState = findMeasurement(cellInfo, PhoneStateProvider.class);
        this.serviceState = findMeasurement(cellInfo, ServiceStateProvider.class);
        this.cellIdentity = findMeasurement(cellInfo, CellIdentityProvider.class);
    }

    /**
     * Class.cast passes null through and throws ClassCastException for an object of another type;
     * the raw Class parameter is why the cast to T is unchecked.
     */
    @SuppressWarnings("unchecked")
    private <T extends MeasurementComponent> T findMeasurement(CellInfo cellInfo, Class type) {
        return (T) type.cast(cellInfo.getMeasurement(type));
    }

    /**
     * Hands null to MiscUtils when cellIdentity is absent, leaving the result to that helper.
     */
    String getWifiString(CellIdentityProvider.MeasurementKey key) {
        return MiscUtils.asString(cellIdentity == null ? null : cellIdentity.getValue(key));
    }

    int getWifiInt(CellIdentityProvider.MeasurementKey key) {
        return MiscUtils.asInt(cellIdentity == null ? null : cellIdentity.getValue(key));
    }

    /**
     * The LAC/TAC per technology. The cast at the next step unboxes NETWORK_TYPE_INT, so it
     * expects that value whenever networkInfo exists.
     */
    @Override
    public int getLac() {
        int result;
        if (networkInfo == null) {
            result = -1;
        } else {
            int networkType = (int) networkInfo.getValue(NetworkInfoProvider.RoamingField.NETWORK_TYPE_INT);
            // With cell-info data on API 17 or later the per-technology field is used. Otherwise
            // WCDMA and LTE both read GSM_LAC and the rest go through getLacByType.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && (boolean) networkInfo.getValue(NetworkInfoProvider.RoamingField.CI_POPULATED)) {
                result = getLacByType(networkType);
            } else {
                switch (NetworkTypeMapper.getRadioTechnology(networkType)) {
                    case WCDMA:
                        result = getNetworkInfoInt(NetworkInfoProvider.RoamingField.GSM_LAC);
                        break;
                    case LTE:
                        result = getNetworkInfoInt(NetworkInfoProvider.RoamingField.GSM_LAC);
                        break;
                    default:
                        result = getLacByType(networkType);
                }
            }
        }
        return result;
    }

    /**
     * UNKNOWN, GSM and any unlisted technology read GSM_LAC; EVDO and CDMA share CDMA_NET_ID.
     */
    private Integer getLacByType(int networkType) {
        Integer result;
        switch (NetworkTypeMapper.getRadioTechnology(networkType)) {
            case WCDMA:
                result = getNetworkInfoInt(NetworkInfoProvider.RoamingField.WCDMA_LAC);
                break;
            case LTE:
                result = getNetworkInfoInt(NetworkInfoProvider.RoamingField.LTE_TAC);
                break;
            case UNKNOWN:
                result = getNetworkInfoInt(NetworkInfoProvider.RoamingField.GSM_LAC);
                break;
            case EVDO:
                result = getNetworkInfoInt(NetworkInfoProvider.RoamingField.CDMA_NET_ID);
                break;
            case GSM:
                result = getNetworkInfoInt(NetworkInfoProvider.RoamingField.GSM_LAC);
                break;
            case CDMA:
                result = getNetworkInfoInt(NetworkInfoProvider.RoamingField.CDMA_NET_ID);
                break;
            default:
                result = getNetworkInfoInt(NetworkInfoProvider.RoamingField.GSM_LAC);
        }
        return result;
    }

    /**
     * WCDMA is not listed, so it takes the default of -1, like GSM and UNKNOWN; EVDO and CDMA
     * share CDMA_SYS_ID.
     */
    @Override
    public int getPsc() {
        int result;
        if (networkInfo == null) {
            result = -1;
        } else {
            int networkType = (int) networkInfo.getValue(NetworkInfoProvider.RoamingField.NETWORK_TYPE_INT);
            switch (NetworkTypeMapper.getRadioTechnology(networkType)) {
                case LTE:
                    result = getNetworkInfoInt(NetworkInfoProvider.RoamingField.LTE_PCI);
                    break;
                case UNKNOWN:
                    result = -1;
                    break;
                case EVDO:
                    result = getNetworkInfoInt(NetworkInfoProvider.RoamingField.CDMA_SYS_ID);
                    break;
                case GSM:
                    result = -1;
                    break;
                case CDMA:
                    result = getNetworkInfoInt(NetworkInfoProvider.RoamingField.CDMA_SYS_ID);
                    break;
                default:
                    result = -1;
            }
        }
        return result;
    }

    /**
     * GSM, LTE, EVDO and CDMA each have a case; WCDMA reaches the default branch.
     */
    @Override
    public int getCid() {
        int result;
        if (networkInfo == null) {
            result = -1;
        } else {
            int networkType = (int) networkInfo.getValue(NetworkInfoProvider.RoamingField.NETWORK_TYPE_INT);
            switch (NetworkTypeMapper.getRadioTechnology(networkType)) {
                case LTE:
                    result = getNetworkInfoInt(NetworkInfoProvider.RoamingField.LTE_CI);
                    break;
                case UNKNOWN:
                    result = -1;
                    break;
                case EVDO:
                    result = getNetworkInfoInt(NetworkInfoProvider.RoamingField.CDMA_BSID);
                    break;
                case GSM:
                    result = getNetworkInfoInt(NetworkInfoProvider.RoamingField.GSM_CID);
                    break;
                case CDMA:
                    result = getNetworkInfoInt(NetworkInfoProvider.RoamingField.CDMA_BSID);
                    break;
                default:
                    // In the default branch, WCDMA with CI_POPULATED set reads WCDMA_CID; any
                    // other technology, or WCDMA without it, gives -1.
                    result = NetworkTypeMapper.getRadioTechnology(networkType) == NetworkTypeMapper.RadioTechnology.WCDMA && (boolean) networkInfo.getValue(NetworkInfoProvider.RoamingField.CI_POPULATED)
                            ? getNetworkInfoInt(NetworkInfoProvider.RoamingField.WCDMA_CID)
                            : -1;
            }
        }
        return result;
    }

    /**
     * The first three characters of the network id as a number: "23415" gives 234. A shorter id or
     * a non-numeric prefix gives 0.
     */
    int getMcc() {
        int mcc = 0;
        String networkId = getNetworkId();
        if (networkId != null && networkId.length() >= 3) {
            try {
                mcc = Integer.parseInt(networkId.substring(0, 3));
            } catch (Exception ignored) {
            }
        }
        return mcc;
    }

    private int getGsmInt(GsmSignalProvider.GsmSignalKey key) {
        return MiscUtils.asInt(gsmSignal == null ? null : gsmSignal.getValue(key));
    }

    /**
     * "" without networkInfo; otherwise the raw value, which may be null, and callers then fall
     * back to the SIM field.
     */
    private String getNetworkInfoString(NetworkInfoProvider.RoamingField key) {
        return networkInfo == null ? "" : (String) networkInfo.getValue(key);
    }

    private Integer getNetworkInfoInt(NetworkInfoProvider.RoamingField key) {
        return MiscUtils.asInt(networkInfo == null ? null : networkInfo.getValue(key));
    }

    /**
     * Prefers NETWORK_ID and uses NETWORK_ID_SIM only when it is null. Without networkInfo the
     * first read is "", so "" is returned.
     */
    @Override
    public String getNetworkId() {
        return getNetworkInfoString(NetworkInfoProvider.RoamingField.NETWORK_ID) != null
                ? getNetworkInfoString(NetworkInfoProvider.RoamingField.NETWORK_ID)
                : getNetworkInfoString(NetworkInfoProvider.RoamingField.NETWORK_ID_SIM);
    }

    long getTimestamp() {
        // 0 without a PhoneStateProvider.
        return phoneState == null ? 0 : phoneState.getTimestamp();
    }

    @Override
    public int getSignalDbm() {
        int result;
        // Without networkInfo, or with a null network type, the result is 0.
        if(networkInfo == null || networkInfo.getValue(NetworkInfoProvider.RoamingField.NETWORK_TYPE_INT) == null){
            result = 0;
        }
        else {
            int networkType = (int) networkInfo.getValue(NetworkInfoProvider.RoamingField.NETWORK_TYPE_INT);
            // Cell-info dBm fields are used only on API 17 and later with CI_POPULATED set; the
            // else branch reads everything from gsmSignal.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && (boolean) networkInfo.getValue(NetworkInfoProvider.RoamingField.CI_POPULATED)) {
                switch (NetworkTypeMapper.getRadioTechnology(networkType)) {
                    case WCDMA:
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            // On API 19 and later a CS_WCDMA_DBM above -113 and at most -2 is
                            // taken as is, e.g. -85. -1 or -113 falls back to GSM_SIGNAL_STRENGTH
                            // in ASU: 12 gives 12 * 2 - 113 = -89.
                            result = getNetworkInfoInt(NetworkInfoProvider.RoamingField.CS_WCDMA_DBM) <= -2 && getNetworkInfoInt(NetworkInfoProvider.RoamingField.CS_WCDMA_DBM) > -113
                                    ? getNetworkInfoInt(NetworkInfoProvider.RoamingField.CS_WCDMA_DBM)
                                    : getGsmInt(GsmSignalProvider.GsmSignalKey.GSM_SIGNAL_STRENGTH) * 2 - 113;
                        } else {
                            result = getGsmInt(GsmSignalProvider.GsmSignalKey.GSM_SIGNAL_STRENGTH) * 2 - 113;
                        }
                        break;
                    case LTE:
                        result = getGsmInt(GsmSignalProvider.GsmSignalKey.LTE_RSRP);
                        // -1 from the RSRP reading counts as no value and switches to CS_LTE_DBM.
                        if (result == -1) {
                            result = getNetworkInfoInt(NetworkInfoProvider.RoamingField.CS_LTE_DBM);
                        }
                        break;
                    case UNKNOWN:
                        // UNKNOWN reads the EVDO field, as EVDO itself does.
                        result = getNetworkInfoInt(NetworkInfoProvider.RoamingField.CS_EVDO_DBM);
                        break;
                    case EVDO:
                        result = getNetworkInfoInt(NetworkInfoProvider.RoamingField.CS_EVDO_DBM);
                        break;
                    case GSM:
                        // A CS_GSM_DBM below -1 is used; -1 or above falls back to the ASU
                        // conversion: 20 gives -73.
                        result = getNetworkInfoInt(NetworkInfoProvider.RoamingField.CS_GSM_DBM) < -1
                                ? getNetworkInfoInt(NetworkInfoProvider.RoamingField.CS_GSM_DBM)
                                : getGsmInt(GsmSignalProvider.GsmSignalKey.GSM_SIGNAL_STRENGTH) * 2 - 113;
                        break;
                    case CDMA:
                        result = getNetworkInfoInt(NetworkInfoProvider.RoamingField.CS_CDMA_DBM);
                        break;
                    default:
                        result = 0;
                }
            } else {
                // Without cell-info data, WCDMA, GSM and unlisted technologies convert ASU to dBm,
                // while LTE, EVDO/UNKNOWN and CDMA read dBm keys of gsmSignal.
                switch (NetworkTypeMapper.getRadioTechnology(networkType)) {
                    case WCDMA:
                        result = getGsmInt(GsmSignalProvider.GsmSignalKey.GSM_SIGNAL_STRENGTH) * 2 - 113;
                        break;
                    case LTE:
                        result = getGsmInt(GsmSignalProvider.GsmSignalKey.LTE_RSRP);
                        break;
                    case UNKNOWN:
                        result = getGsmInt(GsmSignalProvider.GsmSignalKey.EVDO_DBM);
                        break;
                    case EVDO:
                        result = getGsmInt(GsmSignalProvider.GsmSignalKey.EVDO_DBM);
                        break;
                    case GSM:
                        result = getGsmInt(GsmSignalProvider.GsmSignalKey.GSM_SIGNAL_STRENGTH) * 2 - 113;
                        break;
                    case CDMA:
                        result = getGsmInt(GsmSignalProvider.GsmSignalKey.CDMA_DBM);
                        break;
                    default:
                        result = getGsmInt(GsmSignalProvider.GsmSignalKey.GSM_SIGNAL_STRENGTH) * 2 - 113;
                }
            }
        }
        return result;
    }

    int getNetworkConnectionType() {
        // Unlike isWifiConnected, this reads serviceState with no null check, so it needs a
        // ServiceStateProvider in the CellInfo.
        return serviceState.getValue();
    }

    boolean isRoaming() {
        // The roaming flag is read as a nullable Boolean; absent provider or flag means false.
        return serviceState != null && serviceState.getRoaming() != null && serviceState.getRoaming();
    }

    boolean isWifiConnected() {
        return serviceState != null && serviceState.getValue() == ConnectivityManager.TYPE_WIFI;
    }

    NetworkTypeMapper.NetworkGeneration getNetworkGeneration() {
        // A missing provider or type gives UNKNOWN instead of a mapped generation.
        Object networkType = networkInfo == null ? null : networkInfo.getValue(NetworkInfoProvider.RoamingField.NETWORK_TYPE_INT);
        return networkType == null ? NetworkTypeMapper.NetworkGeneration.UNKNOWN : NetworkTypeMapper.getNetworkGeneration((int) networkType);
    }

    /**
     * The scale the signal is shown on: the generation of the network in service, OUT_OF_SERVICE
     * without one.
     */
    NetworkTypeMapper.SignalStrengthType getStrengthType() {
        // THREE_POINT5_G shares the THREE_G scale; any other status, including UNKNOWN from
        // getServiceState, gives OUT_OF_SERVICE.
        switch (getServiceState()) {
            case TWO_G:
                return NetworkTypeMapper.SignalStrengthType.TWO_G;
            case THREE_G:
            case THREE_POINT5_G:
                return NetworkTypeMapper.SignalStrengthType.THREE_G;
            case FOUR_G:
                return NetworkTypeMapper.SignalStrengthType.FOUR_G;
            default:
                return NetworkTypeMapper.SignalStrengthType.OUT_OF_SERVICE;
        }
    }

    @Override
    public String getNetworkType() {
        String result;
        if (signalState == null) {
            result = "";
        } else {
            Object state = signalState.getValue(SignalStateProvider.SignalStateKey.SS_STATE);
            // Empty unless the state is STATE_IN_SERVICE and networkInfo is present; its network
            // type must then be non-null.
            result = state == null || (int) state != ServiceState.STATE_IN_SERVICE || networkInfo == null
                    ? ""
                    : NetworkTypeMapper.getNetworkTypeName((int) networkInfo.getValue(NetworkInfoProvider.RoamingField.NETWORK_TYPE_INT));
        }
        return result;
    }

    /**
     * The dBm offset per technology: 140 for LTE, EVDO and CDMA, 113 for all others and when the
     * type is missing.
     */
    private int getSignalOffset() {
        int result;
        if (networkInfo == null) {
            result = 113;
        } else {
            Integer networkType = (Integer) networkInfo.getValue(NetworkInfoProvider.RoamingField.NETWORK_TYPE_INT);
            if (networkType == null) {
                result = 113;
            } else {
                switch (NetworkTypeMapper.getRadioTechnology(networkType)) {
                    case WCDMA:
                        result = 113;
                        break;
                    case LTE:
                        result = 140;
                        break;
                    case UNKNOWN:
                        result = 113;
                        break;
                    case EVDO:
                        result = 140;
                        break;
                    case GSM:
                        result = 113;
                        break;
                    case CDMA:
                        result = 140;
                        break;
                    default:
                        result = 113;
                        break;
                }
            }
        }
        return result;
    }

    @Override
    public int getSignalStrengthPercent() {
        // maps the dBm value linearly onto an ASU-like range from 1 to 32
        int signalOffset = getSignalOffset();
        // For LTE at -100 dBm: (40 / 140) * 31 + 1 ≈ 9.86, which gives 66%. A dBm equal to -offset
        // gives 1 and 0%; dBm 0 gives 32 and 100%. Without networkInfo the signal is unknown: 0%.
        return networkInfo == null ? 0 : SignalMath.toSignalPercent((float) (((getSignalDbm() + signalOffset) * 1.0 / signalOffset) * 31.0 + 1.0));
    }

    String getNetworkName() {
        // Prefers NETWORK_NAME, falling back to NETWORK_NAME_SIM when it is null; without
        // networkInfo the result is "".
        return getNetworkInfoString(NetworkInfoProvider.RoamingField.NETWORK_NAME) != null
                ? getNetworkInfoString(NetworkInfoProvider.RoamingField.NETWORK_NAME)
                : getNetworkInfoString(NetworkInfoProvider.RoamingField.NETWORK_NAME_SIM);
    }

    NetworkTypeMapper.NetworkStatus getServiceState() {
        NetworkTypeMapper.NetworkStatus result;
        // UNKNOWN unless both providers and both the network type and the SS_STATE value are
        // present.
        if (networkInfo == null || signalState == null) {
            result = NetworkTypeMapper.NetworkStatus.UNKNOWN;
        } else {
            Object networkType = networkInfo.getValue(NetworkInfoProvider.RoamingField.NETWORK_TYPE_INT);
            Object state = signalState.getValue(SignalStateProvider.SignalStateKey.SS_STATE);
            result = networkType == null || state == null
                    ? NetworkTypeMapper.NetworkStatus.UNKNOWN
                    : NetworkTypeMapper.getServiceState((int) networkType, (int) state);
        }
        return result;
    }

    /**
     * 0 bars without either provider or when SS_STATE is not STATE_IN_SERVICE.
     */
    @Override
    public int getStrengthBars() {
        int result;
        if (signalState == null || networkInfo == null) {
            result = 0;
        } else {
            // The sum is halved in integer arithmetic before becoming a float. LTE at -100 dBm
            // gives (-100 + 140) / 2 = 20, which is 6 bars. GSM at -93 gives 20 / 2 = 10, which is
            // 4 bars. A sum of 21 also gives 10.
            float asu = (getSignalDbm() + getSignalOffset()) / 2;
            Integer state = (Integer) signalState.getValue(SignalStateProvider.SignalStateKey.SS_STATE);
            result = state == null || state != ServiceState.STATE_IN_SERVICE
                    ? 0
                    : SignalMath.toStrengthBars(asu);
        }
        return result;
    }

    public NetworkTypeMapper.RadioTechnology getRadioTechnology() {
        // The cast unboxes NETWORK_TYPE_INT, so the value must be set whenever networkInfo exists.
        return networkInfo == null ? NetworkTypeMapper.RadioTechnology.UNKNOWN : NetworkTypeMapper.getRadioTechnology((int) networkInfo.getValue(NetworkInfoProvider.RoamingField.NETWORK_TYPE_INT));
    }
}
