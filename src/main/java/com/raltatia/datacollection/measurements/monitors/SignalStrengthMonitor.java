/*
 * Listens for signal strength changes on each phone line and forwards each reading, with its
 * TelephonyManager, to SignalStrengthRecorder. start registers one listener per manager only when
 * not already started, using all managers from SubscriptionHelper on Android N and later, or the
 * default one before. stop resets the recorder for each manager and unregisters the listeners. It
 * then clears the started flag so that start can register again.
 */
package com.raltatia.datacollection.measurements.monitors;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.helpers.SubscriptionHelper;
import com.raltatia.datacollection.measurements.checks.SignalStrengthRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SignalStrengthMonitor implements PhoneMonitor {
    private List<TelephonyManager> managers;
    /**
     * Set by start and cleared by reset; compareAndSet lets only one start call pass until reset
     * clears the flag.
     */
    private AtomicBoolean started;

    private static final String TAG =
            SignalStrengthMonitor.class.getSimpleName();
    private Map<TelephonyManager, PhoneStateListener> listeners =
            new HashMap<>();

    private SignalStrengthMonitor() {
        started = new AtomicBoolean();
    }

    /**
     * The holder class is initialised on the first getInstance call, so the single instance is
     * created lazily by the class loader.
     */
    private static class InstanceHolder {
        private static final SignalStrengthMonitor INSTANCE =
                new SignalStrengthMonitor();
    }

    public static SignalStrengthMonitor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void start() {
        if (started.compareAndSet(false, true)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                managers = SubscriptionHelper.getPhoneManagers();
            } else {
                managers = new ArrayList<>();
                TelephonyManager manager = (TelephonyManager) AppContext.context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                managers.add(manager);
            }
            registerListeners(managers);
        } else {
            // A repeated start leaves the existing listeners in place and only logs.
            Logger.log(TAG, "Monitor Already started");
        }
    }

    private void registerListeners(List<TelephonyManager> managers) {
        for (TelephonyManager manager : managers) {
            PhoneStateListener listener = createListener(manager);
            manager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            listeners.put(manager, listener);
        }
    }

    private PhoneStateListener createListener(final TelephonyManager manager) {
        return new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(final SignalStrength signalStrength) {
                SignalStrengthRecorder.record(signalStrength, manager);

            }
        };
    }

    @Override
    public void stop() {
        // managers stays set after stop, so a second stop resets the recorder again but finds no
        // listeners in the cleared map.
        if (managers != null) {
            for (TelephonyManager manager : managers) {
                SignalStrengthRecorder.reset(manager);
                PhoneStateListener listener = listeners.get(manager);
                if (listener != null) {
                    manager.listen(listener, PhoneStateListener.LISTEN_NONE);
                }
            }
        }
        // Clearing the map and the flag after unregistering keeps a later start from seeing stale
        // listeners.
        reset();
    }

    private void reset() {
        listeners.clear();
        started.compareAndSet(true, false);
    }

}
