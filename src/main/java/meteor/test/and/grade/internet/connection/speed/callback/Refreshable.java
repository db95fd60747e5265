/*
 * Single no-argument callback, refresh(), that implementers carry out when invoked.
 */
package meteor.test.and.grade.internet.connection.speed.callback;

public interface Refreshable {
    void refresh();
}
