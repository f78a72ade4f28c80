// Stand-in for Google Play Services maps (map renderer service, not served): com.google.android.gms.maps.CameraUpdate,
// a move of the map camera, made by CameraUpdateFactory. The stand-in map applies it with apply(...),
// computing the new camera position in Web Mercator terms as the real map does.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    /** Width of the whole world in dp at zoom level 0. */
    private static final double WORLD_SIZE_DP = 256.0;
    /** Latitude where the Web Mercator square ends. */
    private static final double MAX_LATITUDE = 85.05112878;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = null;
        this.padding = 0;
    }

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.target = null;
        this.zoom = 0f;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * Computes the camera position this update moves to.
     *
     * @param current the camera position before the move
     * @param mapWidth width of the map view in pixels
     * @param mapHeight height of the map view in pixels
     * @param density the display density (pixels per dp)
     * @throws IllegalStateException for a bounds update on a map without size, or when the padding
     *         leaves no room
     */
    public CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, float density) {
        if (bounds == null) {
            return CameraPosition.fromLatLngZoom(target, clampZoom(zoom));
        }
        if (mapWidth <= 0 || mapHeight <= 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0."
                    + " Most likely, layout has not yet occured for the map view.");
        }
        int width = mapWidth - 2 * padding;
        int height = mapHeight - 2 * padding;
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("View size is too small after padding is applied.");
        }

        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0;
        }
        double yNorth = mercatorY(bounds.northeast.latitude);
        double ySouth = mercatorY(bounds.southwest.latitude);
        double worldPx = WORLD_SIZE_DP * density;

        double zoomX = lngSpan > 0 ? log2(width / (worldPx * lngSpan / 360.0)) : MAX_ZOOM;
        double zoomY = yNorth > ySouth ? log2(height / (worldPx * (yNorth - ySouth) / (2 * Math.PI))) : MAX_ZOOM;

        LatLng center = new LatLng(Math.toDegrees(Math.atan(Math.sinh((yNorth + ySouth) / 2))),
                bounds.southwest.longitude + lngSpan / 2);
        return CameraPosition.fromLatLngZoom(center, clampZoom((float) Math.min(zoomX, zoomY)));
    }

    private static float clampZoom(float z) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
