package meteor.test.and.grade.internet.connection.speed.swipe;

/**
 * Receives the adapter position of each item swiped away.
 */
public interface ItemDismissListener {
    void onItemDismiss(int position);
}
