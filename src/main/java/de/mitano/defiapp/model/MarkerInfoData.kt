/*
 * Keeps a map marker's type, id and location together with three small LRU caches of distances to
 * other locations: straight-line distance, routed distance from a point and routed distance to a
 * point. Routed distances come from a blocking RouteService request and are cached only when the
 * response yields a value. Otherwise the method falls back to the straight-line distance or
 * returns -1. setLocation changes the position and empties all three caches so no distance from
 * the old position is returned.
 */
package de.mitano.defiapp.model

import android.location.Location
import android.util.LruCache

import com.google.android.gms.maps.model.LatLng

import de.mitano.defiapp.api.RouteService

/**
 * This class stores multiple data objects of a marker at once, for example the marker's position,
 * together with cached distances to other locations.
 *
 *
 */
class MarkerInfoData(val type: MARKERTYPE, private val cacheSize: Int = 3, val id: Int = -1, location: Location) {


    val location: Location

    /**
     * Each cache is built on first use and keeps at most cacheSize entries (3 by default),
     * dropping the least recently used one.
     */
    val airLineDistanceCache: LruCache<Location, Float> by lazy { LruCache<Location, Float>(cacheSize) }
    val realLineDistanceToCache: LruCache<Location, Float> by lazy { LruCache<Location, Float>(cacheSize) }
    val realLineDistanceFromCache: LruCache<Location, Float> by lazy { LruCache<Location, Float>(cacheSize) }



    init {
        this.location = location
    }

    override fun toString(): String {
        return "[MarkerInfoData]{type: " + type +", id: " + id +", location: " + location
    }

    /**
     * Writes into the Location object given to the constructor, so any other holder of that object
     * sees the new coordinates too.
     */
    fun setLocation(newPosition: LatLng) {
        this.location.latitude = newPosition.latitude
        this.location.longitude = newPosition.longitude
        airLineDistanceCache.evictAll()
        realLineDistanceToCache.evictAll()
        realLineDistanceFromCache.evictAll()
    }

    fun getAirlineDistanceTo(destination: Location): Float {
        // LruCache.get returns null on a miss, which triggers computing and storing the distance.
        var result: Float? = this.airLineDistanceCache.get(destination)
        if (result == null) {
            result = location.distanceTo(destination)
            airLineDistanceCache.put(destination, result)
        }
        return result
    }

    /**
     * Routes from startpoint to this marker; a cache miss makes a synchronous network call, so it
     * blocks the calling thread.
     */
    fun getRealDistanceFrom(startpoint: Location, fallBackToAirlineIfError: Boolean = true): Float {
        var result: Float? = this.realLineDistanceFromCache.get(startpoint)
        if (result == null) {
            //try to retrieve distance from API

            val response = RouteService.SERVICE.getDistanceFromToSync(
                    origins = startpoint.latitude.toString() + "," + startpoint.longitude.toString(),
                    destinations = this.location.latitude.toString() + "," + this.location.longitude.toString()
            )
            // On success, reads the first element of the first row; if any step is null, result
            // stays null and the fallback at the end applies. On failure, it returns at once
            // without filling the routed cache.
            result = when {
                response.wasSuccessfull() -> response.distanceRows?.get(0)?.distanceMatrixElementList?.get(0)?.distance?.value?.toFloat()
                fallBackToAirlineIfError -> {
                    return getAirlineDistanceTo(startpoint)
                }
                else -> {
                    return -1f
                }
            }

        }
        if (result != null) {
            this.realLineDistanceFromCache.put(startpoint, result)
        }
        // Here result is null only when a successful response had no usable distance.
        return result ?: (if (fallBackToAirlineIfError)  getAirlineDistanceTo(startpoint) else -1f)
    }

    /**
     * Mirrors getRealDistanceFrom with this marker as origin and destination as target.
     */
    fun getRealDistanceTo(destination: Location, fallBackToAirlineIfError: Boolean = true): Float {
        var result: Float? = this.realLineDistanceToCache.get(destination)
        if (result == null) {
            val response = RouteService.SERVICE.getDistanceFromToSync(
                    origins = this.location.latitude.toString() + "," + this.location.longitude.toString(),
                    destinations = destination.latitude.toString() + "," + destination.longitude.toString()
            )
            result = when {
                response.wasSuccessfull() -> response.distanceRows?.get(0)?.distanceMatrixElementList?.get(0)?.distance?.value?.toFloat()
                fallBackToAirlineIfError -> {
                    return getAirlineDistanceTo(destination)
                }
                else -> {
                    return -1f
                }
            }
        }
        if (result != null) {
            this.realLineDistanceToCache.put(destination, result)
        }
        return result ?: (if (fallBackToAirlineIfError)  getAirlineDistanceTo(destination) else -1f)
    }


    enum class MARKERTYPE {
        LOCATION_MARKER, DEFI_MARKER
    }
}
