/*
 * Exposes the settings read from the parsed configuration: ping and latency limits, transfer
 * thread counts, durations split into background and foreground, timeouts, core and speed-test
 * delays and periods at several rates, Wi-Fi scan and one-shot speed-test settings, and a meta id.
 * Only getLatencyThreshold takes an argument, so its threshold can differ per network type.
 */
package com.raltatia.datacollection.remoteconfig;

/**
 * Read-only view of the parsed configuration.
 */
public interface ConfigSettings {
    int getLatencyThreshold(int networkType);
    int getPingTimeout();
    int getDownloadThreads();
    int getUploadThreads();
    int getDownloadDurationBg();
    int getDownloadDurationFg();
    int getUploadDurationBg();
    int getUploadDurationFg();
    int getDownloadTimeout();
    int getUploadTimeout();
    int getTargetDtDeltaInterval();
    int getCoreDelayFastest();
    int getCorePeriodFastest();
    /**
     * This name and getSpeedOneshotDelayMs state milliseconds; the other getters carry no unit in
     * their names.
     */
    int getMinimumWifiscanIntervalMs();
    boolean isWifiscanEnabled();
    boolean isSpeedOneshotEnabled();
    int getSpeedOneshotDelayMs();
    int getCoreDelayFaster();
    int getCorePeriodFaster();
    int getCoreDelayStandard();
    int getCorePeriodStandard();
    int getSpeedCellDelay();
    int getSpeedCellPeriod();
    int getSpeedWifiDelay();
    int getSpeedWifiPeriod();
    boolean isCoreEnabled();
    boolean isSpeedCellEnabled();
    boolean isSpeedWifiEnabled();
    int getTestLength();
    int getNumPings();
    int getPingWaitTime();
    int getPingMaxDuration();
    int getMetaId();
}
