/*
 * Single no-argument callback, update(), that implementers carry out when invoked.
 */
package meteor.test.and.grade.internet.connection.speed.callback;

public interface Updatable {
    void update();
}
