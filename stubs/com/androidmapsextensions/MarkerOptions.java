// Stand-in for android-maps-extensions (map renderer wrapper, needs Google Play Services):
// com.androidmapsextensions.MarkerOptions, the builder of a marker, reduced to what the app calls.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public class MarkerOptions {

    LatLng position;
    String title;
    BitmapDescriptor icon;
    Object data;
    float anchorU = 0.5f;
    float anchorV = 1f;
    boolean flat;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** Any object the app wants to keep with the marker. */
    public MarkerOptions data(Object data) {
        this.data = data;
        return this;
    }

    /** The point of the icon (fractions of its width and height) that sits on the position. */
    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public Object getData() {
        return data;
    }
}
