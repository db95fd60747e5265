/*
 * Drives the app chooser screen with synthetic touches. An app dragged into an empty slot is saved
 * by position and reaches the speed test tab through the activity result. A gap in the stored
 * ranks shows as an empty slot that the next app can be dragged into. freshStores and later come
 * from SpeedtestFragmentTest and run before each screen is used. drag and touch feed one gesture
 * to a view as a sequence of MotionEvents aimed at screen coordinates.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import static meteor.test.and.grade.internet.connection.speed.fragments.SpeedtestFragmentTest.freshStores;
import static meteor.test.and.grade.internet.connection.speed.fragments.SpeedtestFragmentTest.later;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.dialogs.DialogManager;
import meteor.test.and.grade.internet.connection.speed.performance.config.AppPerformance;
import meteor.test.and.grade.internet.connection.speed.storage.AppChoiceCache;

@RunWith(RobolectricTestRunner.class)
public class AppChooserActivityTest {

    /** The main screen's tips stay in the DialogManager singleton: leave none for the next test. */
    @After
    public void tearDown() {
        DialogManager.getInstance().dismiss();
    }

    @Test
    public void anAppDraggedIntoAFreeSlotIsSavedAndShownInTheSpeedTab() throws Exception {
        freshStores();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        later(4000);
        // Clicking add-more starts the chooser for a result. The shadow captures that request, so
        // the chooser is built with the same intent and its result is later fed back to main.
        main.findViewById(R.id.btAddMore).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        AppChooserActivity chooser = Robolectric.buildActivity(AppChooserActivity.class, request.intent).setup().get();
        later(100);

        // The first-use choice fills three of the six slots; Spotify is dragged from the grid to the fourth.
        ViewGroup grid = (ViewGroup) chooser.findViewById(R.id.glApp_chooser);
        View spotify = null;
        // Tiles are matched by their shown name, and if two match, the last one is dragged.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if ("Spotify".equals(((TextView) grid.getChildAt(i).findViewById(R.id.tvName)).getText().toString())) {
                spotify = grid.getChildAt(i);
            }
        }
        // appEmpty4 is the fourth slot, and the cache counts positions from zero, so it is stored
        // as position 3.
        View freeSlot = chooser.findViewById(R.id.appEmpty4);
        drag(spotify, freeSlot);
        // Back is sent as a key-down straight to the activity, which saves the choice and sets the
        // result.
        chooser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        // Back saves the choice and tells the tab a new app was added.
        assertEquals(1, shadowOf(chooser).getResultCode());
        assertEquals(3, AppChoiceCache.getInstance().getPosition("Spotify"));
        // The result goes back to main with code 1 and the chooser's result intent, as it would on
        // return.
        shadowOf(main).receiveResult(request.intent, 1, shadowOf(chooser).getResultIntent());
        RecyclerView apps = (RecyclerView) main.findViewById(R.id.recyclerView);
        // The adapter's items field is read by reflection. The new app must be at index 3, the
        // list must hold 5 entries, and the refresh-test layout must now be visible.
        List<?> items = ReflectionHelpers.getField(apps.getAdapter(), "items");
        assertEquals("Spotify", ((AppPerformance) items.get(3)).getName());
        assertEquals(5, items.size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutRefreshTest).getVisibility());
    }

    @Test
    public void aGapInTheStoredRanksStaysAnEmptySlotAndTheAppAfterItCanBeMoved() throws Exception {
        freshStores();
        AppChoiceCache.getInstance();
        AppChoiceCache.clearAll();
        // Only ranks 1 and 2 are stored, so rank 0 is a gap. The first slot shows no logo, while
        // the second, holding rank 1, does.
        AppChoiceCache.insertChoice("Youtube", 1);
        AppChoiceCache.insertChoice("Facebook", 2);
        AppChooserActivity chooser = Robolectric.setupActivity(AppChooserActivity.class);
        later(100);
        View first = chooser.findViewById(R.id.appEmpty1);
        View second = chooser.findViewById(R.id.appEmpty2);
        assertNull(((ImageView) first.findViewById(R.id.ivAppLogo)).getDrawable());
        assertNotNull(((ImageView) second.findViewById(R.id.ivAppLogo)).getDrawable());

        // Youtube, ranked second, is dragged to the free first slot.
        drag(second, first);
        // After the drop the logo has moved: the first slot has one and the second is empty.
        assertNotNull(((ImageView) first.findViewById(R.id.ivAppLogo)).getDrawable());
        assertNull(((ImageView) second.findViewById(R.id.ivAppLogo)).getDrawable());
    }

    /** A long press on the view, then a move onto the target and a release there. */
    private static void drag(View view, View target) throws InterruptedException {
        // Every event goes to the dragged view, because in a real gesture the view that took the
        // down gets the rest; only the coordinates move to the target.
        touch(view, MotionEvent.ACTION_DOWN, view);
        // The hold is made in real time and on Robolectric's clock, so 300 ms have passed on
        // either one before the first move.
        Thread.sleep(300);
        ShadowSystemClock.advanceBy(300, TimeUnit.MILLISECONDS);
        // Moves over the view itself first, then over the target, and releases on the target.
        touch(view, MotionEvent.ACTION_MOVE, view);
        touch(view, MotionEvent.ACTION_MOVE, target);
        touch(view, MotionEvent.ACTION_UP, target);
    }

    /** A touch on the slot's view, at the middle of the target on screen. */
    private static void touch(View slot, int action, View target) {
        int[] at = new int[2];
        // Screen location plus half the width and height gives the target's centre; for example, a
        // view at (0, 200) sized 100 × 80 is touched at (50, 240).
        target.getLocationOnScreen(at);
        // Down time and event time are both the uptime clock's current value, which
        // ShadowSystemClock.advanceBy moves forward.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f, 0);
        slot.dispatchTouchEvent(event);
        // recycle returns the event to the platform's pool once the view has handled it.
        event.recycle();
    }
}
