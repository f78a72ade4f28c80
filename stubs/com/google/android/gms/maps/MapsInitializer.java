// Stand-in for Google Play Services maps (map renderer service, not served): com.google.android.gms.maps.MapsInitializer.
// The stand-in renderer needs no setup, so initializing always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * @return 0 (ConnectionResult.SUCCESS)
     */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
