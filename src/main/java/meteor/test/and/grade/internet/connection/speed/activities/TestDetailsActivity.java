/*
 * Shows the full result of one stored speed test, chosen by the SPEEDTEST_ID intent extra. The
 * result is read from SpeedDatabase and wrapped in a ResultPoller, whose ratings, colour bands and
 * active flag drive the circles, text fields and app rows. onCreate must bind the views and set
 * the circle scales before bindDetails fills them in. The map is requested again on each onResume
 * and its controller dropped in onStop, so onMapReady acts only while the screen is started. The
 * name can be edited from the menu or the keyboard's Done key, and the circles and app rows can be
 * shared as an image.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.Circle;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.map.GoogleMapManager;
import meteor.test.and.grade.internet.connection.speed.share.ShareImage;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.utils.Utils;
import meteor.test.and.grade.internet.connection.speed.utils.ViewUtils;
import meteor.test.and.grade.internet.connection.speed.performance.ResultPoller;
import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceRating;
import meteor.test.and.grade.internet.connection.speed.performance.config.RatingRequirements;
import meteor.test.and.grade.internet.connection.speed.storage.SpeedDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestDetailsActivity extends BaseActivity implements OnMapReadyCallback {
  private MapFragment mapFragment;
  private GoogleMapManager mapController;
  /**
   * Null when the intent carries no SPEEDTEST_ID, in which case bindDetails fills in nothing. Its
   * active flag records whether the name is being edited.
   */
  private ResultPoller detailsModel;
  private SpeedTestResult speedTest;
  private EditText nameEdit;
  private TextView nameText;
  private TextView timeAgoText;
  private CircularTextView performanceView;
  private LinearLayout historyLayout;
  private LinearLayout circlesRow;
  private LinearLayout appsRow;
  private CircularTextView downloadPerformance;
  private Circle downloadCircle;
  private CircularTextView uploadPerformance;
  private Circle uploadCircle;
  private Circle pingCircle;
  private CircularTextView pingPerformance;
  private TextView downloadDataUsedText;
  private TextView uploadDataUsedText;
  private TextView latitudeText;
  private TextView longitudeText;
  private TextView internalIpText;
  private TextView externalIpText;
  /**
   * Static, so shared by every instance of this screen; setupCircles recomputes both values in
   * each onCreate before populateResults reads them.
   */
  private static float maxDownloadValue;
  private static float maxUploadValue;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_test_details);
    setupToolbar();
    bindViews();
    loadSpeedTest(getIntent());
    // bindViews has to run first, since it sets the circle maxima that populateResults uses.
    bindDetails(detailsModel);
    // onResume always follows onCreate, so this field is set before initMap and the forwarded
    // lifecycle calls use it.
    mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
  }

  private void loadSpeedTest(Intent intent) {
    // -1 marks a missing extra; speedTest and detailsModel then stay null.
    int speedTestId = intent.getIntExtra("SPEEDTEST_ID", -1);
    if (speedTestId != -1) {
      speedTest = SpeedDatabase.getInstance().getById(speedTestId);
      detailsModel = new ResultPoller(speedTest);
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_test_details, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    int id = item.getItemId();
    if (id == R.id.action_edit_test_name) {
      toggleNameEdit();
    } else if (id == R.id.action_share_test_result) {
      shareResult();
    } else {
      // Other items are left to the base class, and its answer is returned.
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onMapReady(GoogleMap map) {
    // Called back from getMapAsync in initMap, so mapController is the instance created in the
    // latest onResume, or null when the screen stopped before the map arrived; the next onResume
    // asks for the map again.
    if (mapController == null) {
      return;
    }
    mapController.setMap(map);
    mapController.setMapStyle(MapStyleOptions
        .loadRawResourceStyle(this, R.raw.map_style_json));
    mapController.setMyLocationButtonEnabled(false);
    mapController.setZoomControlsEnabled(false);
    mapController.setCompassEnabled(false);
    mapController.setMapToolbarEnabled(false);
    // show result location marker
    mapController.addMarker(speedTest);
    // apply initial position and zoom
    mapController.animateToPlace(speedTest, 500);

    // The marker and camera move are applied before this check, so a result without coordinates
    // still gets them, but its map view is then hidden.
    if (!hasCoordinates(speedTest)) {
      // hide the map when the result has no location
      View mapView = mapFragment.getView();
      if (mapView != null) {
        mapView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * A result whose latitude or longitude is exactly 0.0 counts as having no location, and so does
   * no result at all (no SPEEDTEST_ID).
   */
  private boolean hasCoordinates(SpeedTestResult speedTestResult) {
    return speedTestResult != null && speedTestResult.getLatitude() != 0.0 && speedTestResult.getLongitude() != 0.0;
  }

  private void setupToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    try {
      actionBar.setDisplayHomeAsUpEnabled(true);
    } catch (NullPointerException exc) {
      Logger.logExceptionWithTag("TestDetailsActivity", exc);
    }
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setTitle(R.string.speed_test_details);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
  }

  private void bindViews() {
    RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootTestDetails);
    // disable click on row
    RelativeLayout rowHeader = (RelativeLayout) rootLayout.findViewById(R.id.layoutHistoryRowHeader);
    rowHeader.setClickable(false);
    circlesRow = (LinearLayout) rootLayout.findViewById(R.id.layoutCirclesRow);
    appsRow = (LinearLayout) rootLayout.findViewById(R.id.layoutAppRow);
    nameEdit = (EditText) rootLayout.findViewById(R.id.etName);
    nameText = (TextView) rootLayout.findViewById(R.id.tvName);
    timeAgoText = (TextView) rootLayout.findViewById(R.id.tvTimeAgo);
    performanceView = (CircularTextView) rootLayout.findViewById(R.id.ctvPerformance);
    historyLayout = (LinearLayout) rootLayout.findViewById(R.id.layoutHistoryTestDetails);
    downloadPerformance = (CircularTextView) rootLayout.findViewById(R.id.ctvDownload);
    downloadCircle = (Circle) rootLayout.findViewById(R.id.cDownload);
    uploadPerformance = (CircularTextView) rootLayout.findViewById(R.id.ctvUpload);
    uploadCircle = (Circle) rootLayout.findViewById(R.id.cUpload);
    pingPerformance = (CircularTextView) rootLayout.findViewById(R.id.ctvPing);
    pingCircle = (Circle) rootLayout.findViewById(R.id.cPing);
    downloadDataUsedText = (TextView) rootLayout.findViewById(R.id.tvDownloadDataUsed);
    uploadDataUsedText = (TextView) rootLayout.findViewById(R.id.tvUploadDataUsed);
    latitudeText = (TextView) rootLayout.findViewById(R.id.tvLatitude);
    longitudeText = (TextView) rootLayout.findViewById(R.id.tvLongitude);
    internalIpText = (TextView) rootLayout.findViewById(R.id.tvInternalIp);
    externalIpText = (TextView) rootLayout.findViewById(R.id.tvExternalIp);
    //  this is to set EditText gravity in rtl layout
    boolean isRtlLayout = ViewUtils.isRtlLayout(Application.getAppContext());
    applyNameGravity(isRtlLayout);
    setupCircles();
  }

  private void applyNameGravity(boolean rtl) {
    int gravity = 0;
    // Absolute RIGHT or LEFT, not start or end, is picked from the layout direction and combined
    // with vertical centring. In a right-to-left layout both name views get RIGHT |
    // CENTER_VERTICAL.
    gravity = rtl ? gravity | Gravity.RIGHT : gravity | Gravity.LEFT;
    gravity = gravity | Gravity.CENTER_VERTICAL;
    nameEdit.setGravity(gravity);
    nameText.setGravity(gravity);
  }

  private void setupCircles() {
    // get combined requirements
    RatingRequirements requirements =
        PerformanceConfig.getCombinedRequirements(Application.getAppContext());

    // The ping circle's scale is the span between the poor and awesome latency limits. For
    // example, limits of 150 and 30 give a maximum of 120, with 30 kept as the awesome value.
    int poorPing = (int) requirements.getRequirement(PerformanceRating.POOR).getMaxLatency();
    int awesomePing = (int) requirements.getRequirement(PerformanceRating.AWESOME).getMaxLatency();
    pingCircle.setMaxValue(poorPing - awesomePing);
    pingCircle.setMaxAwesomePingValue(awesomePing);

    // set max download value (circle progress)
    maxDownloadValue =
        requirements.getRequirement(PerformanceRating.AWESOME).getMinDownload() / 1000.0F;
    downloadCircle.setMaxValue(maxDownloadValue);

    maxUploadValue =
        requirements.getRequirement(PerformanceRating.AWESOME).getMinUpload() / 1000.0F;
    uploadCircle.setMaxValue(maxUploadValue);
  }

  public void bindDetails(ResultPoller model) {
    // manual binding
    if (model != null) {
      // Name, age text and overall rating come from the model, and populateResults fills in the
      // rest. The Done listener is attached only when a model exists.
      nameEdit.setText(model.getResult().getDisplayName());
      nameText.setText(model.getResult().getDisplayName());
      timeAgoText.setText(model.getCurrentName());
      performanceView.setPerformance(model.getOverallRating());
      populateResults();

      nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          boolean handled = false;
          if (actionId == EditorInfo.IME_ACTION_DONE) {
            // edit text name
            toggleNameEdit();
            // After the toggle, the map marker is updated from the result, which now carries the
            // typed name.
            mapController.updateMarker(speedTest);
            handled = true;
            // tracking
            AnalyticsTracker.INSTANCE.sendEvent("TestDetailsActivity", "Rename speedtest label",
                "Label", 0L);
          }
          return handled;
        }
      });
    }
  }

  /**
   * Sets the user name only when the name is non-empty, and returns the same result object, or
   * null when nothing was changed.
   */
  private SpeedTestResult renameSpeedTest(SpeedTestResult speedTest, String name) {
    SpeedTestResult result = null;
    if (name != null && !name.isEmpty()) {
      speedTest.setUserName(name);
      result = speedTest;
    }
    return result;
  }

  /**
   * Flips between editing and showing the name, with the flag kept in detailsModel. An empty name
   * blocks the flip in either direction and puts an error on the field instead. Leaving edit mode
   * shows the typed text, sets it as the result's user name and hides the keyboard. Entering edit
   * mode focuses the field and shows the keyboard.
   */
  private void toggleNameEdit() {
    if (nameEdit != null) {
      String newName = nameEdit.getText().toString();
      if (newName != null && !newName.isEmpty()) {
        detailsModel.setActive(!detailsModel.isActive());
        nameEdit.setVisibility(detailsModel.isActive() ? View.VISIBLE : View.GONE);
        nameText.setVisibility(detailsModel.isActive() ? View.GONE : View.VISIBLE);
        nameText.setText(nameEdit.getText().toString());
        // when gone
        if (!detailsModel.isActive()) {
          renameSpeedTest(speedTest, newName);
        }
        // when active
        if (detailsModel.isActive()) {
          // focus
          nameEdit.requestFocus();
          Utils.showKeyboard(nameEdit);
        } else {
          Utils.hideKeyboard(nameEdit);
        }
      } else {
        nameEdit.requestFocus();
        nameEdit.setError(
            Application.getAppContext().getResources().getString(R.string.please_write_something));
      }
    }
  }

  /**
   * Builds the share image from the share container and adds both the circles row and the apps row
   * to it.
   */
  private void shareResult() {
    View shareLayout = findViewById(R.id.layout_share_container);
    ShareImage shareImg = new ShareImage(shareLayout);
    // add circles custom view that include ping / download / upload
    shareImg.shareLayout(circlesRow, appsRow);
  }

  private void populateResults() {
    historyLayout.setVisibility(View.VISIBLE);
    // Exactly one of the edit field and the plain name is visible, chosen by the model's active
    // flag.
    nameEdit.setVisibility(detailsModel.isActive() ? View.VISIBLE : View.GONE);
    nameText.setVisibility(detailsModel.isActive() ? View.GONE : View.VISIBLE);

    // DOWNLOAD
    downloadCircle.setValue(0);
    uploadCircle.setValue(0);
    Utils.updateCircle(Application.getAppContext(), downloadCircle, maxDownloadValue,
        speedTest.getDownloadSpeed(), true);
    // set details
    downloadCircle.setLabel(Application.getAppContext().getResources().getString(R.string.download));
    downloadCircle.setColor(detailsModel.getDownloadBand());
    downloadPerformance.setPerformance(detailsModel.getDownloadRating());

    // UPLOAD
    Utils.updateCircle(Application.getAppContext(), uploadCircle, maxUploadValue,
        speedTest.getUploadSpeed(), true);
    // set details
    uploadCircle.setLabel(Application.getAppContext().getResources().getString(R.string.upload));
    uploadCircle.setColor(detailsModel.getUploadBand());
    uploadPerformance.setPerformance(detailsModel.getUploadRating());
    // PING - (not animated)
    pingCircle.setLabel(Application.getAppContext().getResources().getString(R.string.ping));
    pingCircle.setColor(detailsModel.getLatencyBand());
    // The ping circle is not scaled by the latency: it is full only for an AWESOME rating and at
    // its minimum otherwise. The actual median latency is shown separately as its ping value.
    if (detailsModel.getLatencyRating() == PerformanceRating.AWESOME) {
      pingCircle.setValue(pingCircle.getMaxValue());
    } else {
      pingCircle.setValue(pingCircle.getMinValue());
    }
    pingCircle.setPingValue(detailsModel.getResult().getMedianLatency());
    pingPerformance.setPerformance(detailsModel.getLatencyRating());

    // DATA USED
    String download = String.format("%.02f", detailsModel.getResult().getDownloadSize() / 1000000.0f)
        + " " + Application.getAppContext().getResources().getString(R.string.mb);
    downloadDataUsedText.setText(download);
    String upload = String.format("%.02f", detailsModel.getResult().getUploadSize() / 1000000.0f) + " "
        + Application.getAppContext().getResources().getString(R.string.mb);
    uploadDataUsedText.setText(upload);

    // COORDINATES
    String latitude = detailsModel.getResult().getLatitude() + "";
    latitudeText.setText(latitude);
    String longitude = detailsModel.getResult().getLongitude() + "";
    longitudeText.setText(longitude);
    // IP
    externalIpText.setText(detailsModel.getResult().getPublicIp());
    internalIpText.setText(detailsModel.getResult().getWifiIp());

    // AWESOME APPS

    // recreate when null or empty
    List<View> appsViews = new ArrayList<>();
    String appsPerformanceJsonString = detailsModel.getResult().getAppPerformance();
    JSONObject appsPerformanceJson = null;
    // A result saved without app performance gets it rebuilt from the speed test. It is stored
    // only when the JSON exists and the row id is known. The model is then reloaded from the
    // database so it holds the stored copy.
    if (appsPerformanceJsonString == null || appsPerformanceJsonString.isEmpty()) {
      // recreate
      appsPerformanceJson = Utils.getAppsPerformanceJson(speedTest);
      // save and rebind if not null
      int speedTestRowId = speedTest.getRowId();
      if (appsPerformanceJson != null && speedTestRowId != -1) {
        // save
        SpeedDatabase.getInstance().updateAppPerformance(speedTestRowId, appsPerformanceJson.toString());
        // rebind model too
        SpeedTestResult updatedSpeedTest = SpeedDatabase.getInstance().getById(speedTestRowId);
        detailsModel.setResult(updatedSpeedTest);
        appsPerformanceJsonString = appsPerformanceJson.toString();
      }
    }

    // extract from database
    try {
      LayoutInflater inflater = LayoutInflater.from(Application.getAppContext());
      // When no JSON string could be had, or an entry lacks a key, parsing fails into the catch
      // below. Views built before the failure are still added afterwards, so the row may end up
      // empty or partial.
      appsPerformanceJson = new JSONObject(appsPerformanceJsonString);
      JSONArray appsJsonArray = appsPerformanceJson.getJSONArray("apps");
      for (int i = 0; i < appsJsonArray.length(); i++) {
        JSONObject appJson = appsJsonArray.getJSONObject(i);
        View appView = inflater.inflate(R.layout.history_app_performance, null, false);
        ImageView appIcon = (ImageView) appView.findViewById(R.id.ivAppLogo);
        ImageView appPerformance = (ImageView) appView.findViewById(R.id.ivAppPerformance);
        TextView appName = (TextView) appView.findViewById(R.id.appName);
        // get resource vs icon_id
        int icon = Application.getAppContext()
            .getResources()
            .getIdentifier(appJson.getString("icon_id"), "drawable",
                Application.getAppContext().getPackageName());
        appIcon.setImageResource(icon);
        // set name from text
        appName.setText(appJson.getString("name"));
        // get color from string
        String colorString = appJson.getString("performance");
        // Any performance string other than the four ratings falls back to the poor circle.
        switch (colorString) {
          case "AWESOME":
            appPerformance.setImageResource(R.drawable.shape_circle_awesome);
            break;
          case "VERY_GOOD":
            appPerformance.setImageResource(R.drawable.shape_circle_very_good);
            break;
          case "OK":
            appPerformance.setImageResource(R.drawable.shape_circle_ok);
            break;
          case "POOR":
            appPerformance.setImageResource(R.drawable.shape_circle_poor);
            break;
          default:
            appPerformance.setImageResource(R.drawable.shape_circle_poor);
            break;
        }
        appsViews.add(appView);
      }
    } catch (JSONException | NullPointerException exc) {
      Logger.logException(exc);
    }
    // add views to layout
    appsRow.removeAllViews();
    for (View view : appsViews) {
      appsRow.addView(view);
    }
    appsRow.setWeightSum(appsViews.size());
  }

  private void initMap() {
    // A fresh controller is made on each resume; onMapReady configures it once the map arrives.
    mapController = new GoogleMapManager(this);
    mapFragment.getMapAsync(this);
  }

  @Override protected void onStop() {
    mapFragment.onStop();
    // Dropping the controller makes a late onMapReady return early. The fragment's own lifecycle
    // calls are forwarded by hand here and in onResume.
    mapController = null;
    super.onStop();
  }

  @Override protected void onResume() {
    super.onResume();
    mapFragment.onResume();
    initMap();
  }
}
