/*
 * Tests MonsterDialog and the DialogManager singleton against a plain FrameLayout root. setUp
 * clears any leftover dialog, creates an activity and attaches the root. Each test then looks up
 * dialog views under that root and records button presses in `clicks`. The two tests show a single
 * tip from an anchor's tag, and a queue in which created dialogs wait their turn. The queue only
 * advances through showNext, never through dismissCurrent.
 */
package meteor.test.and.grade.internet.connection.speed.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.R;

@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {
    private Activity activity;
    private FrameLayout root;
    /**
     * Names of the buttons pressed, in order; the listeners from clickAndDismiss fill it.
     */
    private final List<String> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        // Clears whatever the singleton still shows from earlier tests before a new root is
        // attached.
        DialogManager.getInstance().dismiss();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        // Dialog views are added under this root, which is why text() and the findViewById calls
        // search it.
        DialogManager.getInstance().attach(root);
    }

    /** The manager is a process singleton: leave no dialog open for the next test. */
    @After
    public void tearDown() {
        DialogManager.getInstance().dismiss();
    }

    @Test
    public void aTipShowsItsTitleMessageAndButtonsAndAButtonRunsItsAction() {
        final MonsterDialog dialog = MonsterDialog.getInstance();
        dialog.setPrimaryButton("Got it", clickAndDismiss("got it", dialog));
        dialog.setSecondaryButton("Skip", clickAndDismiss("skip", dialog));
        View anchor = new View(activity);
        // showFrom takes the title and message from the anchor's DialogTagData tag.
        anchor.setTag(new DialogTagData("Run a test", "Tap Start"));
        dialog.showFrom(anchor, new DialogAnimatorBuilder().build());

        assertEquals("Run a test", text(R.id.tvMonsterTitle));
        assertEquals("Tap Start", text(R.id.tvMonsterMessage));
        assertEquals("Skip", text(R.id.btMonsterSecondary));
        root.findViewById(R.id.btMonsterPrimary).performClick();

        assertEquals("[got it]", clicks.toString());
        assertNull(root.findViewById(R.id.tvMonsterTitle));
        // Once dismissed, getInstance hands out a new dialog rather than the one just closed.
        assertTrue(MonsterDialog.getInstance() != dialog);
    }

    @Test
    public void tipsQueueAndShowOneAfterAnother() {
        final boolean[] ready = {false};
        // The callback has already run when `ready` is checked, after both dialogs have been
        // created.
        DialogManager.getInstance().whenReady(() -> ready[0] = true);
        // Created dialogs queue up: the first is shown at once and the second appears only after
        // the first is dismissed.
        MonsterDialog first = MonsterDialog.create();
        first.addButton("Got it", clickAndDismiss("first", first));
        first.setTitleAndMessage("First", "one");
        MonsterDialog second = MonsterDialog.create();
        second.addButton("Got it", clickAndDismiss("second", second));
        // Content built by DialogViewFactory brings the don't-show-again checkbox, which the first
        // dialog lacked.
        second.setContent("Second", "two", new DialogViewFactory().createView());

        assertTrue(ready[0]);
        assertEquals("First", text(R.id.tvMonsterTitle));
        assertNull(root.findViewById(R.id.cbDontShowAgain));
        root.findViewById(R.id.btMonsterPrimary).performClick();
        assertEquals("Second", text(R.id.tvMonsterTitle));
        assertTrue(root.findViewById(R.id.cbDontShowAgain).isShown());

        // The app closing a tip does not bring on the next one; showNext does.
        MonsterDialog third = MonsterDialog.create();
        third.setTitleAndMessage("Third", "three");
        // Closes the tip on screen without starting the queued third one.
        DialogManager.getInstance().dismissCurrent();
        assertNull(root.findViewById(R.id.tvMonsterTitle));
        DialogManager.getInstance().showNext();
        assertEquals("Third", text(R.id.tvMonsterTitle));
        // hide leaves nothing showing, so the next test starts clean even before tearDown runs.
        DialogManager.getInstance().hide();
        assertFalse(DialogManager.getInstance().isShowing());
    }

    /**
     * Records the button's name and then dismisses its own dialog, which lets the queue move on to
     * the next tip.
     */
    private View.OnClickListener clickAndDismiss(final String name, final MonsterDialog dialog) {
        return view -> {
            clicks.add(name);
            dialog.dismiss();
        };
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
