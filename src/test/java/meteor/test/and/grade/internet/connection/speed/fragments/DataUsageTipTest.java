/*
 * Starts a speed test twice on a fresh SpeedtestFragment in a minimal host activity. Before that,
 * the test fakes a connected mobile network and puts five rows into the speed table. The first
 * start must show the data-usage tip. After the test ticks "don't show again" and presses the
 * primary button, the second start must show no tip. The dialog manager is attached to the
 * activity's content view, so the tip's views are found there.
 */
package meteor.test.and.grade.internet.connection.speed.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatia.datacollection.measurements.checks.PhoneStateProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.callback.FragmentListener;
import meteor.test.and.grade.internet.connection.speed.dialogs.DialogManager;
import meteor.test.and.grade.internet.connection.speed.storage.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.utils.SpeedColors;

@RunWith(RobolectricTestRunner.class)
public class DataUsageTipTest {

    /** A plain host: the fragment needs a FragmentListener and the mascot a screen to sit on. */
    public static class Host extends AppCompatActivity implements FragmentListener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            SpeedColors.INSTANCE.load(this);
        }

        @Override
        public void onFragmentChanged(Fragment fragment) {
        }
    }

    @Test
    public void dontShowAgainKeepsTheDataUsageTipAway() {
        // setupActivity returns the activity already created, started and resumed.
        Context context = Robolectric.setupActivity(Host.class);
        // Sets a connected mobile network as the device's network state while the tip is expected.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Five rows carrying only a timestamp of now go straight into the speed table, bypassing
        // the app's own storage calls.
        for (int i = 0; i < 5; i++) {
            ContentValues values = new ContentValues();
            values.put(PhoneStateProvider.PhoneStateField.TIME.getColumnName(), System.currentTimeMillis());
            SpeedDatabase.getInstance().getDatabase().insert("speed", null, values);
        }
        Host host = (Host) context;
        ViewGroup root = (ViewGroup) host.findViewById(android.R.id.content);
        DialogManager.getInstance().attach(root);

        startTestOnNewTab(host);
        assertEquals(host.getString(R.string.data_usage_title),
                ((TextView) root.findViewById(R.id.tvMonsterTitle)).getText().toString());
        // The box is ticked before the primary button is pressed, so the choice is already set
        // when the tip closes.
        root.findViewById(R.id.cbDontShowAgain).performClick();
        root.findViewById(R.id.btMonsterPrimary).performClick();

        startTestOnNewTab(host);
        // No title view means the tip did not come back on the second start.
        assertNull(root.findViewById(R.id.tvMonsterTitle));
    }

    /**
     * A new fragment replaces the old one each time. commitNow makes its view exist synchronously,
     * so startTest runs on a fully created fragment.
     */
    private void startTestOnNewTab(Host host) {
        SpeedtestFragment tab = SpeedtestFragment.newInstance(0);
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, tab).commitNow();
        tab.startTest();
    }
}
