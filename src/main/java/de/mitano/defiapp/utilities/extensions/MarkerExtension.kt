/*
 * Keeps a MarkerInfoData in the data slot of markers and marker options.
 */
package de.mitano.defiapp.utilities.extensions

import com.androidmapsextensions.Marker
import com.androidmapsextensions.MarkerOptions
import de.mitano.defiapp.model.MarkerInfoData

/**
 * Returns this for chaining.
 */
fun MarkerOptions.setMarkerInfoData(data : MarkerInfoData) : MarkerOptions {
	this.data(data)
	return this
}

/**
 * Null when data is unset or of another type.
 */
fun MarkerOptions.getMarkerInfoData() : MarkerInfoData? = if(data is MarkerInfoData) data as MarkerInfoData else null

fun Marker.getMarkerInfoData() : MarkerInfoData? = if(data is MarkerInfoData) data as MarkerInfoData else null

fun Marker.setMarkerInfoData(data : MarkerInfoData) : Marker {
	this.data = data
	return this
}
