/*
 * Binds to UiMeasurementListenerService through a Messenger, registers a client, drives the shadow
 * telephony manager to an LTE cell and checks the messages pushed back, then unregisters and
 * checks that nothing more arrives. The app context, phone managers and location permission are
 * set first so the service sees the shadowed phone manager. Every message send and state change is
 * followed by idling the main looper, since the service's handler and the client's handler both
 * run there.
 */
package com.raltatia.datacollection.measurements;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.SubscriptionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UiMeasurementListenerServiceTest {

    @Test
    public void boundClientReceivesEachSignalUpdateAsBundles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the service is built so that code reaching AppContext gets this application.
        AppContext.context = app;
        // Drops phone managers cached from an earlier test so get(0) below returns one tied to
        // this application.
        SubscriptionHelper.clearPhoneManagers();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Messenger service = new Messenger(Robolectric.buildService(UiMeasurementListenerService.class).create().get().onBind(new Intent()));
        final List<Message> received = new ArrayList<Message>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is stored because the looper recycles the original message once
                // handleMessage returns.
                received.add(Message.obtain(msg));
            }
        });
        // Message code 1 with replyTo set registers the client that later updates are sent to.
        Message register = Message.obtain(null, 1);
        register.replyTo = client;
        service.send(register);
        // Runs the registration before any phone state changes, so the updates below reach the
        // client.
        shadowOf(Looper.getMainLooper()).idle();

        TelephonyManager manager = SubscriptionHelper.getPhoneManagers().get(0);
        ShadowTelephonyManager phone = shadowOf(manager);
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // An RSRP of -100 is what comes back as signal_dbm in the first message.
        CellSignalStrengthLte lte = CellSignalStrengthLteBuilder.newBuilder().setRsrp(-100).build();
        phone.setAllCellInfo(Collections.<android.telephony.CellInfo>singletonList(
                CellInfoLteBuilder.newBuilder().setCellSignalStrength(lte).build()));
        phone.setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(lte)).build());
        // The cell info and signal strength changes together produce four messages once the main
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // the cell of the phone manager, then the batch of the cells it sees
        assertEquals(4, received.size());
        assertEquals(3, received.get(0).what);
        assertEquals(-100, received.get(0).getData().getInt("signal_dbm"));
        assertEquals(4, received.get(1).what);
        assertEquals(5, received.get(2).what);
        assertEquals("LTE", received.get(2).getData().getString("type"));
        assertEquals(6, received.get(3).what);

        // Message code 2 with the same replyTo removes the client again.
        Message unregister = Message.obtain(null, 2);
        unregister.replyTo = client;
        service.send(unregister);
        shadowOf(Looper.getMainLooper()).idle();
        // A new signal strength after unregistering must add nothing, leaving the count at four.
        phone.setSignalStrength(SignalStrengthBuilder.newBuilder().build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, received.size());
    }
}
