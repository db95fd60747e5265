/*
 * Passes the tapped row's poller, from which the host reads the result to open.
 */
package meteor.test.and.grade.internet.connection.speed.callback;

import meteor.test.and.grade.internet.connection.speed.performance.ResultPoller;

/**
 * Receives the row of the history list that was tapped.
 */
public interface HistoryClickListener {
    void onItemClicked(ResultPoller poller);
}
