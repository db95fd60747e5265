/*
 * Relays measurement results from the app to clients bound through a Messenger. A client registers
 * by sending what=1 with its replyTo messenger and leaves with what=2. The first registration
 * hands one shared listener to ListenerRegistry, and that listener is removed again once the
 * client set becomes empty. Each single result goes to every client as message 3. Each batch goes
 * to every client as message 4, then one message 5 per item, then message 6.
 */
package com.raltatia.datacollection.measurements;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.raltatia.datacollection.bundles.BundleProvider;
import com.raltatia.datacollection.bundles.ConnectionTypeBundle;
import com.raltatia.datacollection.bundles.MeasurementCellInfo;
import com.raltatia.datacollection.bundles.NetworkInfoBundle;
import com.raltatia.datacollection.bundles.NetworkStateReader;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.measurements.checks.CellInfoProvider;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.measurements.contracts.MeasurementListener;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class UiMeasurementListenerService extends Service {

    /**
     * Static, so every instance of the service shares one set of client messengers. The
     * copy-on-write set lets the listener loop over the clients while the handler adds or removes
     * them, and a messenger added twice is stored once.
     */
    static Set<Messenger> clients = new CopyOnWriteArraySet<>();
    private static final String TAG = "UiMeasurementListenerSer";
    private MeasurementListener listener;

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());

    /**
     * Built on the first call and returned on every later call. This lets the remove in case 2
     * pass ListenerRegistry the same object that case 1 added.
     */
    private MeasurementListener listenerFor(final Set<Messenger> clients) {
        if (listener == null) {
            listener = new MeasurementListener() {
                @Override
                public void onBatchUiMeasurementComplete(List<MeasurementResult> batch) {
                    for (Messenger client : clients) {
                        sendBatch(client, batch);
                    }
                }

                @Override
                public void onUiMeasurementComplete(MeasurementResult measurement) {
                    for (Messenger client : clients) {
                        sendCellInfo(client, measurement);
                    }
                }
            };
        }
        return listener;
    }

    /**
     * A failed send is only logged. The client stays in clients, so later results are still sent
     * to it.
     */
    private void sendFieldsMessage(Messenger client, int messageType, BundleProvider data) {
        Logger.log(TAG, "sendUiFieldsMessage " + messageType);
        Message message = new Message();
        message.what = messageType;
        message.setData(data.getBundle());

        try {
            client.send(message);
        } catch (RemoteException | IllegalArgumentException re) {
            Logger.logError(TAG, re, "RemoteException");
        }
    }

    private void sendEmptyMessage(Messenger client, int messageType) {
        Logger.log(TAG, "sendMessageWithNoPayload " + messageType);
        Message message = new Message();
        message.what = messageType;

        try {
            client.send(message);
        } catch (RemoteException re) {
            Logger.logError(TAG, re, "RemoteException");
        }
    }

    /**
     * Message 3 carries one result, read through NetworkStateReader.
     */
    private void sendCellInfo(Messenger client, MeasurementResult task) {
        NetworkStateReader cellInfo = new NetworkStateReader((CellInfo) task);
        sendFieldsMessage(client, 3, new NetworkInfoBundle(cellInfo));
    }

    private void sendSignalInfo(Messenger client, MeasurementResult task) {
        MeasurementCellInfo cellInfo = new MeasurementCellInfo((CellInfoProvider) task);
        BundleProvider bundle = new ConnectionTypeBundle(cellInfo);
        sendFieldsMessage(client, 5, bundle);
    }

    /**
     * The batch is framed by two empty messages: 4 opens it and 6 closes it. A batch of two items
     * sends 4, 5, 5, 6, and an empty batch sends only 4 and 6.
     */
    private void sendBatch(Messenger client, List<MeasurementResult> batch) {
        sendEmptyMessage(client, 4);

        for (MeasurementResult task : batch) {
            sendSignalInfo(client, task);
        }

        sendEmptyMessage(client, 6);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The listener is handed to the registry before the client is added, and this
                    // happens on every registration, not only the first.
                    ListenerRegistry.addListener(listenerFor(clients));
                    clients.add(msg.replyTo);
                    break;
                case 2:
                    clients.remove(msg.replyTo);
                    // The listener is removed only after the last client leaves. While clients
                    // remain, results keep being delivered to them.
                    if (clients.size() == 0) {
                        ListenerRegistry.removeListener(listenerFor(clients));
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
