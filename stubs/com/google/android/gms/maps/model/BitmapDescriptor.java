// Stand-in for Google Play Services maps (map renderer service, not served): com.google.android.gms.maps.model.BitmapDescriptor,
// an image for a marker. The stand-in map draws nothing, so it only holds where the image comes from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final String source;

    BitmapDescriptor(String source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{" + source + "}";
    }
}
