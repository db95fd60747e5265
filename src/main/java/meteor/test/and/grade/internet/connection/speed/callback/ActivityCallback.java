/*
 * Lets the history report a deleted result to the hosting activity, which updates the other tabs.
 */
package meteor.test.and.grade.internet.connection.speed.callback;

import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;

/**
 * Tells the activity that a stored result was removed from the history.
 */
public interface ActivityCallback {
    void onResultRemoved(SpeedTestResult result);
}
