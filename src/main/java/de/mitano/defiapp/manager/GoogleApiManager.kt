package de.mitano.defiapp.manager

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices

import de.mitano.defiapp.R
import de.mitano.defiapp.controller.HelperLib
import de.mitano.defiapp.otto.EventBus
import de.mitano.defiapp.otto.events.SnackBarEvent

/**
 * A manager for all Google API stuff like connection interface or getting locations.
 *
 * @param ctx the application context
 */
class GoogleApiManager private constructor(ctx: Context) : GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    companion object {

        // instance access
        private var INSTANCE: GoogleApiManager? = null

        // request code to check google play services
        var REQUEST_CODE_RECOVER_PLAY_SERVICES: Int = 200
            /**
             * Passed to getErrorDialog so the dialog's outcome comes back through onActivityResult
             * with this code.
             */
            private set

        /**
         * Returns the only one instance of the GoogleApiManager in context (or application).
         */
        fun getInstance(ctx: Context): GoogleApiManager {
            // The context of the first call is kept for the life of the instance. Later ctx
            // arguments are ignored.
            if (INSTANCE == null) {
                INSTANCE = GoogleApiManager(ctx)
            }
            return INSTANCE!!
        }
    }

    /**
     * the app context
     */
    private val ctx: Context = ctx

    /**
     * [GoogleApiClient] instance, built on first access
     */
    private val googleApiClient: GoogleApiClient? by lazy { buildGoogleApiClient() }

    /**
     * [OwnLocationManager] instance, created on first access
     */
    private val ownLocationManager: OwnLocationManager by lazy { OwnLocationManager.getInstance(this) }

    /**
     * flag to can trigger the location update starter directly after client got connected...
     * if true then [OwnLocationManager.startLocationUpdates] executed directly if connected
     */
    private var startLocationManager: Boolean = false

    /**
     * handles the activities result if started by the API manager
     */
    fun handleActivityResult(resultCode: Int, requestCode: Int, data: Intent?): Boolean {

        // The decision rests on resultCode alone; requestCode and data are not read. Result codes
        // other than OK and CANCELED return false, leaving them to the caller.
        var dataIsWorked: Boolean = false

        if (resultCode == Activity.RESULT_OK) {

            // Connects only when neither connecting nor connected, so no second connect is started
            // while one is pending.
            if (googleApiClient?.isConnecting != true &&
                    googleApiClient?.isConnected != true) {
                googleApiClient?.connect()
            }

            // Posted on RESULT_OK even if the client was already connected.
            EventBus.ANYTOUI.post(SnackBarEvent(HelperLib.stringValue(R.string.position_detection_started)))

            dataIsWorked = true
        }
        else if (resultCode == Activity.RESULT_CANCELED) {

            EventBus.ANYTOUI.post(SnackBarEvent(HelperLib.stringValue(R.string.error_while_start_location_detection)))

            dataIsWorked = true
        }

        return dataIsWorked
    }

    /**
     * Tells if the google api client is connected.
     *
     * @return true if connected otherwise false
     */
    val isConnected: Boolean
        get() = this.googleApiClient?.isConnected ?: false


    /**
     * tells if google api is in connecting state
     *
     * @return true if in connecting state otherwise false
     */
    val isConnecting: Boolean
        get() = this.googleApiClient?.isConnecting ?: false


    /**
     * Gets the client of this manager
     *
     * @return the already connected client or not connected client of this manager
     */
    val client: GoogleApiClient?
        get() : GoogleApiClient? = this.googleApiClient

    // -------------------------------------------------------------------------------------------------------
    // connection methods
    // -------------------------------------------------------------------------------------------------------

    /**
     * Connects this google api manager to google api services.
     */
    fun connect(startLocationAfterConnect: Boolean = false) {

        // Stored before connecting so onConnected can read it. If the client is already connected,
        // onConnected does not fire again and this call does not start updates.
        this.startLocationManager = startLocationAfterConnect

        if (!this.isConnected && !this.isConnecting) {
            // The first access of googleApiClient builds the client through the lazy delegate.
            this.googleApiClient!!.connect()
        }
    }

    /**
     * Disconnects the google api client of this manager.
     */
    fun disconnect() {
        // A client that is still connecting is left as it is.
        if (this.isConnected) {
            this.googleApiClient!!.disconnect()
        }
    }

    /**
     * Gets the location manager (which is already initialized)
     *
     * @return the [OwnLocationManager] instance
     */
    fun getLocationManager() : OwnLocationManager {
        // The first call creates OwnLocationManager, which takes the client at that moment.
        return ownLocationManager
    }

    /**
     * Shows a dialog for updating play services.
     *
     * @param activity the parent activty in which the dialog was shown
     */
    fun showErrorDialogIfNotAvailable(activity: Activity) : Boolean {

        val resultCode: Int = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx)

        // For any non-SUCCESS code the resolution dialog is shown, and its result arrives in
        // handleActivityResult.
        if (resultCode != ConnectionResult.SUCCESS) {
            val errorDialog: Dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity, REQUEST_CODE_RECOVER_PLAY_SERVICES)
            errorDialog.show()
            return false
        }

        return true
    }

    // -------------------------------------------------------------------------------------------------------
    // builder methods
    // -------------------------------------------------------------------------------------------------------
    /**
     * Builds a GoogleApiClient. Uses the {@addApi} method to request the
     * LocationServices API.
     */
    @Synchronized protected fun buildGoogleApiClient(): GoogleApiClient? {
        // Registers this manager as both callback listeners, so the callbacks below receive the
        // connection results.
        return GoogleApiClient.Builder(this.ctx)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()
    }

    // -------------------------------------------------------------------------------------------------------
    // Google callback listener methods
    // -------------------------------------------------------------------------------------------------------
    override fun onConnected(connectionHint: Bundle?) {
        // Location updates start only when connect(true) set the flag.
        if (this.startLocationManager) {
            this.ownLocationManager.startLocationUpdates()
        }
    }

    /**
     * A suspension triggers no reconnect and no user message.
     */
    override fun onConnectionSuspended(i: Int) {
        // do nothing
    }

    /**
     * A failed connection is not retried; it stays down until connect() is called again.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult?) {
        // do nothing
    }
}
