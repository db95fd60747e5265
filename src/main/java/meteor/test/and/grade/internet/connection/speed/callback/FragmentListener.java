package meteor.test.and.grade.internet.connection.speed.callback;

import android.support.v4.b.q;

/**
 * Receives the q passed on each change.
 */
public interface FragmentListener {
    void onFragmentChanged(q fragment);
}
