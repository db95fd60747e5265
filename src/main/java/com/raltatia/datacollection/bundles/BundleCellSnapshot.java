/*
 * Copies the eight values of another CellSnapshot into an Android Bundle when it is built, then
 * answers every CellSnapshot getter from that Bundle rather than from the delegate. Later changes
 * in the delegate are seen only after populate runs again. getBundle hands out the same Bundle the
 * getters read, so values can travel as Bundle entries under fixed keys such as "old_lac" and
 * "signal_dbm".
 */
package com.raltatia.datacollection.bundles;

import android.os.Bundle;

import com.raltatia.datacollection.helpers.MiscUtils;

class BundleCellSnapshot implements CellSnapshot, BundleProvider {

    /**
     * Replaced by each populate call, so a Bundle taken from getBundle earlier keeps the older
     * values.
     */
    private Bundle bundle;
    private CellSnapshot delegate;

    public BundleCellSnapshot(CellSnapshot delegate) {
        this.delegate = delegate;
        // Every put method writes into bundle, so populate must run before any of them; calling it
        // here ensures that.
        populate();
    }

    public void populate() {
        // A fresh Bundle, so keys from an earlier call never carry over.
        bundle = new Bundle();
        putSignalDbm();
        putOldLac();
        putOldCid();
        putOldPsc();
        putNetworkType();
        putSignalStrengthPercent();
        putNetworkId();
        putStrengthBars();
    }

    public void putOldLac() {
        bundle.putInt("old_lac", delegate.getLac());
    }

    @Override
    public int getLac() {
        // Reads back 0 when the key is absent; a delegate value of -1 is stored and returned as
        // -1.
        return bundle.getInt("old_lac", 0);
    }

    public void putOldPsc() {
        bundle.putInt("old_psc", delegate.getPsc());
    }

    @Override
    public int getPsc() {
        return bundle.getInt("old_psc", 0);
    }

    public void putOldCid() {
        bundle.putInt("old_cid", delegate.getCid());
    }

    @Override
    public int getCid() {
        return bundle.getInt("old_cid", 0);
    }

    public void putSignalDbm() {
        bundle.putInt("signal_dbm", delegate.getSignalDbm());
    }

    @Override
    public int getSignalDbm() {
        return bundle.getInt("signal_dbm", 0);
    }

    public void putSignalStrengthPercent() {
        bundle.putInt("signal_strength_percent", delegate.getSignalStrengthPercent());
    }

    @Override
    public int getSignalStrengthPercent() {
        return bundle.getInt("signal_strength_percent", 0);
    }

    void putStrengthBars() {
        bundle.putInt("strength_bars", delegate.getStrengthBars());
    }

    @Override
    public int getStrengthBars() {
        return bundle.getInt("strength_bars", 0);
    }

    public void putNetworkType() {
        bundle.putString("network_type_detailed", delegate.getNetworkType());
    }

    @Override
    public String getNetworkType() {
        // The string goes through MiscUtils.asString on the way out, so what a null or missing
        // entry yields is set by that helper.
        return MiscUtils.asString(bundle.getString("network_type_detailed"));
    }

    void putNetworkId() {
        bundle.putString("network_id", delegate.getNetworkId());
    }

    @Override
    public String getNetworkId() {
        return MiscUtils.asString(bundle.getString("network_id"));
    }

    @Override
    public Bundle getBundle() {
        return bundle;
    }
}
