/*
 * Wraps a GoogleMap that arrives later through setMap. Until then, and when setMap gets null, each
 * map call here does nothing or returns null or false. Speed test results become markers whose
 * icons MarkerFactory draws from the result's display name and PerformanceConfig rating. Each
 * marker is indexed by the result's row id, so updateMarker and removeMarker can find it again.
 * Results whose latitude and longitude are both exactly 0 get neither a marker nor a camera move.
 */
package meteor.test.and.grade.internet.connection.speed.map;

import android.content.Context;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.Utils;
import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceRating;

/**
 * Providing simple methods for common actions on map (add marker, animate etc)
 */
public class GoogleMapManager {
    private static final LatLng DEFAULT_LOCATION = new LatLng(51.5074, 0.1278);

    private Context context;
    private GoogleMap map;
    /**
     * Maps row ids to markers. It holds only markers created by addMarker and is emptied together
     * with the map in clear().
     */
    private Map<Integer, Marker> markers = new HashMap<>();
    private MarkerFactory markerFactory;

    public GoogleMapManager(Context context) {
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        markerFactory = new MarkerFactory(context);
    }

    /**
     * A null map is ignored and any earlier map is kept.
     */
    public void setMap(GoogleMap googleMap) {
        if (googleMap != null) {
            map = googleMap;
            map.getUiSettings().setMapToolbarEnabled(false);
            // Returning true consumes the click, so the map's default reaction to a marker tap,
            // centring and opening an info window, does not happen.
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    return true;
                }
            });
        }
    }

    public boolean setMapStyle(MapStyleOptions style) {
        if (map != null) {
            try {
                // Returns the map's own result. It returns false when there is no map or the call
                // throws, and the exception is logged.
                return map.setMapStyle(style);
            } catch (Exception e) {
                Logger.logExceptionWithTag("GoogleMapManager", e);
            }
        }
        return false;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        if (map != null) {
            map.getUiSettings().setMyLocationButtonEnabled(enabled);
        }
    }

    public void setMapToolbarEnabled(boolean enabled) {
        if (map != null) {
            map.getUiSettings().setMapToolbarEnabled(enabled);
        }
    }

    public void setZoomControlsEnabled(boolean enabled) {
        if (map != null) {
            map.getUiSettings().setZoomControlsEnabled(enabled);
        }
    }

    public void setAllGesturesEnabled(boolean enabled) {
        if (map != null) {
            map.getUiSettings().setAllGesturesEnabled(enabled);
            // The compass follows the gesture setting too.
            map.getUiSettings().setCompassEnabled(enabled);
        }
    }

    public void setCompassEnabled(boolean enabled) {
        if (map != null) {
            map.getUiSettings().setCompassEnabled(enabled);
        }
    }

    /**
     * Returns the new marker, or null for a null result, a result at exactly 0,0, or when there is
     * no map.
     */
    public Marker addMarker(SpeedTestResult result) {
        Marker marker = null;
        if (result != null && (result.getLatitude() != 0 || result.getLongitude() != 0)) {
            if (map != null) {
                String label = result.getDisplayName();
                PerformanceRating rating = PerformanceConfig.rateResult(context, result);

                double jitter = 0.00007; // small random offset of the marker position
                double latDiff = Utils.randomDouble(-jitter, jitter);
                double lngDiff = Utils.randomDouble(-jitter, jitter);

                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(result.getLatitude() + latDiff, result.getLongitude() + lngDiff))
                        .icon(markerFactory.createMarkerIcon(label, rating));

                marker = map.addMarker(options);
                // The result is kept as the marker's tag, and updateMarker later replaces it.
                marker.setTag(result);

                // A second result with the same row id replaces the index entry. The earlier
                // marker stays on the map, and only clear() removes it then.
                markers.put(result.getRowId(), marker);
            }
        }
        return marker;
    }

    /**
     * Animate to given result position
     */
    public void animateToPlace(SpeedTestResult result, int durationMs) {
        if (result != null && (result.getLatitude() != 0 || result.getLongitude() != 0)) {
            if (map != null) {
                // The target sits 0.0012 degrees of latitude north of the result, at zoom 12. A
                // durationMs of 0 or less animates with the map's default duration.
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(result.getLatitude() + 0.0012, result.getLongitude()), 12);
                if (durationMs > 0) {
                    map.animateCamera(update, durationMs, null);
                } else {
                    map.animateCamera(update);
                }
            }
        }
    }

    /**
     * Move to given place
     */
    public void moveToPlace(SpeedTestResult result) {
        if (result != null && (result.getLatitude() != 0 || result.getLongitude() != 0)) {
            if (map != null) {
                // Uses the same target and zoom as animateToPlace, applied at once without
                // animation.
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(result.getLatitude() + 0.0012, result.getLongitude()), 12);
                map.moveCamera(update);
            }
        }
    }

    /**
     * Move camera to given latitude and longitude and given zoom
     */
    public void moveCamera(LatLng latLng, float zoom) {
        // Animates the camera. A null target, or a zoom outside 0 to the map's maximum, is
        // ignored.
        if (map != null && latLng != null && !(zoom < 0) && !(zoom > map.getMaxZoomLevel())) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
        }
    }

    /**
     * Animate to default location
     */
    public void animateToDefault(int durationMs) {
        if (map != null) {
            if (durationMs > 0) {
                // Zoom 0 gives the widest view around DEFAULT_LOCATION.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LOCATION, 0), durationMs, null);
            } else {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LOCATION, 0));
            }

        }
    }

    /**
     * Move camera to default location (London)
     */
    public void moveToDefault() {
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LOCATION, 0));
        }
    }

    /**
     * Move camera to default location and zoom (London)
     */
    public void resetCamera() {
        // Passing 0 selects the default-duration animation.
        animateToDefault(0);
    }

    /**
     * Replace marker
     */
    public void updateMarker(SpeedTestResult result) {
        // Only markers found in the index are updated. The icon is redrawn from the result's
        // current name and rating.
        if (result != null) {
            String label = result.getDisplayName();
            PerformanceRating rating = PerformanceConfig.rateResult(context, result);
            Marker marker = markers.get(result.getRowId());
            if (marker != null) {
                marker.setTag(result);
                marker.setIcon(markerFactory.createMarkerIcon(label, rating));
            }
        }
    }

    /**
     * Remove given marker
     */
    public void removeMarker(SpeedTestResult result) {
        if (result != null) {
            Marker marker = markers.get(result.getRowId());
            if (marker != null) {
                marker.remove();
                // The marker is removed from both the map and the index, so a later lookup of this
                // row id finds nothing.
                markers.remove(result.getRowId());
            }
        }
    }

    /**
     * Remove all markers themself.
     */
    public void clear() {
        // GoogleMap.clear() removes every marker and other drawing from the map, including markers
        // no longer in the index.
        if (markers != null)
            markers.clear();
        if (map != null)
            map.clear();
    }
}
