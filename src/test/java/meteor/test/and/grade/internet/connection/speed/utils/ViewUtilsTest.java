package meteor.test.and.grade.internet.connection.speed.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The linked resources reach the code: the RTL flag follows the layout direction qualifier. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewUtilsTest {

    @Test
    public void leftToRightByDefault() {
        assertFalse(ViewUtils.isRtlLayout(RuntimeEnvironment.getApplication()));
    }

    @Test
    @Config(qualifiers = "ar-ldrtl")
    public void rightToLeftWithTheRtlQualifier() {
        assertTrue(ViewUtils.isRtlLayout(RuntimeEnvironment.getApplication()));
    }
}
