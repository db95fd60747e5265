/*
 * Checks how SpeedTestStats turns per-host latency samples and cumulative transfer series into
 * ContentValues and speed figures. The tests use hand-built HostResult objects and series, so no
 * network is involved.
 */
package com.raltatia.datacollection.measurements.results;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SpeedTestStatsTest {

    /**
     * A sample of -1 counts as a failed ping, as the expectations below show; with no arguments,
     * the host has no samples at all.
     */
    private static SpeedTestStats.HostResult host(float... samples) {
        SpeedTestStats.HostResult host = new SpeedTestStats.HostResult();
        for (float sample : samples) {
            host.addSample(sample);
        }
        return host;
    }

    @Test
    public void latencyStatisticsLeaveOutFailedPingsWhereTheRulesSaySo() {
        SpeedTestStats stats = new SpeedTestStats();
        // Host 0 has three answers and one failure, host 1 has only failures, host 2 has no
        // samples, and there is no host 3.
        stats.setHosts(Arrays.asList(host(30, -1, 10, 20), host(-1, -1), host()));

        ContentValues values = stats.toContentValues(new ContentValues());

        // Mean, success and min count answered pings only; the median takes every sample.
        assertEquals(20f, values.getAsFloat("SP_HTTP_LAT_0_MEAN"), 0);
        assertEquals(15f, values.getAsFloat("SP_HTTP_LAT_0_MEDIAN"), 0);
        assertEquals(0.75f, values.getAsFloat("SP_HTTP_LAT_0_SUCC"), 0);
        assertEquals(10, (int) values.getAsInteger("SP_HTTP_LAT_0_MIN"));
        assertEquals(30, (int) values.getAsInteger("SP_HTTP_LAT_0_MAX"));
        assertEquals(4, (int) values.getAsInteger("SP_HTTP_LAT_0_NR"));
        // With nothing answered the figures are -1, while a host index past the list gives an
        // empty string instead.
        assertEquals(-1f, values.getAsFloat("SP_HTTP_LAT_1_MEAN"), 0);
        assertEquals(-1, (int) values.getAsInteger("SP_HTTP_LAT_1_MIN"));
        assertEquals(-1f, values.getAsFloat("SP_HTTP_LAT_1_MEDIAN"), 0);
        assertEquals(-1f, values.getAsFloat("SP_HTTP_LAT_2_MEDIAN"), 0);
        assertEquals("", values.getAsString("SP_HTTP_LAT_3_MEDIAN"));
        // The ping shown is the lowest median among hosts that answered.
        assertEquals(15, stats.minHostLatency());
    }

    @Test
    public void trimmedSpeedDropsTheOutlyingIntervals() {
        SpeedTestStats stats = new SpeedTestStats();
        stats.setHosts(new ArrayList<SpeedTestStats.HostResult>());
        stats.setMonitorType(SpeedTestStats.MonitorType.SENT_TO_BUFFER_OR_REC_FROM_BUFFER);
        long size = 0;
        // 20 intervals of 100 ms moving 1000 bytes, but one burst of 10000 and one stall.
        for (int i = 1; i <= 20; i++) {
            // The sizes are running totals: interval 5 adds 10000 bytes and interval 12 adds none,
            // so the last total is 18 * 1000 + 10000 = 28000.
            size += i == 5 ? 10000 : i == 12 ? 0 : 1000;
            stats.addDlSize(size);
            stats.addDlTime(i * 100);
            stats.addBuffSize(size);
            stats.addBuffTime(i * 100);
        }

        ContentValues values = stats.toContentValues(new ContentValues());

        // 10 bytes/ms is 80 kbit/s; the whole-run figure is 28000 bytes in 2000 ms.
        assertEquals(80, stats.dlSpeedTrimmed());
        assertEquals(80L, (long) values.getAsLong("SP_DL_SPEED_TRIMMED"));
        assertEquals(112L, (long) values.getAsLong("SP_DL_SPEED"));
        // Upload counted from the buffer: the OS-counter figures are -1.
        assertEquals(80, stats.getSpeed());
        assertEquals(80L, (long) values.getAsLong("SP_UL_SPEED_TRIMMED_BUFF"));
        assertEquals(-1L, (long) values.getAsLong("SP_UL_SPEED_TRIMMED"));
        assertEquals(0, (int) values.getAsInteger("SP_UL_MONITOR_TYPE"));
    }
}
