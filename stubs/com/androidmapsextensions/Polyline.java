// Stand-in for android-maps-extensions (map renderer wrapper, needs Google Play Services): com.androidmapsextensions.Polyline,
// a line kept in the memory of the stand-in GoogleMap until it is removed or the map is cleared.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Polyline {

    private final GoogleMap map;
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final boolean geodesic;

    Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.points = Collections.unmodifiableList(new ArrayList<>(options.points));
        this.width = options.width;
        this.color = options.color;
        this.geodesic = options.geodesic;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    /** Takes the line off the map. */
    public void remove() {
        map.removePolyline(this);
    }

    @Override
    public String toString() {
        return "Polyline{" + points.size() + " points, width=" + width + ", color=#" + Integer.toHexString(color)
                + ", geodesic=" + geodesic + "}";
    }
}
