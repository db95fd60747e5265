/*
 * Listens for service state changes on each phone line and passes every change, with the
 * TelephonyManager it came from, to ServiceStateRecorder. start clears earlier registrations,
 * picks the managers and registers one listener on each. On Android N and later it takes all
 * managers from SubscriptionHelper; before that it uses only the default one. stop unregisters the
 * listeners of the current manager list. Listeners and managers are static, so all callers of the
 * lazily created singleton share them.
 */
package com.raltatia.datacollection.measurements.monitors;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.SubscriptionHelper;
import com.raltatia.datacollection.measurements.checks.ServiceStateRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceStateMonitor implements PhoneMonitor {

    private static ServiceStateMonitor instance;
    private static final String TAG =
            ServiceStateMonitor.class.getSimpleName();
    /**
     * Maps each manager to the listener registered on it, so stop can find the exact object to
     * unregister.
     */
    private static Map<TelephonyManager, PhoneStateListener> listeners =
            new HashMap<>();
    private static List<TelephonyManager> managers;

    private ServiceStateMonitor() {
    }

    @Override
    public void start() {
        // Listeners of an earlier start are unregistered first, so stop() reaches every listener.
        stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            managers = SubscriptionHelper.getPhoneManagers();
        } else {
            managers = new ArrayList<>();
            TelephonyManager manager = (TelephonyManager) AppContext.context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            managers.add(manager);
        }
        registerListeners(managers);

    }

    private void registerListeners(List<TelephonyManager> managers) {
        for (TelephonyManager manager : managers) {
            PhoneStateListener listener = createListener(manager);
            manager.listen(listener, PhoneStateListener.LISTEN_SERVICE_STATE);
            listeners.put(manager, listener);
        }
    }

    /**
     * The manager is captured so that each recorded change is tied to the line it came from.
     */
    private PhoneStateListener createListener(final TelephonyManager manager) {
        return new PhoneStateListener() {
            @Override
            public void onServiceStateChanged(final ServiceState serviceState) {
                ServiceStateRecorder.record(serviceState, manager);
            }
        };
    }

    @Override
    public void stop() {
        // Before the first start, managers is null and stop does nothing. Unregistering passes
        // LISTEN_NONE with the same listener object.
        if (managers != null) {
            for (TelephonyManager manager : managers) {
                PhoneStateListener listener = listeners.get(manager);
                if (listener != null) {
                    manager.listen(listener, PhoneStateListener.LISTEN_NONE);
                }
            }
        }
    }

    public static ServiceStateMonitor getInstance() {
        if (instance == null) {
            instance = new ServiceStateMonitor();
        }
        return instance;
    }

}
