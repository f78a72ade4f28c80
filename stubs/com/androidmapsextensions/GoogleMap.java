// Stand-in for android-maps-extensions (map renderer wrapper, needs Google Play Services): com.androidmapsextensions.GoogleMap,
// a map that keeps its markers, polylines, camera and settings in memory, reduced to what the app
// calls. Its view (see MapFragment) is blank; a tap on it is turned into a marker or map click by
// projecting the camera in Web Mercator terms, as the real map does.
package com.androidmapsextensions;

import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        /**
         * @return true if the click is consumed; false lets the map center on the marker
         */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    /** Width of the whole world in dp at zoom level 0. */
    private static final double WORLD_SIZE_DP = 256.0;
    /** A tap this close (in dp) to a marker's position hits the marker. */
    private static final float MARKER_HIT_RADIUS_DP = 24f;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();

    private volatile View view;
    private volatile CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private boolean myLocationEnabled;
    private ClusteringSettings clusteringSettings;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;

    GoogleMap() {
    }

    /** The view the map is shown in, or null while it has none. */
    void setView(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        synchronized (markers) {
            markers.add(marker);
        }
        return marker;
    }

    /**
     * @return a copy of the list of all markers on the map (visible or not)
     */
    public List<Marker> getMarkers() {
        synchronized (markers) {
            return new ArrayList<>(markers);
        }
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        synchronized (polylines) {
            polylines.add(polyline);
        }
        return polyline;
    }

    /**
     * @return a copy of the list of all polylines on the map
     */
    public List<Polyline> getPolylines() {
        synchronized (polylines) {
            return new ArrayList<>(polylines);
        }
    }

    void removePolyline(Polyline polyline) {
        synchronized (polylines) {
            polylines.remove(polyline);
        }
    }

    /** Removes all markers and polylines. */
    public void clear() {
        synchronized (markers) {
            markers.clear();
        }
        synchronized (polylines) {
            polylines.clear();
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setClustering(ClusteringSettings clusteringSettings) {
        this.clusteringSettings = clusteringSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * Moves the camera at once (the stand-in has nothing to animate).
     *
     * @throws IllegalStateException as CameraUpdate.apply does for a bounds update the view cannot hold
     */
    public void animateCamera(CameraUpdate update) {
        View v = view;
        int width = v != null ? v.getWidth() : 0;
        int height = v != null ? v.getHeight() : 0;
        cameraPosition = update.apply(cameraPosition, width, height, density());
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public OnMapClickListener getOnMapClickListener() {
        return onMapClickListener;
    }

    /**
     * A tap on the map view at pixel (x, y): the nearest visible marker within reach gets a marker
     * click (unless consumed by the listener, the camera then centers on it), else the map gets a
     * map click at the tapped position.
     */
    void onTap(float x, float y) {
        View v = view;
        if (v == null) {
            return;
        }
        CameraPosition camera = cameraPosition;
        double worldPx = WORLD_SIZE_DP * density() * Math.pow(2, camera.zoom);
        double centerX = worldX(camera.target, worldPx);
        double centerY = worldY(camera.target, worldPx);
        double tapX = centerX + x - v.getWidth() / 2.0;
        double tapY = centerY + y - v.getHeight() / 2.0;

        Marker hit = null;
        double best = MARKER_HIT_RADIUS_DP * density();
        for (Marker marker : getMarkers()) {
            if (!marker.isVisible()) {
                continue;
            }
            double dx = worldX(marker.getPosition(), worldPx) - tapX;
            // Take the shorter way round the world in x.
            dx = dx - worldPx * Math.rint(dx / worldPx);
            double dy = worldY(marker.getPosition(), worldPx) - tapY;
            double distance = Math.hypot(dx, dy);
            if (distance <= best) {
                best = distance;
                hit = marker;
            }
        }

        if (hit != null) {
            OnMarkerClickListener listener = onMarkerClickListener;
            if (listener == null || !listener.onMarkerClick(hit)) {
                animateCamera(CameraUpdateFactory.newLatLngZoom(hit.getPosition(), camera.zoom));
            }
        } else {
            OnMapClickListener listener = onMapClickListener;
            if (listener != null) {
                double lng = tapX / worldPx * 360.0 - 180.0;
                double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * tapY / worldPx))));
                listener.onMapClick(new LatLng(lat, lng));
            }
        }
    }

    private float density() {
        View v = view;
        return v != null ? v.getResources().getDisplayMetrics().density : 1f;
    }

    private static double worldX(LatLng position, double worldPx) {
        return (position.longitude + 180.0) / 360.0 * worldPx;
    }

    private static double worldY(LatLng position, double worldPx) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, position.latitude)));
        double mercator = Math.log(Math.tan(Math.PI / 4 + lat / 2));
        return (1 - mercator / Math.PI) / 2 * worldPx;
    }
}
