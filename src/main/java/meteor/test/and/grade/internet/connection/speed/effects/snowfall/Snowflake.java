/*
 * Holds one flake's view, size, timing and animators. The constructor picks a random fall speed of
 * 3 to 19 and derives the size and duration from it and the screen width. It then applies the size
 * to the view's layout params, which must already exist; SnowfallAnimator adds the view to its
 * container first. Animators are appended by the caller, who is responsible for their order in the
 * list.
 */
package meteor.test.and.grade.internet.connection.speed.effects.snowfall;

import android.animation.ValueAnimator;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import meteor.test.and.grade.internet.connection.speed.utils.Utils;

public class Snowflake {
    private static final Random random = new Random();
    private ImageView imageView;
    private float size;
    private int screenWidth;
    private List<ValueAnimator> animators = new ArrayList<>();
    private long duration;
    private long delay;
    private long fallSpeed;
    private static boolean holidayMode = false;

    public Snowflake(ImageView imageView, boolean holidayMode) {
        configure(imageView, holidayMode);
    }

    private void configure(ImageView imageView, boolean holidayMode) {
        this.imageView = imageView;
        Snowflake.holidayMode = holidayMode;
        screenWidth = Utils.getScreenWidth();
        fallSpeed = 3 + random.nextInt(17); // from 3 to 19
        size = screenWidth / 20;

        long durationAdjust = 0;
        if (holidayMode) {
            // nextInt(100) is below 1 only for 0, so about one flake in a hundred is a large,
            // quick one: half the screen width, fall speed 0 and 5000 ms less duration.
            long random100 = random.nextInt(100);
            if(random100 < 1) {
                size = screenWidth / 2;
                fallSpeed = 0;
                durationAdjust = 5000;
            } else {
                size = screenWidth /(fallSpeed + 3);
            }
        }

        size *= 0.6;
        // With a 1080 px screen and fall speed 9 in holiday mode, size is 1080/12 = 90, times 0.6
        // gives 54 px, and duration is 10000 + 4500 = 14500 ms. Without holiday mode, size is
        // 1080/20 = 54, times 0.6 gives 32.4, cast to 32 px.
        duration = 10000 + fallSpeed * 500 - durationAdjust;
        // The start delay is 100 to 5099 ms.
        delay = 100 + random.nextInt(5000);

        this.imageView.getLayoutParams().width = (int) size;
        this.imageView.getLayoutParams().height = (int) size;
        this.imageView.requestLayout();
    }

    public ImageView getImageView() {
        return imageView;
    }

    public float getSize() {
        return size;
    }

    public List<ValueAnimator> getAnimators() {
        return animators;
    }

    public void setPosition(float x, float y) {
        imageView.setX(x);
        imageView.setY(y);
    }

    public void addAnimator(ValueAnimator animator) {
        animators.add(animator);
    }

    public long getDuration() {
        return duration;
    }

    public long getDelay() {
        return delay;
    }
}
