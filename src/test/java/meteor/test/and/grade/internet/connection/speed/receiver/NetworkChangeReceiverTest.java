package meteor.test.and.grade.internet.connection.speed.receiver;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.callback.Toggleable;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {

    /** Registers the receiver as the main screen does and keeps what it is told. */
    private static class ToggleableContext extends ContextWrapper implements Toggleable {
        final List<Boolean> states = new ArrayList<>();

        ToggleableContext(Context base) {
            super(base);
        }

        @Override public void onToggled(boolean state) {
            states.add(state);
        }
    }

    private static void connectivityChanges(Context context, NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aConnectivityChangeReachesTheRegisteringContext() {
        ToggleableContext context = new ToggleableContext(RuntimeEnvironment.getApplication());
        context.registerReceiver(new NetworkChangeReceiver(context),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        connectivityChanges(context, NetworkInfo.State.DISCONNECTED);
        connectivityChanges(context, NetworkInfo.State.CONNECTED);

        assertEquals(Arrays.asList(false, true), context.states);
    }
}
