// Stand-in for Google Play Services (device service, not served): com.google.android.gms.location.LocationServices.
// The fused location API is fed by Android's LocationManager (GPS and network providers), so the
// fixes of the device (or of Robolectric's ShadowLocationManager) reach the app's listeners.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.IdentityHashMap;
import java.util.Map;

public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new LocationManagerFusedApi();

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private static final class LocationManagerFusedApi implements FusedLocationProviderApi {

        /** the framework listener registered for each app listener */
        private final Map<LocationListener, android.location.LocationListener> registrations = new IdentityHashMap<>();

        /**
         * The newest last known fix of the GPS and network providers, or null if there is none.
         */
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager locationManager = locationManager(client);
            Location newest = null;
            for (String provider : PROVIDERS) {
                if (!locationManager.getAllProviders().contains(provider)) {
                    continue;
                }
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }

        /**
         * Registers the listener at the GPS and network providers, at most one fix per fastest
         * interval, delivered on the calling thread's looper. A second request for the same
         * listener replaces the first.
         */
        @Override
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
            LocationManager locationManager = locationManager(client);
            removeRegistration(locationManager, listener);
            android.location.LocationListener forwarder = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            for (String provider : PROVIDERS) {
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, forwarder);
                }
            }
            registrations.put(listener, forwarder);
        }

        @Override
        public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            removeRegistration(locationManager(client), listener);
        }

        private void removeRegistration(LocationManager locationManager, LocationListener listener) {
            android.location.LocationListener forwarder = registrations.remove(listener);
            if (forwarder != null) {
                locationManager.removeUpdates(forwarder);
            }
        }

        /**
         * The location manager of the client's context; as with the real API the client must be connected.
         */
        private static LocationManager locationManager(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
