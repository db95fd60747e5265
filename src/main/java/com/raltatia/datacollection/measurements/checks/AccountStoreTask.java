/*
 * attach makes a new AccountStore and getRecord returns it; before attach getRecord returns null,
 * and the context is not used.
 */
package com.raltatia.datacollection.measurements.checks;

import com.raltatia.datacollection.measurements.MeasurementContext;

/**
 * Takes the permission statuses into an AccountStore.
 */
public class AccountStoreTask {

    private AccountStore accountStore;

    public void attach(MeasurementContext context) {
        accountStore = new AccountStore();
    }

    public AccountStore getRecord() {
        return accountStore;
    }
}
