/*
 * Runs a snowfall effect inside a ViewGroup. start() adds flakeCount ImageViews to the container,
 * wraps each in a Snowflake and gives it two endlessly repeating animators: a vertical fall and a
 * horizontal sway. Each animator's update listener writes its value straight into the view's X or
 * Y. When a fall repeats, the flake moves to a new random column and its sway range is recentred
 * there. stop() ends the animators, removes the views and empties the list, so start() can run
 * again afterwards; container and screen sizes are read once, in the constructor.
 */
package meteor.test.and.grade.internet.connection.speed.effects.snowfall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.utils.Utils;

public class SnowfallAnimator {
    private final ViewGroup container;
    private final boolean holidayMode;
    /**
     * Flakes currently on screen. The list is empty before start() and after stop(), and start()
     * checks this to avoid adding a second set.
     */
    private List<Snowflake> flakes = new ArrayList<>();
    private int screenWidth;
    private int screenHeight;
    private Random random;
    private final int flakeCount;

    public SnowfallAnimator(ViewGroup container, int flakeCount, boolean holidayMode) {
        this.container = container;
        this.flakeCount = flakeCount;
        this.holidayMode = holidayMode;

        // getWidth() and getHeight() return 0 before the container is laid out, so each falls back
        // to the screen size. The width must end up positive because resetFlake() passes it to
        // Random.nextInt().
        screenWidth = container.getWidth();
        if (screenWidth == 0) {
            screenWidth = Utils.getScreenWidth();
        }
        screenHeight = container.getHeight();
        if (screenHeight == 0) {
            screenHeight = Utils.getScreenHeight();
        }

        random = new Random();
    }

    /**
     * Start snowflakes animators
     */
    public void start() {
        // Calling start() while flakes are already running does nothing.
        if (flakes.isEmpty()) {
            for (int i = 0; i < flakeCount; i++) {
                // The view is added to the container before the Snowflake is built, because
                // Snowflake sizes it through its layout params.
                ImageView imageView = addFlakeView();
                final Snowflake flake = new Snowflake(imageView, holidayMode);
                // Positioning happens before createAnimator, so the X animator's range is centred
                // on the flake's random column.
                resetFlake(flake);

                // Order matters: the Y animator is stored at index 0 and the X animator at index
                // 1, which the repeat listener reads with get(1).
                ValueAnimator animatorY = createAnimator(flake, Axis.Y);
                flake.addAnimator(animatorY);
                animatorY.start();

                ValueAnimator animatorX = createAnimator(flake, Axis.X);
                flake.addAnimator(animatorX);
                animatorX.start();

                flakes.add(flake);
            }
        }
    }

    /**
     * Builds one endless animator for a flake. Y runs from the flake's size above 0 down to
     * screenHeight over the flake's full duration, restarting each time. X swings in REVERSE mode
     * between two random points, each up to 150 px from the current X, over a third to a fifth of
     * that duration; for a 15000 ms flake and a factor of 4, each swing lasts 3750 ms. Both
     * animators share the flake's start delay.
     */
    private ValueAnimator createAnimator(final Snowflake flake, final Axis axis) {
        float startValue = 0f - flake.getSize();
        float endValue = screenHeight;
        long durationFactor = 1;
        int mode = ValueAnimator.RESTART;
        if (axis == Axis.X) {
            startValue = flake.getImageView().getX() - 150 * random.nextFloat();
            endValue = flake.getImageView().getX() + 150 * random.nextFloat();
            // nextInt(3) yields 0 to 2, so the divisor is 3, 4 or 5.
            durationFactor = 3 + random.nextInt(3);
            mode = ValueAnimator.REVERSE;
        }

        ValueAnimator animator = ValueAnimator.ofFloat(startValue, endValue);
        animator.setDuration(flake.getDuration() / durationFactor);
        animator.setStartDelay(flake.getDelay());
        animator.setRepeatMode(mode);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        // Writes the animated value straight into the view on every frame.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (axis == Axis.X) {
                    flake.getImageView().setX((float) animation.getAnimatedValue());
                } else {
                    flake.getImageView().setY((float) animation.getAnimatedValue());
                }
            }
        });

        // Only the fall animator gets a repeat listener; the sway keeps repeating over its current
        // range until the next fall recentres it.
        if (axis == Axis.Y) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                    // Each new fall starts from a new random column above the container, and the
                    // sway (the flake's second animator) moves there with it.
                    resetFlake(flake);
                    float x = flake.getImageView().getX();
                    flake.getAnimators().get(1).setFloatValues(x - 150 * random.nextFloat(), x + 150 * random.nextFloat());
                }
            });
        }
        return animator;
    }

    /**
     * Places the flake at a random x in [0, screenWidth) and above the container's top by its own
     * size. Random.nextInt throws if screenWidth is not positive.
     */
    private void resetFlake(Snowflake flake) {
        flake.setPosition(random.nextInt(screenWidth), container.getY() - flake.getSize());
    }

    /**
     * Adds a new snow ImageView as the container's last child and returns it.
     */
    private ImageView addFlakeView() {
        ImageView imageView = new ImageView(container.getContext());
        imageView.setImageResource(R.drawable.snow);
        container.addView(imageView);
        return imageView;
    }

    /**
     * Stop snowflakes animations and remove views
     */
    public void stop() {
        for (Snowflake flake : flakes) {
            for (ValueAnimator animator : flake.getAnimators()) {
                animator.setRepeatCount(0);
                animator.end();
            }
            container.removeView(flake.getImageView());
        }
        // Emptying the list lets a later start() build a fresh set of flakes and views.
        flakes.clear();
    }

    /**
     * Selects which coordinate an animator drives, and with it the range and repeat mode that
     * createAnimator uses.
     */
    private enum Axis {
        X,
        Y
    }
}
