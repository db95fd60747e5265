package meteor.test.and.grade.internet.connection.speed.callback;

import android.support.v4.app.Fragment;

/**
 * Receives the Fragment passed on each change.
 */
public interface FragmentListener {
    void onFragmentChanged(Fragment fragment);
}
