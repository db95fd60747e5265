/*
 * Callback that receives an int position each time it changes.
 */
package meteor.test.and.grade.internet.connection.speed.callback;

public interface PositionListener {
    void onPositionChanged(int position);
}
