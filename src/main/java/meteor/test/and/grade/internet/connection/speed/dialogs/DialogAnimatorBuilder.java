package meteor.test.and.grade.internet.connection.speed.dialogs;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * Builds the animation a MonsterDialog shows itself with: it fades and grows in. The dialog sets
 * its own view as the target.
 */
public class DialogAnimatorBuilder {
    private static final int DURATION = 300;

    public Animator build() {
        ObjectAnimator animator = new ObjectAnimator();
        animator.setValues(PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.8f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.8f, 1f));
        animator.setDuration(DURATION);
        return animator;
    }
}
