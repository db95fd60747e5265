/*
 * Lets the speed test hand each stored result to its host, which refreshes the other tabs.
 */
package meteor.test.and.grade.internet.connection.speed.callback;

import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;

/**
 * Receives each finished and stored speed test result.
 */
public interface ResultsHost {
    void onResultReady(SpeedTestResult result);
}
