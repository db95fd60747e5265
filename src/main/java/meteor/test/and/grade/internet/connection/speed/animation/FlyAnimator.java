/*
 * Moves a view with an ObjectAnimator on its X and Y properties, using the interpolator held on
 * the instance unless a call passes its own. Each move builds and starts a new animator that is
 * not kept, so a move cannot be cancelled through this class.
 */
package meteor.test.and.grade.internet.connection.speed.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import meteor.test.and.grade.internet.connection.speed.callback.AnimationEndListener;

/**
 * Moves a view to an absolute position (its x and y, as View.setX/setY take them) after a delay.
 */
public class FlyAnimator {

    /**
     * Accelerates and then slows by default; the setters replace it for every later move that
     * passes no interpolator.
     */
    private Interpolator interpolator = new AccelerateDecelerateInterpolator();

    /**
     * The context is not used.
     */
    public FlyAnimator(Context context) {
    }

    public void setInterpolator(Context context, int interpolatorResId) {
        this.interpolator = AnimationUtils.loadInterpolator(context, interpolatorResId);
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /**
     * Uses the interpolator set on this animator and reports no end.
     */
    public void moveTo(View view, float x, float y, int delay, int duration) {
        moveTo(view, x, y, delay, duration, null, null);
    }

    /**
     * A null interpolator means the one set on this animator; a null listener is not called.
     */
    public void moveTo(View view, float x, float y, int delay, int duration,
                       final AnimationEndListener listener, Interpolator interpolator) {
        // View.X and View.Y include the translation, so the view ends at x, y wherever its layout
        // placed it.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.X, x),
                PropertyValuesHolder.ofFloat(View.Y, y));
        // Both in milliseconds; the delay passes before the view starts to move.
        animator.setStartDelay(delay);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator != null ? interpolator : this.interpolator);
        // The callback also runs when the animation is cancelled, since Animator calls
        // onAnimationEnd after onAnimationCancel.
        if (listener != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    listener.onAnimationEnd();
                }
            });
        }
        animator.start();
    }
}
