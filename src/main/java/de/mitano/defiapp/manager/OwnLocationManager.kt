package de.mitano.defiapp.manager

import android.location.Location

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.squareup.otto.Produce

import de.mitano.defiapp.otto.EventBus
import de.mitano.defiapp.otto.events.LocationEvent

/**
 * A manager for own location handling.
 *
 * @property apiManager the google api manager for this location manager
 */
class OwnLocationManager private constructor(val apiManager: GoogleApiManager) : LocationListener {

    /**
     * location updater logic is started yet
     */
    private var started: Boolean = false

    /**
     * the [GoogleApiClient] of the api manager
     */
    private var googleApiClient: GoogleApiClient? = apiManager.client

    /**
     * Creates the location request object for configuring the event based location updates of google location services.
     *
     * @return a configured location request
     */
    private fun createLocationRequest(): LocationRequest {
       // Preferred rate is 20000 ms (20 s). Fixes requested by other apps may still arrive as
       // often as every 1000 ms (1 s).
       return LocationRequest()
                .setInterval(20000) // every 20 seconds
                .setFastestInterval(1000)      // at least and fastest each 1 seconds
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
    }

    /**
     * Tells whether the location updates are started. If true then it they run in background until they stopped.
     *
     * @return true if started otherwise false
     */
    fun isStarted(): Boolean = started

    /**
     * Starts the fused location api updates.
     */
    fun startLocationUpdates() {

        // activate only on non started state
        if (!this.started) {
            // Registering also publishes the @Produce method, so new ANYTOUI subscribers receive
            // the last location at once. The started flag prevents a second registration of the
            // same producer, which Otto rejects.
            EventBus.ANYTOUI.register(this)
            // Uses the client taken at construction; the fused API needs it connected, which holds
            // when called from onConnected.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    this.googleApiClient, createLocationRequest(), this
            )
            this.started = true
        }
    }

    /**
     * Stops the location updater.
     */
    fun stopLocationUpdates() {

        // activate only on started state
        if (this.started) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    this.googleApiClient, this
            )
            // Unregistering also withdraws the producer, matching the register in
            // startLocationUpdates.
            EventBus.ANYTOUI.unregister(this);
            this.started = false
        }
    }

    /**
     * Produces a LocationEvent with the last location for subscribers of the event bus.
     */
    @Produce
    fun produceLocationEvent(): LocationEvent = LocationEvent(lastLocation)

    /**
     * Provides the last current location.
     *
     * @return the last current location
     */
    val lastLocation: Location? get() = LocationServices.FusedLocationApi.getLastLocation(this.googleApiClient)


    // -------------------------------------------------------------------------------------------------------
    // companion object
    // -------------------------------------------------------------------------------------------------------

    companion object {

        // instance access
        var INSTANCE: OwnLocationManager? = null

        /**
         * Returns the instance of this Location manager.
         *
         * @return the only one instance for application context
         */
        fun getInstance(apiManager: GoogleApiManager): OwnLocationManager {
            // The apiManager of the first call is kept; later arguments are ignored.
            if (INSTANCE == null) {
                INSTANCE = OwnLocationManager(apiManager)
            }
            return INSTANCE!!
        }
    }


    // -------------------------------------------------------------------------------------------------------
    // listener methods
    // -------------------------------------------------------------------------------------------------------

    /**
     * Posts the retrieved current location to the event bus.
     *
     * @param location the retrieved current location from Google API
     */
    override fun onLocationChanged(location: Location?) {
        // Live updates go to the ANY bus, while the producer is registered on ANYTOUI.
        EventBus.ANY.post(LocationEvent(location))
    }
}
