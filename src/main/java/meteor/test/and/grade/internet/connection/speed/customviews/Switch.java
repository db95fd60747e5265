/*
 * A plain subclass of the support library's SwitchCompat that adds no behaviour and only forwards
 * the two constructors.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * The on/off switch of the settings screens (the support library's material switch).
 */
public class Switch extends SwitchCompat {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
