/*
 * Binds one switch to the meteoric-experience preference. The stored value is set before the
 * listener is attached, so opening the screen writes nothing. After that, every change is written
 * to AppPreferences at once, whether it comes from the switch or from tapping its title. The
 * toolbar's up arrow finishes the activity.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.Switch;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

public class SettingsMeteoricExperienceActivity extends BaseActivity {

  private Toolbar toolbar;
  private Switch experienceSwitch;
  private TextView rateTitle;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings_meteoric_experience);
    setupToolbar();

    experienceSwitch = (Switch) findViewById(R.id.swMeteoricExperience);
    // Setting the saved state before attaching the listener keeps this initial setChecked from
    // writing the preference back.
    experienceSwitch.setChecked(AppPreferences.getInstance().isMeteoricExperienceOn());
    experienceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.getInstance().setMeteoricExperienceOn(isChecked);
      }
    });

    rateTitle = (TextView) findViewById(R.id.tvRateExperienceTitle);
    rateTitle.setClickable(true);
    // The title toggles the switch rather than the preference, so the single write happens in the
    // switch's listener.
    rateTitle.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        experienceSwitch.toggle();
      }
    });

  }

  /**
   * Makes the toolbar the action bar with an up arrow whose tap just finishes this screen.
   */
  private void setupToolbar() {
    toolbar = (Toolbar) findViewById(R.id.toolbarMeteoricExperience);
    toolbar.setTitle(getString(R.string.meteor_grading_programme));
    setSupportActionBar(toolbar);
    try {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    } catch (NullPointerException exc) {
      Logger.logExceptionWithTag("SettingsMeteoricExperienceActivity", exc);
    }
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
  }

}
