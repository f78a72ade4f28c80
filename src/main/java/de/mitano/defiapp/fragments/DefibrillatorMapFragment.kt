/*
 * Shows defibrillator locations as clustered markers on a map, together with a marker for the
 * user's own position and a route to the nearest defibrillators, driven by events from the app's
 * Otto buses. Once Play services are available, onCreateView loads the marker icons, takes the
 * extended map and configures it once. Service events trigger drawDefisFromDatabaseOnMap, which
 * builds a filter list from six toggle flags and a shifted clock time, queries the database,
 * redraws every marker and then asks showMarkersClosestTo for the markers next to the own
 * location. That search selects the first marker, draws routes, updates closestDefi, posts view
 * events and fits the camera around the results. Every Rx stream is bound to the fragment and
 * collected in compositeSubscription, which onDestroyView cancels.
 */
package de.mitano.defiapp.fragments

import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.androidmapsextensions.ClusterGroup
import com.androidmapsextensions.ClusteringSettings
import com.androidmapsextensions.DefaultClusterOptionsProvider
import com.androidmapsextensions.GoogleMap
import com.androidmapsextensions.MapFragment
import com.androidmapsextensions.Marker
import com.androidmapsextensions.MarkerOptions
import com.androidmapsextensions.Polyline
import com.androidmapsextensions.PolylineOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.nispok.snackbar.enums.SnackbarType
import com.squareup.otto.Subscribe

import de.mitano.defiapp.R
import de.mitano.defiapp.controller.HelperLib
import de.mitano.defiapp.controller.StopTimer
import de.mitano.defiapp.model.MarkerInfoData
import de.mitano.defiapp.model.defibrillator.Defibrillator
import de.mitano.defiapp.model.defibrillator.EmergencyAddress
import de.mitano.defiapp.otto.EventBus
import de.mitano.defiapp.otto.events.ActionSnackBarEvent
import de.mitano.defiapp.otto.events.LoadingEvent
import de.mitano.defiapp.otto.events.LocationEvent
import de.mitano.defiapp.otto.events.ServiceEvent
import de.mitano.defiapp.otto.events.ShowInfoDataEvent
import de.mitano.defiapp.otto.events.SnackBarEvent
import de.mitano.defiapp.otto.events.ViewEvent
import de.mitano.defiapp.services.DefiLoaderService
import de.mitano.defiapp.utilities.AndroidUtils
import de.mitano.defiapp.utilities.LogUtils
import de.mitano.defiapp.utilities.extensions.fromLatLng
import de.mitano.defiapp.utilities.extensions.getMarkersNextToPosition
import de.mitano.defiapp.utilities.extensions.getRouteTo
import de.mitano.defiapp.utilities.extensions.getMarkerInfoData
import de.mitano.defiapp.utilities.extensions.setMarkerInfoData
import de.mitano.defiapp.utilities.extensions.toLatLng
import de.mitano.defiapp.utilities.modelutilities.Defibrillators

import java.util.TimeZone

import org.joda.time.DateTime

import rx.Observable
import rx.Subscription
import rx.android.app.AppObservable
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription

/**
 * Serves as both the marker-click and the map-click listener of the extended map; setUpIfNeeded
 * registers it for both.
 */
class DefibrillatorMapFragment : MapFragment(),
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapClickListener {

    /**
     * Stays null when Play services are unavailable; every method that uses the map then does
     * nothing through its null checks.
     */
    private var map : GoogleMap? = null
    /**
     * Set only by showMarkersClosestTo when an emergency address is passed in, and read back
     * through getEmergencyAddress.
     */
    private var myEmergencyAddress : EmergencyAddress? = null

    companion object {
        val TAG = DefibrillatorMapFragment.javaClass.name
        /**
         * Key under which newInstance(options) stores the GoogleMapOptions in the arguments
         * bundle.
         */
        var MAP_OPTIONS = "MapOptions.state"
            private set
        /**
         * Id put into the own-location marker's MarkerInfoData.
         */
        var OWN_LOCATION_ID = -1
            private set

        fun newInstance() : DefibrillatorMapFragment {
            return DefibrillatorMapFragment()
        }

        /**
         * Same as the no-argument factory, but also puts the map options into the arguments under
         * MAP_OPTIONS.
         */
        fun newInstance(options : GoogleMapOptions): DefibrillatorMapFragment {
            val f = DefibrillatorMapFragment()

            val args = Bundle()
            args.putParcelable(MAP_OPTIONS, options)
            f.arguments=args

            return f
        }
    }

    /**
     * The currently selected defibrillator marker. Clicking it a second time deselects it, and a
     * click on the map clears it.
     */
    private var lastMarkerClicked : Marker? = null
    private var closestMarker : Marker? = null
    /**
     * Filled in by the id lookups in showMarkersClosestTo and exposed through getClosestDefi.
     * Later searches may replace it.
     */
    private var closestDefi: Defibrillator? = null
    /**
     * The single own-location marker. clearMap sets it to null because map.clear() removes it from
     * the map.
     */
    private var ownLocationMarker : Marker? = null
    /**
     * Holds every Rx subscription so that onDestroyView can cancel them together. It is created in
     * onCreateView, so subscribe() adds nothing before that.
     */
    private var compositeSubscription : CompositeSubscription?=null
    /**
     * The query that is currently running. It is cancelled before each new query starts, so only
     * the latest result draws markers.
     */
    private var databaseRequestSubscription : Subscription?=null

    /**
     * Built from resources once the map is available, built again in clearMap and released in
     * onDestroyView.
     */
    private var selectedMarkerIcon : BitmapDescriptor? = null
    private var unselectedMarkerIcon : BitmapDescriptor? = null

    /**
     * A true flag means that category is shown. These defaults (closed defibrillators hidden, all
     * others shown) are what onCreateOptionsMenu treats as the state with no filters.
     */
    private var showOpenedDefis = true
    private var showClosedDefis = false
    private var showPACGewarteteDefis = true
    private var showPACUngewarteteDefis = true
    private var showBATGewartetDefis = true
    private var showBATUngewartetDefis = true


    /**
     * Ensures that only the first non-null location posts the own-location info and may start a
     * route.
     */
    @Volatile private var isFirstLocationEvent = true
    private var ownLocation : Location?=null
    /**
     * True once a database result has been drawn. clearMap resets it. It gates
     * showRouteFromOwnLocationToClosestDefi and the redraw on DEFI_LOADING_NOT_NEEDED.
     */
    @Volatile private var defisDrawn = false
    @Volatile private var showRouteFromOwnLocation = true
    /**
     * Ensures that only the first drawn database result opens the SOS view through loadSOSView.
     */
    @Volatile private var didStartSOSFax = false

    /**
     * Makes sure the map configuration in setUpIfNeeded runs only once.
     */
    private var isSetUp = false

    /**
     * Only one route is kept, because showRouteFrom removes the previous polyline before adding a
     * new one.
     */
    private var routePolyline : Polyline?=null

    /**
     * Lazy because it needs the activity, so it must not be read before the fragment is attached.
     */
    private val prefManager by lazy {
        PreferenceManager.getDefaultSharedPreferences(activity)
    }

    override fun onCreateView(inflater : LayoutInflater?, container : ViewGroup?, savedInstanceState : Bundle?) : View {
        var v = super.onCreateView(inflater, container, savedInstanceState)

        // Any result other than SUCCESS shows the Play services error dialog and leaves map and
        // the icons null.
        val mapStatus = checkMapAvailabilty()
        when(mapStatus) {
            ConnectionResult.SUCCESS -> {
                // The Maps API has to be initialized before BitmapDescriptorFactory is used on the
                // next lines.
                MapsInitializer.initialize(context);
                unselectedMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_unselected);
                selectedMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_selected);
                map=getExtendedMap();

                // Configures the map only if it exists and has not been configured yet.
                if(!isSetUp && map != null) {
                    setUpIfNeeded()
                }
            }
            else -> {
                showMapNotAvailableDialog(mapStatus)
            }
        }

        // Needed so that onCreateOptionsMenu builds the filter menu.
        setHasOptionsMenu(true)
        // Each new view gets a fresh container; the previous one was cancelled in onDestroyView.
        compositeSubscription=CompositeSubscription()

        return v
    }

    override fun onResume() {
        EventBus.UI.register(this)
        EventBus.ANY.register(this)
        EventBus.ANYTOUI.register(this)
        activity?.invalidateOptionsMenu()
        super.onResume()
    }

    override fun onPause() {
        EventBus.UI.unregister(this)
        EventBus.ANY.unregister(this)
        EventBus.ANYTOUI.unregister(this)
        super.onPause()
    }

    /**
     * Cancels every stream still collected, so no result arrives after the view has gone.
     */
    override fun onDestroyView() {
        unselectedMarkerIcon=null
        selectedMarkerIcon=null

        compositeSubscription?.unsubscribe()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * A cluster click zooms in three levels. A defibrillator click posts its info, then either
     * selects and focuses a newly clicked marker or deselects the one that was already selected.
     * Returning true consumes the click, so the map's default marker behaviour does not run.
     */
    override fun onMarkerClick(m: Marker): Boolean {
        if(m.isCluster) {
            focusOnMarker(m, 3)
        } else {
            var info = m.getMarkerInfoData()

            if (info != null) {
                // The second argument tells receivers whether this is a different marker from the
                // one selected before.
                EventBus.ANYTOUI.post(ShowInfoDataEvent(info, lastMarkerClicked != m))
            }

            if (m != lastMarkerClicked) {
                focusOnMarker(m, 3)

                setLastClickedMarker(m)
            } else {
                // A second click on the same marker toggles the selection off.
                deselectMarker(m)
                lastMarkerClicked = null
            }


        }

        return true
    }



    /**
     * The filter item is visible only when the ROTKREUZ preference is active. Its icon switches to
     * the selected variant as soon as any flag differs from its default. For example, turning
     * showClosedDefis on makes showNoFilters false.
     */
    override fun onCreateOptionsMenu(menu : Menu, inflater : MenuInflater) {
        inflater.inflate(R.menu.menu_map, menu)

        val filterItem = menu.findItem(R.id.action_filter)

        var showRoteKreuzFilters = prefManager?.getBoolean(SettingsFragment.SHARED_PREFS_ROTKREUZPREF_ACTIVE, false) ?: false

        filterItem?.setVisible(showRoteKreuzFilters)

        if(showRoteKreuzFilters) {
            var showNoFilters = showBATGewartetDefis && showBATUngewartetDefis && showPACGewarteteDefis && showPACUngewarteteDefis && !showClosedDefis && showOpenedDefis

            filterItem?.setIcon(if(showNoFilters) R.drawable.ic_action_filter else R.drawable
                    .ic_action_filter_selected)

            menu.findItem(R.id.menu_defi_show_gewartet_bat)?.isChecked = showBATGewartetDefis
            menu.findItem(R.id.menu_defi_show_ungewartet_bat)?.isChecked = showBATUngewartetDefis
            menu.findItem(R.id.menu_defi_show_gewartet_pac)?.isChecked = showPACGewarteteDefis
            menu.findItem(R.id.menu_defi_show_ungewartet_pac)?.isChecked = showPACUngewarteteDefis
            menu.findItem(R.id.menu_defi_show_closed)?.isChecked = showClosedDefis
            menu.findItem(R.id.menu_defi_show_opened)?.isChecked = showOpenedDefis
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The refresh item is forwarded on ANYTOUI, and this fragment receives it there itself in
     * onViewEvent. Each filter item flips its flag, redraws the markers with the new filters and
     * rebuilds the menu so that the check marks and icon match. Unknown ids return false so that
     * others can handle them.
     */
    override fun onOptionsItemSelected(item : MenuItem) : Boolean {
        when(item.itemId) {
            R.id.action_refresh -> {
                EventBus.ANYTOUI.post(ViewEvent(R.id.action_refresh, ViewEvent.VIEWEVENTTYPE.CLICKED));
            }
            R.id.menu_defi_show_closed -> {
                showClosedDefis=!showClosedDefis
                drawDefisFromDatabaseOnMap()
                activity?.invalidateOptionsMenu()
            }
            R.id.menu_defi_show_opened -> {
                showOpenedDefis=!showOpenedDefis
                drawDefisFromDatabaseOnMap()
                activity?.invalidateOptionsMenu()
            }
            R.id.menu_defi_show_gewartet_bat -> {
                showBATGewartetDefis=!showBATGewartetDefis
                drawDefisFromDatabaseOnMap()
                activity?.invalidateOptionsMenu()
            }
            R.id.menu_defi_show_ungewartet_bat -> {
                showBATUngewartetDefis=!showBATUngewartetDefis
                drawDefisFromDatabaseOnMap()
                activity?.invalidateOptionsMenu()
            }
            R.id.menu_defi_show_gewartet_pac -> {
                showPACGewarteteDefis=!showPACGewarteteDefis
                drawDefisFromDatabaseOnMap()
                activity?.invalidateOptionsMenu()
            }
            R.id.menu_defi_show_ungewartet_pac -> {
                showPACUngewarteteDefis=!showPACUngewarteteDefis
                drawDefisFromDatabaseOnMap()
                activity?.invalidateOptionsMenu()
            }
            else -> return false
        }

        return true
    }

    /**
     * Deselects the previous marker first, so at most one marker shows the selected icon.
     */
    fun setLastClickedMarker(m : Marker) {
        deselectMarker(lastMarkerClicked)

        selectMarker(m)

        lastMarkerClicked = m
    }

    /**
     * Only DEFI_MARKER markers are changed, so the own-location marker is never touched. Returning
     * a marker to the DEFAULT group lets it join clusters again. An IllegalArgumentException is
     * logged and swallowed.
     */
    fun deselectMarker(marker: Marker?) {
        try {
            var markerType = marker?.getMarkerInfoData()?.type

            if(markerType == MarkerInfoData.MARKERTYPE.DEFI_MARKER) {
                marker?.clusterGroup = ClusterGroup.DEFAULT
                marker?.setIcon(unselectedMarkerIcon)
            }
        } catch (e : IllegalArgumentException) {
            LogUtils.e(TAG, "ISSUE #1, see https://code.google.com/p/android-maps-extensions/issues/detail?id=43 for a possible Solution", e)
        }
    }

    /**
     * NOT_CLUSTERED keeps the selected marker visible on its own instead of merging it into a
     * cluster.
     */
    fun selectMarker(marker: Marker?) {
        try {
            var markerType = marker?.getMarkerInfoData()?.type

            if(markerType == MarkerInfoData.MARKERTYPE.DEFI_MARKER) {
                marker?.clusterGroup = ClusterGroup.NOT_CLUSTERED
                marker?.setIcon(selectedMarkerIcon)
            }
        } catch(e : IllegalArgumentException) {
            LogUtils.e(TAG, "ISSUE #1, see https://code.google.com/p/android-maps-extensions/issues/detail?id=43 for a possible Solution", e)
        }
    }

    /**
     * Clears the selection and posts a null info event so that receivers can hide the info
     * display.
     */
    override fun onMapClick(position : LatLng?) {
        deselectMarker(lastMarkerClicked)

        lastMarkerClicked=null

        EventBus.ANYTOUI.post(ShowInfoDataEvent(null, false))
    }

    /**
     * Shows the Play services dialog for the given status code, using request code 10.
     */
    fun showMapNotAvailableDialog(status : Int) {
        val requestCode = 10
        val dialog = GooglePlayServicesUtil.getErrorDialog(status, activity, requestCode)

        dialog.show()
    }

    /**
     * Does nothing when the fragment is not added. isSetUp then stays false and a later
     * onCreateView tries again. The built-in my-location layer is turned off because
     * showOwnLocationMarkerAt draws the position instead.
     */
    private fun setUpIfNeeded() {
        if (isAdded) {
            var uiSettings = map?.uiSettings
            uiSettings?.setCompassEnabled(false)
            uiSettings?.setIndoorLevelPickerEnabled(false)
            uiSettings?.setMapToolbarEnabled(false)
            map?.isMyLocationEnabled=false
            uiSettings?.setMyLocationButtonEnabled(false)

            map?.setOnMarkerClickListener(this)
            map?.setOnMapClickListener(this)
            // Clustering merges nearby markers into cluster markers, which onMarkerClick zooms
            // into.
            var clusterSettings = ClusteringSettings().addMarkersDynamically(true).clusterOptionsProvider(DefaultClusterOptionsProvider(resources))

            map?.setClustering(clusterSettings)

            isSetUp = true
        }
    }

    private fun checkMapAvailabilty() : Int {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)
    }

    /**
     * Posts a loading start, fetches a route through the getRouteTo extension and handles the
     * result on the main thread. doOnTerminate ends the loading state on both success and error.
     * An unsuccessful response or an error offers a retry that calls this method again with the
     * same arguments.
     */
    fun showRouteFrom(from : LatLng, to : LatLng, width: Float = 5f, color: Int = Color.BLUE, geodesic: Boolean = false) {
        if(map != null) {
            EventBus.ANYTOUI.post(LoadingEvent(true, "showRoute()"))

            val subscription = bind(map!!.getRouteTo(from, to).observeOn(AndroidSchedulers.mainThread())).doOnTerminate {
                EventBus.ANYTOUI.post(LoadingEvent(false, TAG + ".showRoute()"))
            }.subscribe({ response ->
                if(response.wasSuccessfull()) {
                    // Only the first route's points are drawn. If any step is null, the previous
                    // route stays in place.
                    val points: List<LatLng>? = response.routes?.get(0)?.pointsHolder?.points

                    if(points != null) {
                        routePolyline?.remove()

                        routePolyline = map?.addPolyline(PolylineOptions().addAll(points).width(width).geodesic(geodesic).color(color))
                    }
                } else {
                    EventBus.ANYTOUI.post(ActionSnackBarEvent(SnackBarEvent("", type = SnackbarType.MULTI_LINE), "Wiederholen") {
                        showRouteFrom(from, to, width, color, geodesic)
                    })

                    LogUtils.e("Map", "error route not found : " + response.status)
                }
            }, { e ->
                EventBus.ANYTOUI.post(ActionSnackBarEvent(SnackBarEvent("Fehler beim Laden der Routeninformationen", type = SnackbarType.MULTI_LINE), "Wiederholen") {
                    showRouteFrom(from, to, width, color, geodesic)
                })

                LogUtils.e(TAG, "Fehler beim Malen der Route von " + from + " to "+ to, e)
            })

            // Collected so that onDestroyView cancels the request.
            subscribe(subscription)
        }
    }

    /**
     * The defaults read the current flags, so callers usually pass nothing.
     */
    fun drawDefisFromDatabaseOnMap(showClosed : Boolean = showClosedDefis, showOpened : Boolean =       showOpenedDefis,
                                    showPACGewartet : Boolean = showPACGewarteteDefis,
                                    showPACUngewartet : Boolean = showPACUngewarteteDefis,
                                    showBATGewartet : Boolean = showBATGewartetDefis,
                                    showBATUngewartet : Boolean = showBATUngewartetDefis) {

        StopTimer.getInstance().stop("drawDefisFromDatabaseOnMap beforeParser in DefibrillatorMapFragment")

        // Cancelling the old query also fires its doOnUnsubscribe, which posts the end of loading.
        databaseRequestSubscription?.unsubscribe()

        EventBus.ANYTOUI.post(LoadingEvent(true, TAG + ".drawDefisFromDatabaseOnMap()"))

        var date = DateTime.now()

        LogUtils.d("zeitumstellung", "date1x:"+date)

        // Checks whether the device's default time zone is currently in daylight saving time.
        var isDaylight=TimeZone.getDefault().inDaylightTime(date.toDate())

        LogUtils.d("zeitumstellung", "isDaylight:"+isDaylight)
        // Shift the current time by one hour, or two during daylight saving time
        if(!isDaylight){
            date=DateTime.now().plusHours(1)
        } else {
            date=DateTime.now().plusHours(2)
        }
        LogUtils.d("zeitumstellung", "date2:"+date)

        // FILTER_NOT_NULL always comes first. Each hidden category adds the filter that keeps its
        // opposite group. For example, showClosed false with showOpened true adds only
        // getOpenedAtFilter, with the shifted weekday and time. A shift from 23:30 to 00:30 also
        // moves the weekday on by one.
        var filters = arrayListOf<(Defibrillator) -> Boolean>(Defibrillators.FILTER_NOT_NULL)

        if(!showClosed) {
            filters.add(Defibrillators.getOpenedAtFilter(date.dayOfWeek().get(), date.toLocalTime()))
        }

        if(!showOpened) {
            filters.add(Defibrillators.getClosedAtFilter(date.dayOfWeek().get(), date.toLocalTime()))
        }

        if(!showPACGewartet) {
            filters.add(Defibrillators.getIsNotPACWartedFilter(date))
        }
        if(!showPACUngewartet) {
            filters.add(Defibrillators.getIsPACWartedFilter(date))
        }

        if(!showBATGewartet) {
            filters.add(Defibrillators.getIsNotBATWartedFilter(date))
        }
        if(!showBATUngewartet) {
            filters.add(Defibrillators.getIsBATWartedFilter(date))
        }

        // The holiday filter is added whatever the flags are.
        filters.add(Defibrillators.getIsOpenedAtFeiertag())


        // toList gathers every match into one list and first() takes that single emission. The
        // result is handled on the main thread, where markers may be added.
        val rx = Defibrillators.findAllDefibrillatoren(filters).toList().observeOn(AndroidSchedulers.mainThread()).first().
                doOnUnsubscribe {
                    EventBus.ANYTOUI.post(LoadingEvent(false, TAG + ".drawDefisFromDatabaseOnMap() was unsubscribed"))
                }.
                doOnTerminate {
                    EventBus.ANYTOUI.post(LoadingEvent(false, TAG + ".drawDefisFromDatabaseOnMap() terminated"))
                }

        // On a result, clearMap removes all markers and routes and redraws the own-location
        // marker, then one marker is added per defibrillator. After that, the search from the own
        // location runs.
        databaseRequestSubscription = bind(rx).subscribe({ defiList ->
            clearMap()

            StopTimer.getInstance().stop("suscribe defiList -> in DefibrillatorMapFragment")

            defiList.forEach {
                addMarkerForDefibrillator(it)
            }

            StopTimer.getInstance().stop("suscribe afterParser after defiList.forEach() " +
                    "in DefibrillatorMapFragment " +
                    "routePolyline:"+routePolyline +" ")



            defisDrawn=true
            // Only the first drawn result passes loadSOSView=true. Later redraws just repeat the
            // search.
            if(!didStartSOSFax){
                showRouteFromOwnLocationToClosestDefi(  loadSOSView=true )
                didStartSOSFax=true
            } else {
                showRouteFromOwnLocationToClosestDefi()
            }

        }, { e ->
            LogUtils.e(TAG, "Error while loading Defibrillators from Database", e)

            // The retry calls the method with its defaults, so it uses the flags as they are at
            // that moment.
            EventBus.ANYTOUI.post(ActionSnackBarEvent(SnackBarEvent(HelperLib.stringValue(R.string.error_while_loading_defi_data), type = SnackbarType.MULTI_LINE)
                , HelperLib.stringValue(R.string.repeat)) {
                drawDefisFromDatabaseOnMap()
            })
        })

        if(databaseRequestSubscription != null) {
            subscribe(databaseRequestSubscription!!)
        }
    }

    /**
     * Does nothing while no location is known.
     */
    fun redrawOwnLocationMarker() {
        if(ownLocation != null) {
            showOwnLocationMarkerAt(LatLng(ownLocation!!.latitude, ownLocation!!.longitude))
        }
    }

    /**
     * map.clear() removes every marker and polyline. That is why the own-location marker reference
     * is dropped and the marker is drawn again at once, and why defisDrawn is reset until the new
     * markers are in.
     */
    private fun clearMap() {
        map?.clear()
        ownLocationMarker = null
        defisDrawn = false

        redrawOwnLocationMarker()

        unselectedMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_unselected);
        selectedMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_selected);
    }

    /**
     * The zoom is added to the current level: at 12 with zoom 3 the camera goes to 15. The default
     * of 0 only recenters.
     */
    fun focusOnMarker(m : Marker, zoom : Int=0) {
        map?.let {
            val loc = m.position
            map?.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, map!!.cameraPosition.zoom + zoom))
        }
    }

    /**
     * newLatLngBounds with padding throws IllegalStateException while the map has no size yet. The
     * catch then retries with 100 less padding. Starting from 300, the attempts use 300, 200, 100
     * and 0, and stop after the attempt with 0. LatLngBounds.Builder.build() also throws that
     * exception when no location was included.
     */
    fun focusOnLocations(locations : Collection<LatLng>, padding: Int = if (AndroidUtils.isKitKatOrHigher()) 300  else 150) {
        try {
            LogUtils.d(TAG, "focusOnLocations")

            val builder = LatLngBounds.Builder()
            locations.forEach {
                LogUtils.d(TAG, "boundsBuilder: " + it.toString())
                builder.include(it)
            }

            map?.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding))

            LogUtils.d(TAG, "padding:" + padding)

        } catch (e : IllegalStateException) {
            var paddingNew = if ((padding - 100 > 0)) padding - 100 else 0
            LogUtils.e(TAG, "Error on focunsOnLocations() - retrying with smaller padding " + padding + " -> " + paddingNew, e)

            // Stop retrying once the padding cannot be reduced any further
            if (padding > 0) {
                focusOnLocations(locations, paddingNew)
            }
        }
    }

    /**
     * The marker's info data carries the DEFI_MARKER type, the defibrillator id and its position.
     * Selection and the closest-marker search read these back. Returns null when there is no map.
     */
    private fun addMarkerForDefibrillator(defi : Defibrillator) : Marker? {
        val position = LatLng(defi.latitude, defi.longitude)
        return map?.addMarker(MarkerOptions()
            .position(position)
            .title(defi.name)
            .icon(unselectedMarkerIcon)
            .setMarkerInfoData(MarkerInfoData(MarkerInfoData.MARKERTYPE.DEFI_MARKER, id = defi.defiId, location = Location(defi.name).fromLatLng(position))))
    }

    /**
     * Does nothing until markers are drawn and a location is known. The SOS path always shows the
     * nearest info, draws one route and opens the SOS view. Otherwise, the info is shown only if
     * the caller asks for it.
     */
    fun showRouteFromOwnLocationToClosestDefi(showInfoForNearestDefi : Boolean = false, loadSOSView:Boolean = false) {
        if(defisDrawn && ownLocation != null) {
        if(loadSOSView){
            LogUtils.d(TAG, "showRouteFromOwnLocationToClosestDefi: loadSOSView: true" )
            showMarkersClosestTo(ownLocation!!,4,4,true,1, true)
        }  else {
            LogUtils.d(TAG, "showRouteFromOwnLocationToClosestDefi: loadSOSView: false" )
            showMarkersClosestTo(ownLocation!!, 4, 4, showInfoForNearestDefi)
        }
        }
    }

    /**
     * Receives ViewEvents posted on the buses, including the refresh event this fragment posts
     * itself.
     */
    @Subscribe
    fun onViewEvent(event: ViewEvent) {
        when(event.id) {
            // The "closest defibrillator" FAB: nearest markers, the route to them and the info of
            // the nearest.
            R.id.findClosestDefiFab -> ownLocation?.let { showMarkersClosestTo(it, 4, 4) }
            // Refresh redraws the own-location marker and repeats the search. Without a location,
            // it shows a snackbar instead.
            R.id.action_refresh -> {
                redrawOwnLocationMarker()

                if(ownLocation != null) {
                    showMarkersClosestTo(ownLocation!!, 4, 4)
                } else {
                    EventBus.ANYTOUI.post(SnackBarEvent(HelperLib.stringValue(R.string.current_position_fail)))
                }
            }
        }
    }

    /**
     * A non-null location creates or moves the own-location marker. Only the first one whose
     * marker has info posts that info and, if no route exists yet, tries the route, which still
     * waits for drawn markers. If there is no map, that first-event handling waits for a later
     * event. A null location removes the route and hides the marker.
     */
    @Subscribe
    fun onLocationChanged(event : LocationEvent) {
        LogUtils.i(TAG, "LocationEvent received : " + event)
        ownLocation=event.newLocation

        if(ownLocation != null) {
            LogUtils.i(TAG, "ownLocation != null" )
            val ownLocMarker = showOwnLocationMarkerAt(LatLng(ownLocation!!.latitude, ownLocation!!.longitude))
            val ownLocMarkerInfo = ownLocMarker?.getMarkerInfoData()
            if(isFirstLocationEvent && ownLocMarkerInfo != null) {
                LogUtils.i(TAG, "isFirstLocationEvent && ownLocMarkerInfo != null")
                EventBus.ANYTOUI.post(ShowInfoDataEvent(ownLocMarkerInfo, true))
                if(routePolyline==null){
                    LogUtils.i(TAG, "routePolyline == null")
                    showRouteFromOwnLocationToClosestDefi() }

                isFirstLocationEvent=false
            }
        } else {
            LogUtils.i(TAG, "ownLocation == null")
            routePolyline?.remove()

            ownLocationMarker?.isVisible=false
        }
    }

    /**
     * Ignores services other than the loader. A success or reload result always redraws.
     * NOT_NEEDED and NOT_POSSIBLE redraw only if nothing is drawn yet, so existing database data
     * is still shown. An error is only logged.
     */
    @Subscribe
    fun onServiceEvent(event: ServiceEvent) {
        LogUtils.i(TAG, "ServiceEvent received : " + event)

        if(event.serviceID != DefiLoaderService.DEFILOADER_SERVICE_ID) {
            LogUtils.e(TAG, "ServiceEvent received from unknown SERVICE_ID: " + event)

            return
        }

        when(event.type) {
            ServiceEvent.SERVICEEVENTTYPE.DEFI_LOADED_SUCCESS,
            ServiceEvent.SERVICEEVENTTYPE.DEFI_LOADED_TORELOAD -> {
                drawDefisFromDatabaseOnMap()

            }
            ServiceEvent.SERVICEEVENTTYPE.DEFI_LOADING_NOT_NEEDED-> {
                if(!defisDrawn) {
                    drawDefisFromDatabaseOnMap()
                }

            }
            ServiceEvent.SERVICEEVENTTYPE.DEFI_LOADING_NOT_POSSIBLE ->{
                EventBus.ANYTOUI.post(SnackBarEvent(HelperLib.stringValue(R.string.defi_could_not_update)))
                if(!defisDrawn) {
                    drawDefisFromDatabaseOnMap()
                }
            }
            ServiceEvent.SERVICEEVENTTYPE.DEFI_LOADED_ERROR -> {
                LogUtils.e(TAG, "ServiceEvent received : " + event)
            }
            else -> {
                LogUtils.e(TAG, "Unknown ServiceEvent received : " + event)
            }
        }
    }

    /**
     * Takes the markers next to position on the main thread and treats the first one in the list
     * as the nearest: it is selected, its info is posted and a route is drawn to it. Each marker's
     * defibrillator is looked up by id to update closestDefi. The SOS, call and address flags then
     * post their view events, the camera fits all positions, and the defibrillator-map view event
     * is always posted.
     */
    fun showMarkersClosestTo(position : Location, count: Int = 4, checkRealDistanceForCount : Int = 4, showInfoForNearestMarker : Boolean = true, drawRouteForCount : Int = 1, loadSOSView : Boolean = false, emergencyAdress : EmergencyAddress? = null,startAnruf: Boolean = false) {
        LogUtils.d(TAG, "startAnruf fax v showMarkersClosestTo- aufruf position:"+position)
        if(map != null) {
            LogUtils.d(TAG, "startAnruf fax v showMarkersClosestTo- punkt1")
            EventBus.ANYTOUI.post(LoadingEvent(true, "showMarkersClosestTo()"))

            val subscription = bind(map!!.getMarkersNextToPosition(position, count, checkRealDistanceForCount = checkRealDistanceForCount).toList().observeOn(AndroidSchedulers.mainThread())).doOnTerminate {
                EventBus.ANYTOUI.post(LoadingEvent(false, "showMarkersClosestTo()"))
            }.subscribe({ markerList ->
                var counterRoute = 0
                // Starts with the own position, so the camera fit covers both it and the markers.
                var locations = ArrayList<LatLng>()
                locations.add(position.toLatLng())
                markerList.forEach {
                    var info = it.getMarkerInfoData()

                    if(counterRoute==0) {
                        selectMarker(it)

                        if(showInfoForNearestMarker && info != null) {
                            EventBus.ANYTOUI.post(ShowInfoDataEvent(info))
                        }

                    }


                    if(info!=null){
                        val nearest = counterRoute == 0
                        // Each lookup is subscribed and collected in the composite container.
                        subscribe(Defibrillators.findDefibrillatorWithId(info.id).subscribe{defi : Defibrillator ->
                            LogUtils.d(TAG, defi.toString())

                            LogUtils.d(TAG, "startAnruf fax v showMarkersClosestTo- punkt2")
                            // The nearest marker's lookup of each search may replace closestDefi; a
                            // later lookup replaces it only when it has helpers and closestDefi has none.
                            if(closestDefi==null || nearest || (!defi.helferListString.isNullOrEmpty() && closestDefi!!.helferListString.isNullOrEmpty())){
                                // Outside the SOS, call and address modes, closestDefi is set only
                                // by the helper check below. For example, in a plain search a
                                // nearest defibrillator without helpers leaves it unchanged, while
                                // one with helpers replaces it.
                                if(loadSOSView){
                                    closestDefi=defi
                                } else if(startAnruf){
                                    closestDefi=defi
                                } else if(emergencyAdress!=null){
                                    closestDefi=defi
                                }

                                LogUtils.d(TAG, "startAnruf fax v showMarkersClosestTo- punkt3A defi:"+defi.name+" helfer:"+defi.helferListString)
                                // A defibrillator with registered helpers is preferred as the closest one
                                if(!defi.helferListString.isNullOrEmpty()) {
                                    closestDefi=defi
                                }

                            }
                        })
                    }

                    // With the default of 1, only the first marker gets a route. Larger counts
                    // draw several routes in turn, but each replaces the last, so only one stays
                    // on the map.
                    if(counterRoute < drawRouteForCount) {
                        showRouteFrom(LatLng(position.latitude, position.longitude), it.position)
                    }

                    locations.add(it.position)

                    counterRoute++
                }

                if (loadSOSView) {
                    EventBus.ANYTOUI.post(ViewEvent(R.id.sos_notruf_view, ViewEvent.VIEWEVENTTYPE.CLICKED))
                }

                if(startAnruf){
                    EventBus.ANYTOUI.post(ViewEvent(R.id.notruf_text, ViewEvent.VIEWEVENTTYPE.CLICKED))
                }
                
                if(emergencyAdress!=null) {
                    myEmergencyAddress=emergencyAdress
                    EventBus.ANYTOUI.post(ViewEvent(R.id.sos_adresses_view, ViewEvent.VIEWEVENTTYPE.CLICKED))
                }


                focusOnLocations(locations)

                LogUtils.d(TAG, "startAnruf fax v showMarkersClosestTo- punkt4")
                // Posted after every successful search, whichever mode was used.
                EventBus.ANYTOUI.post(ViewEvent(R.id.sos_defikarte_view, ViewEvent.VIEWEVENTTYPE.CLICKED))

            }, { e ->

                EventBus.ANYTOUI.post(ActionSnackBarEvent(SnackBarEvent(HelperLib.stringValue(R.string.error_loading_next_defi), type = SnackbarType.MULTI_LINE),
                        HelperLib.stringValue(R.string.repeat)) {
                    // The retry widens checkRealDistanceForCount by one (4 becomes 5) and uses the
                    // defaults for loadSOSView, emergencyAdress and startAnruf.
                    showMarkersClosestTo(position, count, checkRealDistanceForCount + 1, showInfoForNearestMarker, drawRouteForCount)
                })

                LogUtils.e(TAG, "Error while calculating closest Markers for " + position.toString(), e)

                // The call view is opened even when the search fails.
                if (startAnruf) {
                    EventBus.ANYTOUI.post(ViewEvent(R.id.notruf_text, ViewEvent.VIEWEVENTTYPE.CLICKED))
                }
            })

            subscribe(subscription)
        }
    }

    /**
     * Null until a search has set a defibrillator.
     */
    fun getClosestDefi() : Defibrillator? {
        return closestDefi
    }

    fun getEmergencyAddress() : EmergencyAddress? {
        return myEmergencyAddress
    }

    private fun showOwnLocationMarkerAt(position : LatLng) : Marker? {
        // The own-location marker is created once and moved on later updates, which also show it
        // again after a lost location hid it. It is created again only after clearMap has set it to
        // null.
        if(ownLocationMarker == null) {
            ownLocationMarker = map?.addMarker(MarkerOptions()
                    .position(position)
                .anchor(0.5f, 0.5f)
                .flat(true)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_maps_indicator_current_position))
                .setMarkerInfoData(MarkerInfoData(MarkerInfoData.MARKERTYPE.LOCATION_MARKER, id = OWN_LOCATION_ID, location = Location(HelperLib.stringValue(R.string.own_location)).fromLatLng(position))))
        } else {
            // Updates the info data too, so later info events carry the new position.
            ownLocationMarker?.getMarkerInfoData()?.setLocation(position)
            ownLocationMarker?.position = position
            ownLocationMarker?.isVisible = true
        }

        // Reapplied on every update so the own-location marker is never merged into a cluster.
        ownLocationMarker?.clusterGroup = ClusterGroup.NOT_CLUSTERED

        return ownLocationMarker
    }

    /**
     * Ties the stream to this fragment through RxAndroid's AppObservable.bindFragment.
     */
    private fun <T> bind(obs : Observable<T>) : Observable<T> = AppObservable.bindFragment(this, obs)

    /**
     * Adds nothing while compositeSubscription is still null.
     */
    fun subscribe(subscription : Subscription) {
        compositeSubscription?.add(subscription)
    }
}
