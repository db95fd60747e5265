package meteor.test.and.grade.internet.connection.speed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import meteor.test.and.grade.internet.connection.speed.callback.Toggleable;
import meteor.test.and.grade.internet.connection.speed.utils.Utils;

/**
 * A {@link android.content.BroadcastReceiver} that passes the current connection state to its
 * listener whenever it receives a broadcast.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    private Toggleable listener;

    /**
     * Create an instance that reports to the given context.
     *
     * @param context The {@link android.content.Context}, which must implement {@link Toggleable}.
     */
    public NetworkChangeReceiver(Context context) {
        // The cast throws ClassCastException when the context does not implement Toggleable, so a
        // wrong context fails here rather than on the first broadcast.
        listener = (Toggleable) context;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onReceive(Context context, Intent intent) {
        // If either is null the broadcast is dropped and the listener is not told.
        if (context == null || listener == null) {
            return;
        }
        listener.onToggled(Utils.isConnectedOrConnecting(context));
    }

}
