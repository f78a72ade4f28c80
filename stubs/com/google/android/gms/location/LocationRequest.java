// Stand-in for Google Play Services (device service, not served): com.google.android.gms.location.LocationRequest,
// the wished update interval, fastest accepted interval and priority of location updates. The
// stand-in fused API serves every priority from the GPS and network providers and delivers at most
// one fix per fastest interval.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000L;

    private long fastestInterval = -1L;

    private int priority = PRIORITY_HIGH_ACCURACY;

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * @return the fastest interval set, else a sixth of the interval (as the real request does)
     */
    public long getFastestInterval() {
        return fastestInterval >= 0 ? fastestInterval : interval / 6;
    }
}
