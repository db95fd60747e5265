/*
 * Callback that receives the int position of a newly selected tab.
 */
package meteor.test.and.grade.internet.connection.speed.callback;

public interface TabListener {
    void onTabSelected(int position);
}
