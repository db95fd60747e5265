package com.raltatia.datacollection.measurements.checks;

import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.contracts.Measurement2;

/**
 * Takes the permission statuses into an AccountStore.
 */
public class AccountStoreTask {

    private AccountStore accountStore;

    public void attach(MeasurementContext context) {
        accountStore = new AccountStore();
    }

    public Measurement2 getRecord() {
        return accountStore;
    }
}
