// A plain stand-in for the Play-services class GoogleMap, because the served maps library needs
// the Play services app; this map keeps its markers, camera, style and settings as state.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    /**
     * Fixed in this stub, while the real map's maximum zoom depends on the camera position.
     */
    private static final float MAX_ZOOM = 21f;

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0f);
    private MapStyleOptions mapStyle;
    /**
     * Never called in this stub; the real map calls it when a marker is tapped.
     */
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap() {
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {

        void onFinish();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * The style is kept as given; a null style clears it. The map draws nothing, so applying a
     * style cannot fail.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        return true;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        // The zoom is kept as given (25 stays 25), while the real map clamps it to its zoom range.
        cameraPosition = CameraPosition.fromLatLngZoom(update.target, update.zoom);
    }

    /**
     * There is nothing to animate, so the camera moves at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * There is nothing to animate, so the camera moves at once and the callback, if any, is told
     * the animation finished.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    /**
     * Removes every marker.
     */
    public void clear() {
        markers.clear();
    }
}
