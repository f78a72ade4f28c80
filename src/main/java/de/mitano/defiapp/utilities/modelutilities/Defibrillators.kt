package de.mitano.defiapp.utilities.modelutilities

import android.location.Location

import com.google.android.gms.maps.model.LatLng
import com.squareup.otto.Subscribe

import de.mitano.defiapp.api.DefibrillatorService
import de.mitano.defiapp.controller.ContextHelper
import de.mitano.defiapp.controller.DefiParser
import de.mitano.defiapp.controller.StopTimer
import de.mitano.defiapp.model.defibrillator.Defibrillator
import de.mitano.defiapp.model.defibrillator.DefibrillatorList
import de.mitano.defiapp.otto.EventBus
import de.mitano.defiapp.otto.events.LocationEvent
import de.mitano.defiapp.otto.events.ServiceEvent
import de.mitano.defiapp.utilities.LogUtils

import org.joda.time.DateTime
import org.joda.time.LocalTime

import rx.Observable
import rx.schedulers.Schedulers

/**
 * Only the companion object is used, so the location and the reload list below are shared by the
 * whole process.
 */
class Defibrillators private constructor() {

    companion object {
        val FILTER_NOT_NULL = { obj: Any? -> obj != null }

        var toReload: ArrayList<Defibrillator> = ArrayList()

        val DEFILOADER_SERVICE_ID = 112358

        /**
         * Stays null until a LocationEvent arrives while the companion is registered on an event
         * bus.
         */
        private var ownLocation: Location? = null

        /**
         * returns a filter, that filters for defis that's BAT has been renewed
         *
         * @param now date to compare to
         * @return filter, which filters for defis that's BAT has been renewed
         */
        fun getIsBATWartedFilter(now: DateTime): (Defibrillator) -> Boolean {
            return { defi: Defibrillator -> defi.isBATGewartet(now) }
        }

        /**
         * returns a filter, that filters for defis that's BAT has not been renewed
         *
         * @param now date to compare to
         * @return filter, which filters for defis that's BAT has NOT been renewed
         */
        fun getIsNotBATWartedFilter(now: DateTime): (Defibrillator) -> Boolean {
            return { defi: Defibrillator -> !defi.isBATGewartet(now) }
        }

        /**
         * returns a filter, that filters for defis that's PAC has been checked
         *
         * @param now date to compare to
         * @return filter, which filters for defis that's PAC has been checked
         */
        fun getIsPACWartedFilter(now: DateTime): (Defibrillator) -> Boolean {
            return { defi: Defibrillator -> defi.isPACGewartet(now) }
        }

        /**
         * returns a filter, that filters for defis that's PAC has not been checked
         *
         * @param now date to compare to
         * @return filter, which filters for defis that's PAC has NOT been checked
         */
        fun getIsNotPACWartedFilter(now: DateTime): (Defibrillator) -> Boolean {
            return { defi: Defibrillator -> !defi.isPACGewartet(now) }
        }

        /**
         * returns a filter, that filters for defis that's are open today/tomorrow/the_day_after_tomorrow etc ...
         *
         * @return filter, which filters for defis that's OpenDays contain the given value.
         */
        fun getOpenedAtFilter(dayOfWeek: Int, localTime: LocalTime): (Defibrillator) -> Boolean {
            return { defi: Defibrillator -> defi.isOpenedAt(dayOfWeek, localTime) }
        }

        /**
         * returns a filter, that filters for defis that's are closed today/tomorrow/the_day_after_tomorrow etc ...
         *
         * @return filter, which filters for defis that's OpenDays DON'T contain the given value.
         */
        fun getClosedAtFilter(dayOfWeek: Int, localTime: LocalTime): (Defibrillator) -> Boolean {
            // The exact negation of getOpenedAtFilter with the same arguments, so the two filters
            // split any list with no overlap.
            return { defi: Defibrillator -> !defi.isOpenedAt(dayOfWeek, localTime) }
        }

        /**
         * returns a filter, that filters for defis that's has a HelferList with at least one helper
         *
         * @return filter, which filters for defis that's HelferList is not empty
         */
        fun getHasHelper(): (Defibrillator) -> Boolean {
            // Passes only defis with at least one helper. An empty helferList is dropped.
            return { defi: Defibrillator -> defi.helferList.size > 0 }
        }

        /**
         * returns a filter, that filters for defis that's are not closed today/tomorrow/the_day_after_tomorrow etc
         * because its "feiertag"
         *
         * @return filter, which filters for defis that's NOT ClosedBecauseOfFeiertag
         */
        fun getIsOpenedAtFeiertag(): (Defibrillator) -> Boolean {
            // A defi whose isFeiertag is true is dropped. All others pass.
            return { defi: Defibrillator -> !defi.isFeiertag }
        }

        /**
         * returns a filter, that filters for defis that's are closer that the defined distance
         *
         * @param distance maximum distance to location
         * @param location point to measure the distance from
         * @return filter, which filters for defis that're distance is in the given range
         */
        fun getIsCloserThan(distance: Double, location: LatLng): (Defibrillator) -> Boolean {
            return { defi: Defibrillator -> defi.isCloserThan(distance, location) }
        }

        /**
         * loads all available defis from the api
         */
        fun loadFromApi(): Observable<DefibrillatorList> {
            LogUtils.d("LocationFailerei", "loadFromApi()")
            return DefibrillatorService.SERVICE.getAllDefibrillatoren()
        }

        /**
         * loads all available defis from the api
         */
        fun loadFromApiSync(): DefibrillatorList {
            LogUtils.d("LocationFailerei", "loadFromApiSync()")
            // The timer is stopped before the request is made, so the request time is not part of
            // the measured span.
            StopTimer.getInstance().stop("loadFromApiSync in Defibrillators")
            // With no location yet, the safe calls give null, and toString() turns that into the
            // text "null", which is sent as both parameters.
            return DefibrillatorService.SERVICE.getAllDefibrillatorenSync(ownLocation?.latitude.toString(), ownLocation?.longitude.toString())
        }

        private val TAG: String = Defibrillator::class.java.getName()

        fun findAll(): MutableList<Defibrillator>? {
            LogUtils.d("StopTimer", "findAll() ")
            return DefiParser.getInstance().getDefiList(ContextHelper.getInstance().getContext()).getDefiList()
        }

        fun findDefibrillatorWithIdSync(id: Int): Defibrillator {
            return DefiParser.getInstance().defiWhereId(id, ContextHelper.getInstance().getContext())
        }

        fun findDefibrillatorWithId(id: Int): Observable<Defibrillator> {
            // The lookup runs on the io scheduler when subscribed, not when this method is called,
            // so each subscription repeats it.
            return Observable.defer<Defibrillator> { Observable.just<Defibrillator>(findDefibrillatorWithIdSync(id)) }.subscribeOn(Schedulers.io())
        }

        /**
         * @param westNorthBound One edge of bound
         * @param eastSouthBound Other edge of bound
         * @param withFilter     List of filters to be applied
         * @return List of Defis in the given bounds
         */
        fun findDefibrillatorsInBound(westNorthBound: LatLng, eastSouthBound: LatLng, withFilter: List<(Defibrillator) -> Boolean>? = null): Observable<Defibrillator> {
            // Deferring moves the parser lookup from call time to subscription time, and it runs
            // on the io scheduler. Filters are chained in list order and an item is emitted only
            // if every one passes. A null or empty list emits every defibrillator in the bounds.
            var rxQuery = Observable.defer<Defibrillator> { Observable.from<Defibrillator>(findDefibrillatorsInBoundQuery(westNorthBound, eastSouthBound)) }.subscribeOn(Schedulers.io())
            if (withFilter != null) {
                for (filter in withFilter) {
                    rxQuery = rxQuery.filter(filter)
                }
            }
            return rxQuery
        }

        fun findDefibrillatorsInBoundQuery(westNorthBound: LatLng, eastSouthBound: LatLng): List<Defibrillator> {
            LogUtils.d("StopTimer", "findDefibrillatorsInBoundQuery() ")
            return DefiParser.getInstance().getDefiListInBound(ContextHelper.getInstance().getContext(), westNorthBound, eastSouthBound)
        }

        fun findAllDefibrillatoren(withFilter: List<(Defibrillator) -> Boolean>? = null): Observable<Defibrillator> {
            // Same deferral and filter chaining as the bounds query, but over the full parsed
            // list.
            var rxQuery = Observable.defer<Defibrillator> { Observable.from<Defibrillator>(findAll()) }.subscribeOn(Schedulers.io())
            if (withFilter != null) {
                for (filter in withFilter) {
                    rxQuery = rxQuery.filter(filter)
                }
            }
            return rxQuery
        }

        private fun sendSuccessfullReLoadEvent(successfull: Boolean = true) {
            EventBus.ANYTOUI.post(ServiceEvent(ServiceEvent.SERVICEEVENTTYPE.DEFI_LOADED_TORELOAD))
        }

        @Subscribe
        fun onLocationChanged(event: LocationEvent) {
            LogUtils.i(TAG, "LocationEvent received : $event")
            ownLocation = event.newLocation
        }

        /**
         * Registers the same companion on three buses. Every call here needs a matching
         * unregisterEventBus call, or location updates keep arriving.
         */
        fun registerEventBus() {
            EventBus.UI.register(this)
            EventBus.ANY.register(this)
            EventBus.ANYTOUI.register(this)
        }

        fun unregisterEventBus() {
            EventBus.UI.unregister(this)
            EventBus.ANY.unregister(this)
            EventBus.ANYTOUI.unregister(this)
        }
    }
}
