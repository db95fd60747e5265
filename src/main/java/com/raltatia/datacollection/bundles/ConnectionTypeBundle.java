/*
 * Builds an Android Bundle for one measurement cell source from the snapshot's entries plus a
 * "type" string taken from the cell type's enum name, filled once in the constructor and refilled
 * on each populateBundle call.
 */
package com.raltatia.datacollection.bundles;

import android.os.Bundle;

public class ConnectionTypeBundle implements BundleProvider {

    private MeasurementCellInfo source;
    private BundleCellSnapshot snapshot;
    private Bundle bundle;

    public ConnectionTypeBundle(MeasurementCellInfo connectionType) {
        source = connectionType;
        snapshot = new BundleCellSnapshot(source);
        populateBundle();
    }

    @Override
    public Bundle getBundle() {
        return bundle;
    }

    public void populateBundle() {
        bundle = new Bundle();
        // The snapshot reads the source again, so a later call takes the current values.
        snapshot.populate();
        bundle.putAll(snapshot.getBundle());
        putType();
    }

    public void putType() {
        // This runs after putAll, so it overwrites any "type" entry that the snapshot supplied.
        bundle.putString("type", source.getCellType().name());
    }

}
