/*
 * Translates Android telephony integer codes into labels and enums. Network types map to a display
 * name, a generation, a status and a radio technology; a service state combined with a network
 * type maps to a status; and phone types map to a name. Each mapping is a static switch with no
 * shared state. For the name methods, unlisted codes fall back to the number as text, and for the
 * enum methods they fall back to UNKNOWN. The mappings differ case by case: for example, HSPAP is
 * THREE_G_P as a generation but THREE_POINT5_G as a status.
 */
package com.raltatia.datacollection.helpers;

import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

public class NetworkTypeMapper {

    /**
     * Returns a fixed label for each listed code. Any other value, such as 99, comes back as its
     * decimal digits, "99", so the result is never null.
     */
    public static String getNetworkTypeName(int networkType) {
        String description;
        switch (networkType) {
            // NETWORK_TYPE_UNKNOWN yields the word "unknown", not its numeric value.
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                description = "unknown";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                description = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                description = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                description = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                description = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                description = "EVDO 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                description = "EVDO A";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                description = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                description = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                description = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                description = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                description = "iDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                description = "EVDO B";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                description = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                description = "eHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                description = "HSPAP";
                break;
            // GSM, TD SCDMA and IWLAN have names here but no case in getNetworkGeneration or
            // getRadioTechnology, so those two methods give UNKNOWN for them.
            case TelephonyManager.NETWORK_TYPE_GSM:
                description = "GSM";
                break;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                description = "TD SCDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                description = "IWLAN";
                break;
            default:
                description = "" + networkType;
        }
        return description;
    }

    /**
     * EDGE alone is TWO_G_P, and HSDPA, HSUPA, HSPA, EVDO B, eHRPD and HSPAP are THREE_G_P. GPRS,
     * CDMA, 1xRTT and iDEN are TWO_G, while UMTS, EVDO 0 and EVDO A are THREE_G.
     */
    public static NetworkGeneration getNetworkGeneration(int networkType) {
        NetworkGeneration networkGeneration;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                networkGeneration = NetworkGeneration.UNKNOWN;
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkGeneration = NetworkGeneration.TWO_G;
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkGeneration = NetworkGeneration.TWO_G_P;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkGeneration = NetworkGeneration.THREE_G;
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkGeneration = NetworkGeneration.TWO_G;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkGeneration = NetworkGeneration.THREE_G;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkGeneration = NetworkGeneration.THREE_G;
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networkGeneration = NetworkGeneration.TWO_G;
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkGeneration = NetworkGeneration.THREE_G_P;
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkGeneration = NetworkGeneration.THREE_G_P;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkGeneration = NetworkGeneration.THREE_G_P;
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkGeneration = NetworkGeneration.TWO_G;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                networkGeneration = NetworkGeneration.THREE_G_P;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                // LTE is the only network type placed in FOUR_G.
                networkGeneration = NetworkGeneration.FOUR_G;
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkGeneration = NetworkGeneration.THREE_G_P;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkGeneration = NetworkGeneration.THREE_G_P;
                break;
            // GSM, TD SCDMA, IWLAN and every unlisted code share UNKNOWN with
            // NETWORK_TYPE_UNKNOWN, so the result cannot tell them apart.
            default:
                networkGeneration = NetworkGeneration.UNKNOWN;
        }
        return networkGeneration;
    }

    /**
     * Groups network types more coarsely than getNetworkGeneration does. EDGE is plain TWO_G, and
     * HSDPA, HSUPA, HSPA, EVDO B and eHRPD are THREE_G, while HSPAP alone gets THREE_POINT5_G.
     */
    public static NetworkStatus getNetworkStatus(int networkType) {
        NetworkStatus networkStatus;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                networkStatus = NetworkStatus.UNKNOWN;
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkStatus = NetworkStatus.TWO_G;
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkStatus = NetworkStatus.TWO_G;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkStatus = NetworkStatus.THREE_G;
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkStatus = NetworkStatus.TWO_G;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkStatus = NetworkStatus.THREE_G;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkStatus = NetworkStatus.THREE_G;
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networkStatus = NetworkStatus.TWO_G;
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkStatus = NetworkStatus.THREE_G;
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkStatus = NetworkStatus.THREE_G;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkStatus = NetworkStatus.THREE_G;
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkStatus = NetworkStatus.TWO_G;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                networkStatus = NetworkStatus.THREE_G;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkStatus = NetworkStatus.FOUR_G;
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkStatus = NetworkStatus.THREE_G;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkStatus = NetworkStatus.THREE_POINT5_G;
                break;
            // IWLAN gets its own status here, unlike in getNetworkGeneration and
            // getRadioTechnology, where it falls to UNKNOWN.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                networkStatus = NetworkStatus.IWLAN;
                break;
            default:
                networkStatus = NetworkStatus.UNKNOWN;
                break;
        }
        return networkStatus;
    }

    /**
     * The service state takes priority. Out of service, emergency only and power off each return
     * their own status whatever the network type, and only in-service or an unrecognised state
     * falls through to getNetworkStatus. Example: LTE with STATE_POWER_OFF gives CELL_RADIO_OFF,
     * while LTE with STATE_IN_SERVICE gives FOUR_G.
     */
    public static NetworkStatus getServiceState(int networkType, int serviceState) {
        NetworkStatus status;

        switch (serviceState) {
            case ServiceState.STATE_OUT_OF_SERVICE:
                status = NetworkStatus.OUT_OF_SERVICE;
                break;
            case ServiceState.STATE_EMERGENCY_ONLY:
                status = NetworkStatus.EMERGENCY_CALLS_ONLY;
                break;
            case ServiceState.STATE_POWER_OFF:
                status = NetworkStatus.CELL_RADIO_OFF;
                break;
            // STATE_IN_SERVICE shares the default branch, so an unrecognised state value is
            // treated as in service.
            case ServiceState.STATE_IN_SERVICE:
            default:
                status = getNetworkStatus(networkType);
                break;
        }
        return status;
    }

    /**
     * 1xRTT is CDMA and eHRPD is EVDO; iDEN maps to GSM. Unlisted codes are UNKNOWN.
     */
    public static RadioTechnology getRadioTechnology(int networkType) {
        RadioTechnology radioTechnology;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                radioTechnology = RadioTechnology.UNKNOWN;
                break;
            // GPRS and EDGE count as GSM here, yet the NETWORK_TYPE_GSM code itself has no case
            // and ends as UNKNOWN.
            case TelephonyManager.NETWORK_TYPE_GPRS:
                radioTechnology = RadioTechnology.GSM;
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                radioTechnology = RadioTechnology.GSM;
                break;
            // UMTS and the whole HSPA family, HSDPA, HSUPA, HSPA and HSPAP, all give WCDMA.
            case TelephonyManager.NETWORK_TYPE_UMTS:
                radioTechnology = RadioTechnology.WCDMA;
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                radioTechnology = RadioTechnology.CDMA;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                radioTechnology = RadioTechnology.EVDO;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                radioTechnology = RadioTechnology.EVDO;
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                radioTechnology = RadioTechnology.CDMA;
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                radioTechnology = RadioTechnology.WCDMA;
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                radioTechnology = RadioTechnology.WCDMA;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                radioTechnology = RadioTechnology.WCDMA;
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                radioTechnology = RadioTechnology.GSM;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                radioTechnology = RadioTechnology.EVDO;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                radioTechnology = RadioTechnology.LTE;
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                radioTechnology = RadioTechnology.EVDO;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                radioTechnology = RadioTechnology.WCDMA;
                break;

            // GSM, TD SCDMA and IWLAN, which getNetworkTypeName does name, reach this default.
            default:
                radioTechnology = RadioTechnology.UNKNOWN;
                break;
        }
        return radioTechnology;
    }

    /**
     * Names the phone radio type; an unlisted value comes back as its decimal text, as in
     * getNetworkTypeName.
     */
    public static String getPhoneTypeName(int phoneType) {
        String description;
        // PHONE_TYPE_NONE becomes "None", capitalised, unlike "unknown" in getNetworkTypeName.
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_CDMA:
                description = "CDMA";
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                description = "GSM";
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                description = "SIP";
                break;
            case TelephonyManager.PHONE_TYPE_NONE:
                description = "None";
                break;
            default:
                description = "" + phoneType;
        }
        return description;
    }

    /**
     * No method in this class returns CellType or SignalStrengthType.
     */
    public enum CellType {
        WCDMA, CDMA, GSM, UNKNOWN, LTE
    }

    public enum SignalStrengthType {
        OUT_OF_SERVICE, TWO_G, THREE_G, FOUR_G
    }

    public enum NetworkGeneration {
        UNKNOWN, TWO_G, TWO_G_P, THREE_G, THREE_G_P, FOUR_G
    }

    /**
     * The first three constants come only from getServiceState; getNetworkStatus produces the
     * rest.
     */
    public enum NetworkStatus {
        OUT_OF_SERVICE, EMERGENCY_CALLS_ONLY, CELL_RADIO_OFF, UNKNOWN, TWO_G, THREE_G, FOUR_G, THREE_POINT5_G, IWLAN
    }

    public enum RadioTechnology {UNKNOWN, EVDO, GSM, CDMA, WCDMA, LTE}
}
