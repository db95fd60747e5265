/*
 * Implemented by view holders that react when a swipe gesture selects them and when it clears
 * them.
 */
package meteor.test.and.grade.internet.connection.speed.swipe;

public interface SwipeViewHolder {

    void onSelected();

    void onCleared();
}
