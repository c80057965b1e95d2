// Stand-in for the Google Maps SDK's GoogleMap. The real SDK only talks to the Google Play
// services map renderer, which no machine here has: this one keeps the markers, lines, camera and
// settings the app gives it and draws no map tiles.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Markers and lines sit in lists that each Marker and Polyline removes itself from. Every camera
 * move clamps zoom to 2–21. A long press reports the point under the last touch through the
 * projection, or the camera target if no touch has been seen.
 */
public final class GoogleMap {
    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private boolean trafficEnabled;
    private OnMapLongClickListener longClickListener;
    private float touchX = -1;
    private float touchY = -1;

    GoogleMap(View view) {
        this.view = view;
        view.setOnTouchListener((v, event) -> {
            touchX = event.getX();
            touchY = event.getY();
            return false;
        });
        view.setOnLongClickListener(v -> {
            if (longClickListener == null) {
                return false;
            }
            float density = view.getResources().getDisplayMetrics().density;
            Projection projection = getProjection();
            longClickListener.onMapLongClick(touchX < 0 ? camera.target : projection.fromScreenDp(touchX / density, touchY / density));
            return true;
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker and line. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.change.apply(camera);
        camera = new CameraPosition(next.target, Math.max(2, Math.min(21, next.zoom)), next.tilt, next.bearing);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        float density = view.getResources().getDisplayMetrics().density;
        return new Projection(camera, Math.max(1, view.getWidth()) / density, Math.max(1, view.getHeight()) / density);
    }

    /** True when the style is valid JSON, as the real map answers. */
    public boolean setMapStyle(MapStyleOptions style) {
        try {
            new JSONArray(style.json);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Does nothing here. The real map draws the my-location layer and throws SecurityException
     * without a location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }
}
