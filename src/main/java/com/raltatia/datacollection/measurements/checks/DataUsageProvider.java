/*
 * Samples eight TrafficStats counters when collecting starts and again when it stops, and derives
 * each column from them. counter splits a total and a mobile reading into Wi-Fi or mobile traffic,
 * and getValue uses the end snapshot or, before stopping, a fresh reading, subtracting the start
 * snapshot for delta columns. startCollecting must run first; without it every column is
 * UNSUPPORTED.
 */
package com.raltatia.datacollection.measurements.checks;

import android.content.ContentValues;
import android.net.TrafficStats;

import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.helpers.SqlHelper;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.schedules.EventScheduler;

/**
 * The device's data traffic from TrafficStats, over Wi-Fi and over the mobile network: the totals
 * when collecting stopped (DT_TOT_*) and what was added since it started (DT_DELTA_*). Wi-Fi is
 * the traffic that did not go over the mobile network. TrafficStats counts no dropped packets, so
 * the DROPS columns hold TrafficStats.UNSUPPORTED.
 */
public class DataUsageProvider implements MeasurementResult {

    /**
     * Offsets into the counter arrays; the mobile counter of the same kind is at offset + 4.
     */
    private static final int TX_BYTES = 0, RX_BYTES = 1, TX_PACKETS = 2, RX_PACKETS = 3;

    private long[] start;
    private long[] end;

    public void startCollecting() {
        start = readCounters();
        // Clearing end makes a restarted collection report live counters until stopCollecting runs
        // again.
        end = null;
    }

    public void stopCollecting() {
        end = readCounters();
    }

    /**
     * Total counters at 0-3 and mobile counters at 4-7, each as tx bytes, rx bytes, tx packets, rx
     * packets.
     */
    private static long[] readCounters() {
        return new long[]{
                TrafficStats.getTotalTxBytes(), TrafficStats.getTotalRxBytes(),
                TrafficStats.getTotalTxPackets(), TrafficStats.getTotalRxPackets(),
                TrafficStats.getMobileTxBytes(), TrafficStats.getMobileRxBytes(),
                TrafficStats.getMobileTxPackets(), TrafficStats.getMobileRxPackets()};
    }

    /**
     * The counter of one kind: the mobile counter for CELL, total minus mobile for WIFI.
     */
    private static long counter(long[] counters, int kind, boolean wifi) {
        long total = counters[kind];
        long mobile = counters[kind + 4];
        // If either counter is unsupported on the device, so is the derived value, instead of a
        // subtraction involving the sentinel.
        if (total == TrafficStats.UNSUPPORTED || mobile == TrafficStats.UNSUPPORTED) {
            return TrafficStats.UNSUPPORTED;
        }
        // Example: total tx bytes 1500 with mobile 700 gives 800 for Wi-Fi and 700 for cell.
        return wifi ? total - mobile : mobile;
    }

    Long getValue(DataUsageField field) {
        // The drop columns have kind -1 and return UNSUPPORTED here, before any array index is
        // used.
        if (start == null || field.kind < 0) {
            return (long) TrafficStats.UNSUPPORTED;
        }
        // Until collecting stops, the counters are read now.
        long[] last = end != null ? end : readCounters();
        long total = counter(last, field.kind, field.wifi);
        if (!field.delta || total == TrafficStats.UNSUPPORTED) {
            return total;
        }
        long first = counter(start, field.kind, field.wifi);
        // Example: Wi-Fi tx bytes 600 at start (1000 total, 400 mobile) and 800 at the end give a
        // delta of 200; cell goes from 400 to 700, a delta of 300.
        return first == TrafficStats.UNSUPPORTED ? TrafficStats.UNSUPPORTED : total - first;
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        for (DataUsageField field : DataUsageField.values()) {
            // All 24 columns are put on every call, so the row always has the same set.
            SqlHelper.putValue(values, field.getColumnName(), getValue(field));
        }
        return values;
    }

    @Override
    public EventScheduler.Event getEvent() {
        return EventScheduler.Event.EMPTY;
    }

    /**
     * Each constant is (delta, counter offset, Wi-Fi); DT_TOT_RX_PACKETS_CELL, for example, reads
     * the mobile rx packet count at the end with no subtraction.
     */
    public enum DataUsageField implements ColumnDefinition {
        DT_DELTA_TX_BYTES_WIFI(true, TX_BYTES, true),
        DT_DELTA_RX_BYTES_WIFI(true, RX_BYTES, true),
        DT_DELTA_TX_BYTES_CELL(true, TX_BYTES, false),
        DT_DELTA_RX_BYTES_CELL(true, RX_BYTES, false),
        DT_TOT_TX_BYTES_WIFI(false, TX_BYTES, true),
        DT_TOT_RX_BYTES_WIFI(false, RX_BYTES, true),
        DT_TOT_TX_BYTES_CELL(false, TX_BYTES, false),
        DT_TOT_RX_BYTES_CELL(false, RX_BYTES, false),
        DT_DELTA_TX_PACKETS_WIFI(true, TX_PACKETS, true),
        DT_DELTA_RX_PACKETS_WIFI(true, RX_PACKETS, true),
        DT_DELTA_TX_PACKETS_CELL(true, TX_PACKETS, false),
        DT_DELTA_RX_PACKETS_CELL(true, RX_PACKETS, false),
        DT_TOT_TX_PACKETS_WIFI(false, TX_PACKETS, true),
        DT_TOT_RX_PACKETS_WIFI(false, RX_PACKETS, true),
        DT_TOT_TX_PACKETS_CELL(false, TX_PACKETS, false),
        DT_TOT_RX_PACKETS_CELL(false, RX_PACKETS, false),
        DT_DELTA_TX_DROPS_WIFI(true, -1, true),
        DT_DELTA_RX_DROPS_WIFI(true, -1, true),
        DT_DELTA_TX_DROPS_CELL(true, -1, false),
        DT_DELTA_RX_DROPS_CELL(true, -1, false),
        DT_TOT_TX_DROPS_WIFI(false, -1, true),
        DT_TOT_RX_DROPS_WIFI(false, -1, true),
        DT_TOT_TX_DROPS_CELL(false, -1, false),
        DT_TOT_RX_DROPS_CELL(false, -1, false);

        final boolean delta;
        final int kind;
        final boolean wifi;

        DataUsageField(boolean delta, int kind, boolean wifi) {
            this.delta = delta;
            this.kind = kind;
            this.wifi = wifi;
        }

        @Override
        public String getColumnName() {
            return name();
        }

        @Override
        public Class getValueType() {
            return Long.class;
        }

        @Override
        public int getAddedInVersion() {
            return 3000000;
        }
    }
}
