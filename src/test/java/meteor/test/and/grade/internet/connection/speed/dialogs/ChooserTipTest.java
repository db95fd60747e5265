/*
 * Opens AppChooserActivity, which already has a dialog showing through the DialogManager singleton
 * once it is set up. Tapping the mascot shows the chooser tip, and "Got it" both sets the stored
 * preference flag and removes the tip's views. The manager is dismissed first, so no dialog left
 * open by an earlier test interferes.
 */
package meteor.test.and.grade.internet.connection.speed.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.AppChooserActivity;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class ChooserTipTest {

    @Test
    public void tappingTheMascotShowsTheChooserTipAndGotItIsRemembered() {
        // DialogManager is process-wide, so a dialog left open by another test would otherwise
        // still be on record here.
        DialogManager.getInstance().dismiss();
        View root = Robolectric.buildActivity(AppChooserActivity.class).setup().get()
                .findViewById(R.id.activity_app_chooser);
        assertTrue(DialogManager.getInstance().isShowing());

        root.findViewById(R.id.ivMonster).performClick();

        assertEquals("Choose your apps", ((TextView) root.findViewById(R.id.tvMonsterTitle)).getText().toString());
        // The flag is still false while the tip is open; only the primary button sets it.
        assertFalse(AppPreferences.getInstance().getFlag("pref_monster_dialog_app_chooser"));
        root.findViewById(R.id.btMonsterPrimary).performClick();
        assertTrue(AppPreferences.getInstance().getFlag("pref_monster_dialog_app_chooser"));
        // The title view has left the hierarchy, so the tip is closed and not merely hidden.
        assertNull(root.findViewById(R.id.tvMonsterTitle));
    }
}
