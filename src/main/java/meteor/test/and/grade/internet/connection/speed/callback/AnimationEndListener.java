/*
 * Completion callback for FlyAnimator.moveTo, taking no arguments.
 */
package meteor.test.and.grade.internet.connection.speed.callback;

/**
 * Called when a view moved by FlyAnimator has reached its target.
 */
public interface AnimationEndListener {
    void onAnimationEnd();
}
