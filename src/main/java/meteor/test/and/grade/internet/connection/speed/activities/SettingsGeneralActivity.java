/*
 * onCreate sets each control from its AppPreferences value and only then attaches its listener, so
 * opening the screen writes nothing back and does not restart data collection. The permission rows
 * hold no state of their own. updatePermissionStatus reads both permissions from the system at
 * creation on Android M and above. It reads them again when the system app-details screen opened
 * by openAppSettings returns through onActivityResult. The user changes the permissions on that
 * system screen, not inside this activity. On older versions the whole permission section is
 * hidden.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.raltatia.datacollection.SdkStarter;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.Switch;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.utils.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.utils.SpeedColors;
import meteor.test.and.grade.internet.connection.speed.utils.Utils;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

/**
 * Settings screen for swipe behaviour, colour-blind mode, data collection and the location and
 * phone-state permissions. Every control writes straight to AppPreferences, so there is no save
 * step.
 */
public class SettingsGeneralActivity extends BaseActivity {

  /**
   * Holds this activity so the anonymous listeners can pass it as a Context; it is set in onCreate
   * before any listener is attached.
   */
  private Activity activity;
  private Toolbar toolbar;
  private Switch swipeTabsSwitch;
  private Switch swipeMenuSwitch;
  private Switch colorBlindSwitch;
  private TextView swipeMenuTitle;
  private TextView locationStatus;
  private Button locationPermissionButton;
  private TextView phoneStateStatus;
  private Button phoneStatePermissionButton;
  private RadioGroup colorModeGroup;
  private LinearLayout colorBlindLayout;
  private TextView swipeTabsTitle;
  private Switch dataCollectionSwitch;
  private RadioGroup dataFrequencyGroup;

  @Override protected void onCreate(Bundle savedInstanceState) {
    // The theme is applied before super.onCreate and setContentView, so the inflated layout and
    // the theme attributes resolved later in updatePermissionStatus follow the chosen theme.
    Utils.applyTheme(this);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings_general);
    activity = this;
    setupToolbar();

    swipeTabsSwitch = (Switch) findViewById(R.id.swSwipeBetweenTabs);
    // The stored value is set before the listener exists, so this initial setChecked does not
    // write the preference back.
    swipeTabsSwitch.setChecked(AppPreferences.getInstance().isSwipeTabs());
    swipeTabsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.getInstance().setSwipeTabs(isChecked);
      }
    });
    swipeTabsTitle = (TextView) findViewById(R.id.tvSwipeBetweenTabsTitle);
    // Tapping the title flips the switch, and that flip goes through the switch's own listener, so
    // the preference is saved exactly as for a direct tap.
    swipeTabsTitle.setClickable(true);
    swipeTabsTitle.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        swipeTabsSwitch.toggle();
      }
    });

    swipeMenuSwitch = (Switch) findViewById(R.id.swSwipeToOpenMenu);
    swipeMenuSwitch.setChecked(AppPreferences.getInstance().isSwipeMenu());
    swipeMenuSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.getInstance().setSwipeMenu(isChecked);
      }
    });
    swipeMenuTitle = (TextView) findViewById(R.id.tvSwipeToOpenMenuTitle);
    // Same as the title above: it toggles the switch, and the switch's listener does the saving.
    swipeMenuTitle.setClickable(true);
    swipeMenuTitle.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        swipeMenuSwitch.toggle();
      }
    });

    colorBlindLayout = (LinearLayout) findViewById(R.id.layoutColorBlindRadioGroup);
    // The colour-mode choices are visible only while colour-blind mode is on; the switch listener
    // below keeps the layout in step after this.
    if (AppPreferences.getInstance().isColorBlindModeOn()){
      colorBlindLayout.setVisibility(View.VISIBLE);
    } else {
      colorBlindLayout.setVisibility(View.GONE);
    }
    colorBlindSwitch = (Switch) findViewById(R.id.swColourBlindMode);
    colorBlindSwitch.setChecked(AppPreferences.getInstance().isColorBlindModeOn());
    colorBlindSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Visibility changes first, then the preference is stored, so the layout and the saved
        // flag always end up matching the switch.
        if (isChecked) {
          showColorBlindLayout();
        } else {
          hideColorBlindLayout();
        }
        AppPreferences.getInstance().setColorBlindModeOn(isChecked);
      }
    });

    colorModeGroup = (RadioGroup) findViewById(R.id.radioGroupColorModes);
    // Only the four colour-blind themes select a radio button; any other stored theme leaves the
    // group with nothing checked. The listener is attached after this, so the initial check does
    // not call applyColorMode.
    switch (AppPreferences.getInstance().getSelectedTheme()) {
      case COLOR_BLIND_RED:
        colorModeGroup.check(R.id.rbRedBlind);
        break;
      case COLOR_BLIND_BLUE:
        colorModeGroup.check(R.id.rbBlueBlind);
        break;
      case COLOR_BLIND_GREEN:
        colorModeGroup.check(R.id.rbGreenBlind);
        break;
      case COLOR_BLIND_MONOCHROME:
        colorModeGroup.check(R.id.rbMonoBlind);
        break;
    }
    colorModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
        applyColorMode(checkedId);
      }
    });

    dataCollectionSwitch = (Switch) findViewById(R.id.swDataCollection);
    dataCollectionSwitch.setChecked(AppPreferences.getInstance().isDataCollectionEnabled());
    dataCollectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The preference is stored first, then collection is started or turned off to match the
        // new value.
        AppPreferences.getInstance().setDataCollectionEnabled(isChecked);
        if (isChecked) {
          Application.startDataCollection(activity);
        } else {
          SdkStarter.turnOffDataCollection(activity);
        }
      }
    });

    dataFrequencyGroup = (RadioGroup) findViewById(R.id.radioGroupDataFrequencies);
    // The buttons stand in the order of the DataFrequency values: low, normal, high.
    dataFrequencyGroup.check(dataFrequencyGroup.getChildAt(
        AppPreferences.getInstance().getDataCollectionFrequency().getValue()).getId());
    // The checked button's position among the group's children is turned back into a
    // DataFrequency, the reverse of the getChildAt lookup above: checking the third button stores
    // fromValue(2). Because the initial check ran before this listener existed, opening the screen
    // does not call startDataCollection.
    dataFrequencyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
        AppPreferences.getInstance().setDataCollectionFrequency(
            AppPreferences.DataFrequency.fromValue(group.indexOfChild(group.findViewById(checkedId))));
        // While collection is off, the frequency is only saved for when it is turned on.
        if (AppPreferences.getInstance().isDataCollectionEnabled()) {
          Application.startDataCollection(activity);
        }
      }
    });

    locationStatus = (TextView) findViewById(R.id.tvLocationStatus);
    phoneStateStatus = (TextView) findViewById(R.id.tvPhoneStateStatus);

    locationPermissionButton = (Button) findViewById(R.id.btChangeLocationPermission);
    phoneStatePermissionButton = (Button) findViewById(R.id.btChangePhoneStatePermission);

    locationPermissionButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // tracking
        int permissionStatusCode = ContextCompat.checkSelfPermission(activity,
            Manifest.permission.ACCESS_FINE_LOCATION);
        // The event names the action the button offers, not the current state: a granted
        // permission means the button reads deny, as set in updatePermissionStatus. Either way the
        // user is sent to the system settings page to make the change.
        if (permissionStatusCode == PackageManager.PERMISSION_GRANTED) {
          AnalyticsTracker.INSTANCE.sendEvent("SettingsGeneralActivity", "Location permission",
              "Deny permission", -1L);
        } else {
          AnalyticsTracker.INSTANCE.sendEvent("SettingsGeneralActivity", "Location permission",
            "Allow permission",
              -1L);
        }
        openAppSettings();
      }
    });
    phoneStatePermissionButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // tracking
        int permissionStatusCode = ContextCompat.checkSelfPermission(activity,
            Manifest.permission.READ_PHONE_STATE);
        if (permissionStatusCode == PackageManager.PERMISSION_GRANTED) {
          AnalyticsTracker.INSTANCE.sendEvent("SettingsGeneralActivity", "Read Phone permission",
              "Deny permission", -1L);
        } else {
          AnalyticsTracker.INSTANCE.sendEvent("SettingsGeneralActivity", "Read Phone permission",
              "Allow permission", -1L);
        }
        openAppSettings();
      }
    });

    // Runtime permissions exist from Android M, so only there is the permission section filled in;
    // below it the section is hidden and updatePermissionStatus is not called from onCreate.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      updatePermissionStatus();
    } else {
      LinearLayout layoutPermissions = (LinearLayout) findViewById(R.id.layoutPermissions);
      layoutPermissions.setVisibility(View.GONE);
    }
  }

  /**
   * Reads each permission from the system and sets its status text, a colour from the granted or
   * denied theme attribute, and a button label for the opposite action. Since it keeps nothing
   * between calls, it can be run again at any time to refresh the screen.
   */
  private void updatePermissionStatus() {
    int permissionStatusCode = ContextCompat.checkSelfPermission(activity,
        Manifest.permission.ACCESS_FINE_LOCATION);
    if (permissionStatusCode == PackageManager.PERMISSION_GRANTED) {
      locationStatus.setText(R.string.location_access_is_on);
      locationStatus.setTextColor(
        SpeedColors.INSTANCE.resolveAttr(this, R.attr.settings_text_permission_granted));
      locationPermissionButton.setText(R.string.settings_deny_permission);
    } else {
      locationStatus.setText(R.string.location_access_is_off);
      locationStatus.setTextColor(
        SpeedColors.INSTANCE.resolveAttr(this, R.attr.settings_text_permission_denied));
      locationPermissionButton.setText(R.string.settings_allow_permission);
    }
    permissionStatusCode = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
    if (permissionStatusCode == PackageManager.PERMISSION_GRANTED) {
      phoneStateStatus.setText(R.string.phone_status_reading_is_on);
      phoneStateStatus.setTextColor(
        SpeedColors.INSTANCE.resolveAttr(this, R.attr.settings_text_permission_granted));
      phoneStatePermissionButton.setText(R.string.settings_deny_permission);
    } else {
      phoneStateStatus.setText(R.string.phone_status_reading_is_off);
      phoneStateStatus.setTextColor(
        SpeedColors.INSTANCE.resolveAttr(this, R.attr.settings_text_permission_denied));
      phoneStatePermissionButton.setText(R.string.settings_allow_permission);
    }
  }

  private void openAppSettings(){
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    // The package URI points the system screen at this app's own details page. Request code 100 is
    // what onActivityResult checks to refresh the status on return.
    intent.setData(Uri.parse("package:" + activity.getPackageName()));
    startActivityForResult(intent, 100);
  }

  /**
   * Makes the toolbar the action bar with an up arrow; tapping the navigation icon only finishes
   * this activity, returning to whatever screen started it.
   */
  private void setupToolbar() {
    toolbar = (Toolbar) findViewById(R.id.toolbarSettingsActivity);
    toolbar.setTitle(getString(R.string.general_settings));
    setSupportActionBar(toolbar);
    try {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    } catch (NullPointerException exc) {
      Logger.logExceptionWithTag("SettingsGeneralActivity", exc);
    }
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
  }

  /**
   * Maps the checked radio button id to its colour-blind theme and stores it; an id outside the
   * four buttons leaves the stored theme as it was.
   */
  private void applyColorMode(int id) {
    switch (id) {
      case R.id.rbRedBlind:
        AppPreferences.getInstance().setSelectedTheme(AppPreferences.Theme.COLOR_BLIND_RED);
        break;
      case R.id.rbBlueBlind:
        AppPreferences.getInstance().setSelectedTheme(AppPreferences.Theme.COLOR_BLIND_BLUE);
        break;
      case R.id.rbGreenBlind:
        AppPreferences.getInstance().setSelectedTheme(AppPreferences.Theme.COLOR_BLIND_GREEN);
        break;
      case R.id.rbMonoBlind:
        AppPreferences.getInstance().setSelectedTheme(AppPreferences.Theme.COLOR_BLIND_MONOCHROME);
        break;
    }
  }

  private void showColorBlindLayout() {
    colorBlindLayout.setVisibility(View.VISIBLE);
  }

  private void hideColorBlindLayout() {
    colorBlindLayout.setVisibility(View.GONE);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The result code is ignored: whether or not the user changed anything, the status is re-read
    // from the system for request codes 100 and 200.
    if (requestCode == 100) {
      // user is back from app settings screen
      updatePermissionStatus();
    }

    if (requestCode == 200){
      updatePermissionStatus();
    }
  }
}
