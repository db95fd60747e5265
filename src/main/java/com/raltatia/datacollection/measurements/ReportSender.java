/*
 * Stores the given ReportBuilder as a record, then sends the stored records of type CORE_X_REPORT
 * through BaseSender. All of this runs on a new thread that attach starts, and send simply calls
 * attach. finish runs at the end of that thread, so listeners are told off the calling thread,
 * after the send has returned.
 */
package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.checks.ReportBuilder;
import com.raltatia.datacollection.measurements.contracts.StorableRecord;
import com.raltatia.datacollection.sending.BaseSender;

/**
 * Sends an experience report: the built report is kept in the SDK's store as a record of its own
 * type, then every stored report is sent the way the SDK sends its records, on a thread of its
 * own. Without credentials nothing leaves: the attempt is recorded as failed and the reports stay
 * for the next one.
 */
public class ReportSender extends StoredMeasurement {

    /**
     * transient keeps the builder out of Java serialization of this object.
     */
    private final transient ReportBuilder reportBuilder;

    public ReportSender(ReportBuilder reportBuilder) {
        this.reportBuilder = reportBuilder;
    }

    public void send(MeasurementContext context) {
        attach(context);
    }

    @Override
    public void attach(MeasurementContext context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                store(reportBuilder);
                // The provider is cast to StorableRecord, so the provider that getDatabaseProvider
                // returns must implement it.
                BaseSender.send(getState(), ReportSender.this, (StorableRecord) getDatabaseProvider(),
                        BaseSender.SendMode.STANDARD);
                finish();
            }
        }).start();
    }

    @Override
    public MeasurementType.Type getState() {
        return MeasurementType.Type.CORE_X_REPORT;
    }

    @Override
    public int getUpdateInterval() {
        return 0;
    }
}
