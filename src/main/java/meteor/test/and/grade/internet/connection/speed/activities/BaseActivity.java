/*
 * Base for the app's screens: it sets the theme, loads the theme's rating colours and keeps
 * analytics tracking running from onStart to onStop.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import meteor.test.and.grade.internet.connection.speed.utils.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.utils.SpeedColors;
import meteor.test.and.grade.internet.connection.speed.utils.Utils;

/**
 * What every screen shares: the selected theme is applied before the views are inflated, the
 * rating colours are read from that theme, and the screen is reported to analytics while shown.
 */
public class BaseActivity extends AppCompatActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    // Must stay before super.onCreate, and so before any subclass's setContentView, or the views
    // would be built with the previous theme.
    Utils.applyTheme(this);
    super.onCreate(savedInstanceState);
    SpeedColors.INSTANCE.load(this);
  }

  @Override protected void onStart() {
    super.onStart();
    AnalyticsTracker.INSTANCE.startTracking(this);
  }

  @Override protected void onStop() {
    AnalyticsTracker.INSTANCE.stopTracking(this);
    super.onStop();
  }
}
