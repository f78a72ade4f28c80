package de.mitano.defiapp.utilities.extensions

import android.location.Location
import com.androidmapsextensions.GoogleMap
import com.androidmapsextensions.Marker
import com.google.android.gms.maps.model.LatLng
import de.mitano.defiapp.api.RouteService
import de.mitano.defiapp.model.MarkerInfoData
import de.mitano.defiapp.model.route.DirectionsResponse
import java.util.EnumSet
import rx.Observable
import rx.schedulers.Schedulers

/**
 * Erstellt eine Route von origin nach destination. Die Route wird asynchron errechnet und als
 * Observable geliefert
 * @param origin Der Ausgang dieser Route
 * @param destination Der Zielpunkt dieser Route
 * @return Eine {@link Observable} welche nach erfolgreichem Abschluss eine {@link DirectionsResponse} zurückgibt,
 * 		welche alle notwendigen Informationen und Geodaten einer Route enhält.
 */
fun GoogleMap.getRouteTo(origin : LatLng, destination : LatLng) : Observable<DirectionsResponse> =
		RouteService.SERVICE.getRouteFromTo(
				origin = "${origin.latitude},${origin.longitude}",
				destination = "${destination.latitude},${destination.longitude}")
		.subscribeOn(Schedulers.io())

/**
 * Returns the nearest Marker given by the position, proximity and markerType
 * @param position The reference point
 * @param count The maximum number of markers to return
 * @param maxDistance The maximum distance from the reference point
 * @param checkRealDistanceForCount If this value is greater than 0, the nearest markers are first
 * 		limited to this number and then ordered again by their distance
 * @param filterMarkertype A set of markertypes which should NOT be part of the chosen marker
 * @return Up to count markers, limited by position, maxDistance and markerType,
 * 		ordered by proximity
 */
fun GoogleMap.getMarkersNextToPosition(
		position : Location,
		count : Int = 1,
		maxDistance : Float = 5000f,
		checkRealDistanceForCount : Int = 0,
		filterMarkertype : EnumSet<MarkerInfoData.MARKERTYPE>
				= EnumSet.of(MarkerInfoData.MARKERTYPE.LOCATION_MARKER)
) : Observable<Marker> {
	// Negative counts are rejected before any marker is read.
	if(checkRealDistanceForCount < 0 || count < 0)
		throw IllegalArgumentException("Keine negativen Zahlen erlaubt")
	// The second pass must see at least count markers, or take(count) would yield fewer than
	// requested.
	if(checkRealDistanceForCount > 0 && checkRealDistanceForCount < count)
		throw IllegalArgumentException("Die Anzahl der Marker, bei welcher die reale Distanz errechnet werden soll muss >= sein als die Anzahl der zurückgegeben Marker")
	// defer reads markers only on subscription, on the io scheduler. The filter drops markers
	// without MarkerInfoData, of a filtered type, or at maxDistance or beyond, so the !! in the
	// comparator cannot fail. The list is sorted ascending by airline distance.
	val markerObservable = Observable.defer { Observable.from(markers) }
			.subscribeOn(Schedulers.io())
			.filter { it.getMarkerInfoData()?.let { data -> data.type !in filterMarkertype && data.getAirlineDistanceTo(position) < maxDistance } ?: false }
			.toSortedList { markerA, markerB -> markerA.getMarkerInfoData()!!.getAirlineDistanceTo(position).compareTo(markerB.getMarkerInfoData()!!.getAirlineDistanceTo(position)) }
	// Example: count 3, checkRealDistanceForCount 10 keeps the ten nearest, sorts them again and
	// emits the first three. Otherwise the first count of the sorted list are emitted.
	return if(checkRealDistanceForCount > 0) markerObservable
			//TODO: Trennen der Observables und Berechnung der RealDistance
			.flatMap { Observable.from(it) }
			.take(checkRealDistanceForCount)
			.toSortedList { markerA, markerB ->
				markerA.getMarkerInfoData()!!.getAirlineDistanceTo(position).compareTo(
						markerB.getMarkerInfoData()!!.getAirlineDistanceTo(position))
			}
			.flatMap { Observable.from(it) }
			.take(count)
	else markerObservable.flatMap { Observable.from(it) }.take(count)
}
