package com.raltatia.datacollection.bundles;

/**
 * Cell network state values of a snapshot.
 */
interface CellSnapshot {
    /**
     * Returns LAC, TAC or CDMA network id.
     */
    int getLac();

    /**
     * Returns Primary Scrambling Code or Physical Cell Id or Sid as reported by radio.
     */
    int getPsc();

    int getCid();

    int getSignalDbm();

    /**
     * Both shown implementations compute this with SignalMath.toSignalPercent, so it lies within
     * 0-100.
     */
    int getSignalStrengthPercent();

    int getStrengthBars();

    String getNetworkType();

    String getNetworkId();
}
