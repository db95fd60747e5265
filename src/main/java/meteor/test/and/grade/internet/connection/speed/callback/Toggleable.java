/*
 * Callback that receives the new boolean state after a toggle.
 */
package meteor.test.and.grade.internet.connection.speed.callback;

public interface Toggleable {
    void onToggled(boolean state);
}
