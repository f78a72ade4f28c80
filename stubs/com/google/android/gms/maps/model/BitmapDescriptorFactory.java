// Stand-in for Google Play Services maps (map renderer service, not served):
// com.google.android.gms.maps.model.BitmapDescriptorFactory, reduced to fromResource, which the app calls.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * @param resourceId a drawable resource id of the app
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor("resource 0x" + Integer.toHexString(resourceId));
    }
}
