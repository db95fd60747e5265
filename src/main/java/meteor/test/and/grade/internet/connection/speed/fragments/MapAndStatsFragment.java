/*
 * Shows a map of stored speed-test results with filter rows (all, best, worst) and a block of
 * summary counts read from SpeedDatabase. The map is a child SupportMapFragment built in onResume
 * through initMap and removed in onPause, so mapManager is non-null only between those two calls.
 * Every method that touches mapManager checks it for null first, or runs only after a caller has
 * checked it. Once the map arrives in onMapReady, it is styled, its markers are drawn for the
 * stored filter, and the camera moves to the latest result. Filter choices are kept both in
 * selectedFilter and in AppPreferences, so refreshMap and the highlighted row agree.
 */
package meteor.test.and.grade.internet.connection.speed.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.callback.FragmentListener;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.map.GoogleMapManager;
import meteor.test.and.grade.internet.connection.speed.utils.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.utils.DateTimeUtils;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.Utils;
import meteor.test.and.grade.internet.connection.speed.performance.ResultRow;
import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.storage.SpeedDatabase;

public class MapAndStatsFragment extends Fragment implements OnMapReadyCallback {
    private static final String TAG = "MapAndStatsFragment";
    private View rootView;
    /**
     * Bound to the looper of the thread that constructs the fragment; showWithDelay posts its
     * delayed marker update here.
     */
    private Handler handler = new Handler();
    private FrameLayout mapContainer;
    private TextView worstResultText;
    private TextView bestResultText;
    private TextView allResultsText;
    private GoogleMapManager mapManager;
    /**
     * Set once the map callback has been handled for the current map fragment, so that callback
     * runs its setup only once. removeMapFragment clears it.
     */
    private boolean mapReady;
    private SupportMapFragment mapFragment;
    private boolean mapCreated = false;
    private CardView gpsCard;
    private CardView noPermissionCard;
    private FloatingActionButton locationFab;
    /**
     * Read when the fragment is constructed, so setupFilterButtons can highlight the filter that
     * was last saved.
     */
    private AppPreferences.MapFilter selectedFilter = AppPreferences.getInstance().getMapFilter();

    public static MapAndStatsFragment newInstance(int id) {
        Bundle args = new Bundle();
        args.putInt("object", id);
        MapAndStatsFragment fragment = new MapAndStatsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map, container, false);

        mapContainer = (FrameLayout) rootView.findViewById(R.id.mapContainer);

        allResultsText = (TextView) rootView.findViewById(R.id.tvAllResults);
        bestResultText = (TextView) rootView.findViewById(R.id.tvBestResult);
        worstResultText = (TextView) rootView.findViewById(R.id.tvWorstResult);

        // Must follow the three findViewById calls above, because ResultRow wraps those TextViews.
        // mapManager is assigned only in initMap from onResume, so here the highlight's
        // applyFilter call normally leaves the map alone. The markers are drawn later by
        // onMapReady through refreshMap.
        setupFilterButtons();

        gpsCard = (CardView) rootView.findViewById(R.id.layoutGpsSwitchedOn);

        noPermissionCard = (CardView) rootView.findViewById(R.id.layoutNoPermission);

        locationFab = (FloatingActionButton) rootView.findViewById(R.id.fabLocation);
        locationFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToLastLocation();
            }
        });

        // Fills the counters once when the view is built; refreshStats repeats this for later
        // changes.
        updateTopStats(rootView);

        ((FragmentListener) getContext()).onFragmentChanged(this);

        return rootView;
    }

    private void setupFilterButtons() {
        // The order is fixed at ALL, BEST, WORST. Each click handler keeps its position in this
        // shared list and looks its row up by that index.
        List<ResultRow> rows = new ArrayList<>(3);
        rows.add(new ResultRow(allResultsText, AppPreferences.MapFilter.ALL));
        rows.add(new ResultRow(bestResultText, AppPreferences.MapFilter.BEST));
        rows.add(new ResultRow(worstResultText, AppPreferences.MapFilter.WORST));

        int n = 0;
        for (ResultRow row : rows) {
            row.getLabel().setClickable(true);
            bindRowClick(rows, n, row);
            if (selectedFilter == row.getFilter()) {
                highlightRow(row);
            }
            n++;
        }
    }

    /**
     * Applies selectedFilter, not the row's own filter. Both callers pass only the row whose
     * filter equals selectedFilter, so the two match.
     */
    private void highlightRow(ResultRow resultRow) {
        resultRow.getLabel().setBackgroundResource(R.drawable.button_white_toggle_selected);
        resultRow.getLabel().setTextColor(getResources().getColor(R.color.filter_selected_text_color));
        applyFilter(selectedFilter);
    }

    private void bindRowClick(final List<ResultRow> rows, final int index, final ResultRow resultRow) {
        resultRow.getLabel().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFilterSelected(rows, index);
            }
        });
    }

    /**
     * Tapping the row that is already selected does nothing. Otherwise the new filter is saved to
     * the field and to AppPreferences, every row is reset to the white normal style, and the
     * matching row is highlighted. The highlight redraws the map and logs an analytics event.
     * Example: with ALL selected, tapping index 2 sets WORST, resets rows 0 to 2, and highlights
     * row 2, which calls applyFilter(WORST).
     */
    private void onFilterSelected(List<ResultRow> rows, int index) {
        AppPreferences.MapFilter newFilter = rows.get(index).getFilter();
        if (selectedFilter != newFilter) {
            selectedFilter = newFilter;
            AppPreferences.getInstance().setMapFilter(selectedFilter);

            for (int j = 0; j < rows.size(); j++) {
                ResultRow item = rows.get(j);
                item.getLabel().setBackgroundResource(R.drawable.button_white_toggle_normal);
                item.getLabel().setTextColor(Color.WHITE);

                if (selectedFilter == item.getFilter()) {
                    highlightRow(item);
                    AnalyticsTracker.INSTANCE.sendEvent("MapFragment", "Filter map", selectedFilter.name(), 0L);
                }
            }
        }
    }

    /**
     * Either location permission is enough to hide the permission card. When permission is
     * missing, only the settings button is wired and the GPS card's visibility is left as it was.
     */
    private void updatePermissionState() {
        if (!hasLocationPermission()) {
            rootView.findViewById(R.id.btSettingsPermissionMapFragment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openAppSettings(getActivity());
                }
            });
            noPermissionCard.setVisibility(View.VISIBLE);
        } else {
            noPermissionCard.setVisibility(View.GONE);

            if (Utils.isLocationEnabled(getContext())) {
                gpsCard.setVisibility(View.GONE);
            } else {
                gpsCard.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(Application.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Application.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * If the fragment was paused before this callback arrived, mapManager is null and only the
     * flag is set. With a manager, the map is styled from a raw resource before markers are drawn.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Logger.debug(TAG, "[map] onMapReady");

        if (!mapReady) {
            mapReady = true;

            if (mapManager != null) {
                mapManager.setMap(googleMap);
                mapManager.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style_json));

                if (mapFragment != null) {
                    // Draws markers for the saved filter, then moves the camera to the newest
                    // result whatever the filter is. With an empty database the camera goes to the
                    // manager's default place instead.
                    refreshMap();

                    SpeedTestResult latestResult = SpeedDatabase.getInstance().getLatest();
                    if (latestResult != null) {
                        mapManager.moveToPlace(latestResult);
                    } else {
                        mapManager.moveToDefault();
                    }
                }
            }
        }
    }

    /**
     * The counts are turned into strings by concatenation. A rate is scaled to a percentage and
     * rounded; for example, 0.456 becomes 45.6 and is shown as "46%".
     */
    private void updateTopStats(View rootView) {
        setTextViewText(rootView, R.id.tvTopStatsTestsValue, "" + SpeedDatabase.getInstance().getCount());
        setTextViewText(rootView, R.id.tvTopStatsPlacesValue, "" + SpeedDatabase.getInstance().getDistinctLocationCount());
        setTextViewText(rootView, R.id.tvTopStatsPercenteCellValue, Math.round(SpeedDatabase.getInstance().getFailureRate() * 100.f) + "%");
        setTextViewText(rootView, R.id.tvTopStatsPercenteWifiValue, Math.round(SpeedDatabase.getInstance().getSuccessRate() * 100.f) + "%");
    }

    /**
     * The id must name a TextView inside view, or the cast fails.
     */
    private void setTextViewText(View view, int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
    }

    /**
     * The map is cleared only when the database returns a result, so with no stored results the
     * old markers and camera stay as they are. For ALL, the latest result serves only as the
     * camera target, while markers are added for every result. BEST and WORST show a single marker
     * through showResult.
     */
    private void applyFilter(AppPreferences.MapFilter filter) {
        if (mapManager != null) {
            SpeedTestResult result = null;
            switch (filter) {
                case ALL:
                    result = SpeedDatabase.getInstance().getLatest();
                    if (result != null) {
                        mapManager.clear();
                        showAllResults();
                    }
                    break;

                case BEST:
                    result = SpeedDatabase.getInstance().getBest();
                    if (result != null) {
                        mapManager.clear();
                        showResult(result);
                    }
                    break;

                case WORST:
                    result = SpeedDatabase.getInstance().getWorst();
                    if (result != null) {
                        mapManager.clear();
                        showResult(result);
                    }
                    break;
            }

            if (result != null) {
                mapManager.moveToPlace(result);
            }
        }
    }

    /**
     * Works only when the host is MainActivity and it has a known last location. The camera then
     * centres there at zoom 12.
     */
    public void moveToLastLocation() {
        if (mapManager != null) {
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof MainActivity) {
                Location lastLocation = ((MainActivity) activity).getLastLocation();
                if (lastLocation != null) {
                    mapManager.moveCamera(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 12.0f);
                }
            }
        }
    }

    /**
     * A result that PerformanceConfig.rateResult cannot rate, meaning it returns null, gets no
     * marker.
     */
    public void showResult(SpeedTestResult result) {
        if (mapManager != null && result != null) {
            if (PerformanceConfig.rateResult(getContext(), result) != null) {
                mapManager.addMarker(result);
            }
        }
    }

    private void showAllResults() {
        if (mapManager != null) {
            // ALL_TIME asks for every stored result, and each one that can be rated gets a marker.
            for (SpeedTestResult result : SpeedDatabase.getInstance().getSince(DateTimeUtils.TimePeriod.ALL_TIME)) {
                if (PerformanceConfig.rateResult(getContext(), result) != null) {
                    mapManager.addMarker(result);
                }
            }
        }
    }

    /**
     * Relies on the caller having checked mapManager; refreshMap does so before calling it.
     */
    private void showBestResult() {
        SpeedTestResult result = SpeedDatabase.getInstance().getBest();
        if (result != null) {
            if (PerformanceConfig.rateResult(getContext(), result) != null) {
                mapManager.addMarker(result);
            }
        }
    }

    private void showWorstResult() {
        if (mapManager != null) {
            SpeedTestResult result = SpeedDatabase.getInstance().getWorst();
            if (result != null) {
                if (PerformanceConfig.rateResult(getContext(), result) != null) {
                    mapManager.addMarker(result);
                }
            }
        }
    }

    /**
     * Unlike applyFilter, this clears the map even when there are no results, and it leaves the
     * camera where it is. The filter is read from AppPreferences, which onFilterSelected keeps
     * equal to selectedFilter.
     */
    public void refreshMap() {
        if (mapManager != null) {
            mapManager.clear();
            AppPreferences.MapFilter filter = AppPreferences.getInstance().getMapFilter();
            switch (filter) {
                case ALL:
                    showAllResults();
                    break;

                case BEST:
                    showBestResult();
                    break;

                case WORST:
                    showWorstResult();
                    break;

                default:
                    showAllResults();
                    break;
            }
        }
    }

    public void removeResult(SpeedTestResult result) {
        if (mapManager != null) {
            mapManager.removeMarker(result);
        }
    }

    /**
     * Uses the rootView saved in onCreateView, so it must not be called before the view exists.
     */
    public void refreshStats() {
        updateTopStats(rootView);
    }

    public void showLatestTest() {
        SpeedTestResult latest = SpeedDatabase.getInstance().getLatest();
        showWithDelay(latest);
    }

    /**
     * The result is captured when this is called, but mapManager is checked only when the runnable
     * runs 300 ms later. If the fragment paused in between, nothing is drawn. Otherwise the map is
     * cleared and shows only this result.
     */
    private void showWithDelay(final SpeedTestResult result) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mapManager != null && result != null) {
                    mapManager.clear();
                    mapManager.addMarker(result);
                    mapManager.moveToPlace(result);
                }
            }
        }, 300);
    }

    public void resetMap() {
        if (mapManager != null) {
            mapManager.resetCamera();
        }
    }

    /**
     * Commit failures are logged instead of thrown, so the flags below are still reset. The old
     * mapFragment reference stays until initMap replaces it, and clearing mapCreated lets the next
     * resume build a new map.
     */
    private void removeMapFragment() {
        if (mapFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(mapFragment);
            try {
                transaction.commit();
            } catch (Exception e) {
                Logger.logExceptionWithTag(TAG, e);
            }

            mapReady = false;
            mapCreated = false;
            mapManager = null;
        }
    }

    /**
     * The manager and fragment are created, added and laid out before getMapAsync is called.
     * mapManager receives its map only later, in onMapReady.
     */
    private void initMap() {
        // Guards against adding a second map fragment and manager when onResume() runs again;
        // removeMapFragment clears the flag so the next onResume() builds fresh ones.
        if (!mapCreated) {
            mapManager = new GoogleMapManager(getContext());
            mapFragment = new SupportMapFragment();
            addMapFragment();
            layoutMap();

            // Each call to getMapAsync leads to a later onMapReady on this fragment.
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }

            mapCreated = true;
        }
    }

    /**
     * Example: at density 2.0, 1.8 dp gives 3.6 px, which the int cast turns into 3 px on each
     * side. Start and end margins are also set on API 17 and later.
     */
    @SuppressLint("NewApi")
    private void layoutMap() {
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        int margin = (int) Utils.dpToPxFloat(getContext(), 1.8f);
        param.setMargins(margin, margin, margin, margin);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            param.setMarginEnd(margin);
            param.setMarginStart(margin);
        }

        // commit() only schedules the transaction, so the map view may not exist yet. The params
        // are applied only when it does.
        View mapView = mapFragment.getView();
        if (mapView != null) {
            mapView.setLayoutParams(param);
        }
    }

    private void addMapFragment() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(mapContainer.getId(), mapFragment);
        try {
            transaction.commit();
        } catch (Exception e) {
            Logger.logExceptionWithTag(TAG, e);
        }
    }

    /**
     * Runs on every resume, so returning from app settings or location settings updates the
     * permission and GPS cards.
     */
    @Override
    public void onResume() {
        super.onResume();
        initMap();
        updatePermissionState();
    }

    @Override
    public void onPause() {
        // The map fragment is removed before super.onPause() runs.
        removeMapFragment();
        super.onPause();
    }
}
