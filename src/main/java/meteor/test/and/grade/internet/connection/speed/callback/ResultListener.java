/*
 * Single-method callback that carries a result's display name as text.
 */
package meteor.test.and.grade.internet.connection.speed.callback;

/**
 * Receives the new relative-time name of a result each time it changes.
 */
public interface ResultListener {
    void onNameChanged(String name);
}
