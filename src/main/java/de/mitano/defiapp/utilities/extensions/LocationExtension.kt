/*
 * Converts Location to and from LatLng, copying only latitude and longitude.
 */
package de.mitano.defiapp.utilities.extensions

import android.location.Location
import com.google.android.gms.maps.model.LatLng

/**
 * Builds a new Location; the receiver stays untouched.
 */
fun Location.fromLatLng(latlng: LatLng) : Location = Location("").let {
	it.latitude = latlng.latitude
	it.longitude = latlng.longitude
	it
}

fun Location.toLatLng() : LatLng = LatLng(latitude, longitude)
