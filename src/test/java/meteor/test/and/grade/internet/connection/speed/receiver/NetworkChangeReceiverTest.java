/*
 * Sends connectivity broadcasts to a live main screen and counts the visible "no connection"
 * texts, checking that losing the connection shows the message once and regaining it hides the
 * message.
 */
package meteor.test.and.grade.internet.connection.speed.receiver;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.TimeUnit;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.dialogs.DialogManager;
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;

/** The main screen registers the receiver and is told when the connection goes and comes back. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {

    /** The main screen's welcome dialog would stay open in the mascot singleton for later tests. */
    @After
    public void closeMascotDialogs() {
        DialogManager.getInstance().dismiss();
    }

    /**
     * Sets the shadow's active network to Wi-Fi, connected or disconnected, and broadcasts
     * CONNECTIVITY_ACTION. It then idles the main looper for a second so the receiver and any
     * delayed UI work have run.
     */
    private static void connectivityChanges(Context context, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Counts shown TextViews whose text matches exactly, searching the whole view tree depth
     * first. A match counts 1, and any other ViewGroup adds up the counts of its children.
     */
    private static int shownTexts(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return 1;
        }
        int count = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += shownTexts(((ViewGroup) view).getChildAt(i), text);
            }
        }
        return count;
    }

    @Test
    public void aConnectivityChangeReachesTheMainScreen() {
        // setup takes the activity through resume, the point by which the main screen has
        // registered its receiver.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        String noConnection = main.getString(R.string.no_connection);

        connectivityChanges(main, false);
        // Exactly one visible copy is required, so both a missing message and a doubled message
        // fail.
        assertEquals(1, shownTexts(root, noConnection));

        connectivityChanges(main, true);
        assertEquals(0, shownTexts(root, noConnection));
    }
}
