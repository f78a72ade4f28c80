// Stand-in for Google Play Services maps (map renderer service, not served):
// com.google.android.gms.maps.CameraUpdateFactory, reduced to the factories the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Centers the camera on latLng at the given zoom level. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    /**
     * Fits bounds into the map view, keeping padding pixels free at each edge. Applying it throws
     * IllegalStateException while the map view has no size or the padding leaves no room.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, padding);
    }
}
