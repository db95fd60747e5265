/*
 * Small view helpers: a right-to-left layout check and padding that follows layout direction where
 * the platform supports it.
 */
package meteor.test.and.grade.internet.connection.speed.utils;

import android.content.Context;
import android.os.Build;
import android.view.View;

import meteor.test.and.grade.internet.connection.speed.R;

public class ViewUtils {
    public static boolean isRtlLayout(Context context) {
        // Reads a boolean resource, so the answer follows resource qualifiers, not any view's
        // actual layout direction.
        return context.getResources().getBoolean(R.bool.is_rtl_layout);
    }

    public static void setPaddingCompat(View view, int left, int top, int right, int bottom) {
        // From API 17, left and right are taken as start and end, so they swap sides in a
        // right-to-left layout; older versions always use absolute sides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            view.setPaddingRelative(left, top, right, bottom);
        } else {
            view.setPadding(left, top, right, bottom);
        }
    }
}
