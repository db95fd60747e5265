package com.raltatia.datacollection.bundles;

public class SignalMath {
    /**
     * Returns strength bars for an ASU value.
     */
    static int toStrengthBars(float asu) {
        // Thresholds 2, 3, 6, 8, 14 and 18 ASU step from 1 to 6 bars; for example, 15 ASU gives 5
        // bars. Negative values give 0, and values above 90 give 6.
        int result = 0;
        if (asu < 0) {
            result = 0;
        } else if (asu > 90) {
            result = 6;
        } else if (asu < 2) {
            result = 0;
        } else if (asu < 3) {
            result = 1;
        } else if (asu < 6) {
            result = 2;
        } else if (asu < 8) {
            result = 3;
        } else if (asu < 14) {
            result = 4;
        } else if (asu < 18) {
            result = 5;
        } else {
            result = 6;
        }
        return result;
    }

    /**
     * Returns signal quality in percentage based on an ASU value.
     * @return within 0-100 range where int 100 signifies 100% signal quality
     */
    static int toSignalPercent(float asu) {
        int signalQuality;
        double signalQualityValue;
        if (asu < 1)
            signalQuality = 0;
        else {
            // The factor equals 100 / log10(32), so ASU 32 gives 100%; ASU 8 gives 60%.
            signalQualityValue = 66.438561898 * Math.log10(asu);
            signalQuality = (int) Math.round(Math.max(0.0, Math.min(signalQualityValue, 100.0)));
        }
        return signalQuality;
    }
}
