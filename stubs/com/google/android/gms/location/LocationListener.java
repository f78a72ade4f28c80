// Stand-in for Google Play Services (device service, not served): com.google.android.gms.location.LocationListener,
// receives the fixes of the fused location API.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
