/*
 * Single no-argument callback, dismiss(), that implementers carry out when invoked.
 */
package meteor.test.and.grade.internet.connection.speed.callback;

public interface Dismissable {
    void dismiss();
}
