/*
 * Exercises the details screen of one stored speed result: renaming it, opening with no result,
 * and sharing it as an image. Before each test the stored results are reset, one row is inserted
 * and the screen is opened with that row's id in SPEEDTEST_ID. After each test they are reset
 * again so that no rows are left for later tests. The share test registers a matching send target
 * with the package manager so the chooser has an activity to offer.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.storage.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.storage.StoredResults;

@RunWith(RobolectricTestRunner.class)
public class TestDetailsActivityTest {

    /**
     * The row id returned by insert, passed as SPEEDTEST_ID and used to read the saved name back.
     */
    private int id;
    private TestDetailsActivity details;

    @Before
    public void showAStoredResult() throws Exception {
        StoredResults.reset();
        id = StoredResults.insert(System.currentTimeMillis(), 51.5, -0.12, 0, 8000, 2000);
        Context context = RuntimeEnvironment.getApplication();
        details = Robolectric.buildActivity(TestDetailsActivity.class,
                new Intent(context, TestDetailsActivity.class).putExtra("SPEEDTEST_ID", id)).setup().get();
    }

    @After
    public void dropTheRows() throws Exception {
        StoredResults.reset();
    }

    @Test
    public void aRenameIsSavedAndAnEmptyNameRefused() {
        EditText nameEdit = (EditText) details.findViewById(R.id.etName);
        TextView nameText = (TextView) details.findViewById(R.id.tvName);
        // The same menu item toggles editing: the first click shows the editor, and a later click
        // tries to save what it holds.
        shadowOf(details).clickMenuItem(R.id.action_edit_test_name);
        assertEquals(View.VISIBLE, nameEdit.getVisibility());

        nameEdit.setText("");
        // An empty name is refused: the editor stays open, an error is set on it, and nothing is
        // saved.
        shadowOf(details).clickMenuItem(R.id.action_edit_test_name);
        assertEquals(View.VISIBLE, nameEdit.getVisibility());
        assertEquals("Please enter a name", nameEdit.getError().toString());

        nameEdit.setText("Office");
        // IME_ACTION_DONE saves as the menu item does, hides the editor and writes the new name to
        // both the label and the database row.
        nameEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.GONE, nameEdit.getVisibility());
        assertEquals("Office", nameText.getText().toString());
        assertEquals("Office", SpeedDatabase.getInstance().getById(id).getDisplayName());
    }

    @Test
    public void withoutATestTheScreenOpensWithItsMapHidden() {
        // No SPEEDTEST_ID extra is given, so there is no result to place and the map fragment's
        // view is gone.
        TestDetailsActivity empty = Robolectric.buildActivity(TestDetailsActivity.class).setup().get();
        assertEquals(View.GONE, empty.getFragmentManager().findFragmentById(R.id.map).getView().getVisibility());
    }

    @Test
    public void aShareWritesTheImageAndSendsItsUri() throws Exception {
        ShadowPackageManager packageManager = shadowOf(details.getPackageManager());
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        packageManager.addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packageManager.addIntentFilterForActivity(mail, filter);

        shadowOf(details).clickMenuItem(R.id.action_share_test_result);

        // The image is written to the cache directory under a fixed name and must not be empty.
        File image = new File(details.getCacheDir(), "RaltaTia_SpeedTest.jpg");
        assertTrue(image.length() > 0);
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The send intent carries a content URI under the app's authority and the shared path
        // rather than a file path; a non-null stream from openInputStream shows the provider
        // serves that file.
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://meteor.test.and.grade.internet.connection.speed/shared/RaltaTia_SpeedTest.jpg",
                uri.toString());
        assertNotNull(details.getContentResolver().openInputStream(uri));
    }
}
