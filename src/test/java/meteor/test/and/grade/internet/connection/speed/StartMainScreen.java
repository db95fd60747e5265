/*
 * Runs the app's main screen against a local StandInServer and reports what a user would see: the
 * visible texts on standard output and a PNG of the whole window. The server starts first so the
 * speed test can be pointed at its URL before MainActivity is built, and finally stops it whatever
 * happens after. Native graphics mode makes drawing produce real pixels. The qualifiers fix the
 * screen at 360 × 640 dp at xhdpi, so the window has a size to capture.
 */
package meteor.test.and.grade.internet.connection.speed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import standin.StandInServer;
import standin.StandInSetup;

/**
 * The start command (README, "Start"): the stand-in server comes up and the speed test is pointed
 * at it, Robolectric starts the Application, then MainActivity; the texts on screen are printed
 * and a screenshot is written to target/start/main-screen.png. Its name matches no test pattern,
 * so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartMainScreen {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            StandInSetup.pointSpeedTestAt(RuntimeEnvironment.getApplication(), server.getUrl());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The speed test tab's intro hides the tabs for its first seconds.
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

            // The decor view covers the whole window, and its width and height set the bitmap's
            // size.
            View screen = activity.getWindow().getDecorView();
            printTexts(screen);
            // ARGB_8888 keeps full colour and alpha; PNG is lossless, so compress ignores the
            // quality value 100.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start/main-screen.png");
            // The path is relative to the working directory, and mkdirs creates target/start if it
            // is missing.
            png.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the view tree depth-first and prints each non-empty TextView text in child order.
     */
    private static void printTexts(View view) {
        // Views of the other tabs and views moved off the screen are clipped away.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            // Returning here also skips the whole subtree, since none of the children can be
            // visible either.
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
