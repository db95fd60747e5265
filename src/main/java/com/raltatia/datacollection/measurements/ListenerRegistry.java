/*
 * Keeps a static set of UI listeners and, only while that set is not empty, one PhoneStateListener
 * per phone manager for signal-strength changes. Each change records the strength and builds a
 * CellInfo. With the fine location permission it also builds a list of visible cells, then hands
 * both to every listener. The first add registers the phone listeners and the last remove
 * unregisters them. Both methods are synchronized, so these two transitions never interleave.
 */
package com.raltatia.datacollection.measurements;

import android.Manifest;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.helpers.SubscriptionHelper;
import com.raltatia.datacollection.measurements.checks.CellInfoProvider;
import com.raltatia.datacollection.measurements.checks.SignalStrengthRecorder;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.measurements.contracts.MeasurementListener;
import com.raltatia.datacollection.permissions.PermissionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The listeners of the records made for the UI. While one is registered, every signal-strength
 * change of a phone manager is recorded and handed to them: first a snapshot of that manager's cell
 * (CellInfo), then the batch of cells the phone sees (a CellInfoProvider each). Register from a
 * thread with a Looper, as the phone listeners run on it.
 */
public class ListenerRegistry {

    private static final String TAG = ListenerRegistry.class.getSimpleName();
    /**
     * CopyOnWriteArraySet lets onSignalUpdate iterate without the class lock while listeners come
     * and go. A listener added twice is held only once.
     */
    private static final Set<MeasurementListener> listeners = new CopyOnWriteArraySet<MeasurementListener>();
    /**
     * Changed only under the class lock. Keyed by manager, so each manager can be unregistered
     * with its own listener object.
     */
    private static final Map<TelephonyManager, PhoneStateListener> phoneListeners = new HashMap<TelephonyManager, PhoneStateListener>();

    public static synchronized void addListener(MeasurementListener listener) {
        // Registration happens only when the set goes from empty to one. A repeated add of the
        // same listener returns false and changes nothing. Only the managers present at that
        // moment are watched, so a SIM that appears later is picked up only after every listener
        // has left and one comes back.
        if (listeners.add(listener) && listeners.size() == 1) {
            for (TelephonyManager manager : SubscriptionHelper.getPhoneManagers()) {
                PhoneStateListener phoneListener = createPhoneListener(manager);
                manager.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                phoneListeners.put(manager, phoneListener);
            }
        }
    }

    public static synchronized void removeListener(MeasurementListener listener) {
        // Unregisters only when the last listener leaves. Removing a listener that was never added
        // does nothing.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            for (Map.Entry<TelephonyManager, PhoneStateListener> entry : phoneListeners.entrySet()) {
                // LISTEN_NONE, given the same listener object, stops its callbacks.
                entry.getKey().listen(entry.getValue(), PhoneStateListener.LISTEN_NONE);
            }
            phoneListeners.clear();
        }
    }

    private static PhoneStateListener createPhoneListener(final TelephonyManager manager) {
        // The manager is captured, so each callback knows which SIM it belongs to.
        return new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                SignalStrengthRecorder.record(signalStrength, manager);
                onSignalUpdate(manager);
            }
        };
    }

    private static void onSignalUpdate(TelephonyManager manager) {
        MeasurementResult cell = new CellInfo(manager, AppContext.context);
        List<MeasurementResult> batch = new ArrayList<MeasurementResult>();
        // The cells the phone sees need the fine location permission.
        List<android.telephony.CellInfo> visibleCells = null;
        if (PermissionManager.getInstance().hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // getAllCellInfo may return null, which the check below handles. An empty list gives
            // an empty batch, and the batch is still delivered.
            visibleCells = manager.getAllCellInfo();
        }
        if (visibleCells != null) {
            for (android.telephony.CellInfo visibleCell : visibleCells) {
                batch.add(new CellInfoProvider(visibleCell));
            }
        }
        Logger.log(TAG, "signal update to ", listeners.size(), " listeners, cells ", batch.size());
        // Runs on the callback thread, outside the class lock. Each listener gets the snapshot,
        // then the batch. A listener that throws keeps the listeners after it from being told.
        for (MeasurementListener listener : listeners) {
            listener.onUiMeasurementComplete(cell);
            listener.onBatchUiMeasurementComplete(batch);
        }
    }
}
