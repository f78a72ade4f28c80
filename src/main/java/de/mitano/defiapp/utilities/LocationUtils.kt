package de.mitano.defiapp.utilities

import android.content.Context
import android.location.Geocoder
import android.location.Location

import com.google.android.gms.maps.model.LatLng

import java.io.IOException
import java.util.Locale

import rx.Observable
import rx.functions.Func0
import rx.schedulers.Schedulers

class LocationUtils{
    fun getGeocoder(ctx: Context): Geocoder? {return Geocoder(ctx, Locale.getDefault())}
    /**
     * The result has the same shape as the companion getAdressForSync: the found addresses, then a
     * coordinate line. It is empty only when geocoder is null.
     */
    fun getAdressForSync(geocoder: Geocoder?, latitude: Double, longitude: Double): Array<String> {
        LogUtils.d("LogUtils", "Zeile 97 getAdressForSync")
        var addressesStr: Array<String>

        if (geocoder == null) {
            addressesStr = arrayOf()
        } else {
            try {
                // maxResults is 1, so at most one address comes back. An out-of-range latitude or
                // longitude raises IllegalArgumentException, and a failed or unavailable lookup
                // raises IOException.
                val addresses = geocoder.getFromLocation(latitude, longitude, 1)

                if (addresses != null) {
                    // There is one extra slot beyond the found addresses, and the coordinate line
                    // fills it.
                    addressesStr = Array(addresses.size + 1,{""})

                    for (i in 0..addresses.size - 1) {

                        val curAddress = addresses[i]
                        val strReturnedAddress = StringBuilder("")

                        // At most six lines, indices 0 to 5, are taken, stopping at the first
                        // null. Every line ends with "\n". This i shadows the address index only
                        // inside this loop.
                        for (i in 0..5) {
                            val currLine = curAddress.getAddressLine(i) ?: break
                            strReturnedAddress.append(currLine).append("\n")
                        }
                        addressesStr[i] = strReturnedAddress.toString()
                    }

                    addressesStr[addresses.size] = "Lat:$latitude,Long:$longitude"
                } else {
                    addressesStr = arrayOf("Lat:$latitude,Long:$longitude")
                }

            } catch (e: IOException) {
                // Both failure kinds are logged and reduced to a single coordinate entry instead
                // of being thrown to the caller.
                LogUtils.e(TAG, "Cannot find Address for Location($latitude,$longitude)", e)
                addressesStr = arrayOf("Lat:$latitude,Long:$longitude")
            } catch (e: IllegalArgumentException) {
                LogUtils.e(TAG, "Cannot find Address for Location($latitude,$longitude)", e)
                addressesStr = arrayOf("Lat:$latitude,Long:$longitude")
            }

        }

        return addressesStr
    }

    /**
     * Get the Address for a given Location encoded by latitude and longitude
     *
     * @param geocoder the Geocoder to be used
     * * @param latitude the latitude of the location
     * * @param longitude the longitude of the location
     * * @return all the found addresses
     */
    fun getAdressSeperateForSync(geocoder: Geocoder?, latitude: Double, longitude: Double): Array<String?> {
        LogUtils.d("LogUtils", "Zeile 130 getAdressSeperateForSync")
        var addressesStr: Array<String?>

        if (geocoder == null) {
            addressesStr = arrayOf()
        } else {
            try {
                val addresses = geocoder.getFromLocation(latitude, longitude, 1)

                if (addresses != null) {
                    // There is one extra slot beyond the found addresses, and the coordinate line
                    // fills it.
                    addressesStr = arrayOfNulls<String>(addresses.size + 1)

                    for (i in 0..addresses.size - 1) {

                        val curAddress = addresses[i]
                        val strReturnedAddress = StringBuilder("")

                        val streetname = curAddress.thoroughfare
                        val number = curAddress.featureName
                        val plz = curAddress.postalCode
                        val city = curAddress.locality
                        val breite = curAddress.latitude
                        val laenge = curAddress.longitude

                        // The fields are joined by "\n" in a fixed order: thoroughfare,
                        // featureName, postalCode, locality, latitude, longitude.
                        addressesStr[i] = streetname + "\n" + number + "\n" + plz + "\n" + city + "\n" + breite + "\n" + laenge
                    }

                    addressesStr[addresses.size] = "Lat:$latitude,Long:$longitude"
                } else {
                    addressesStr = arrayOf("Lat:$latitude,Long:$longitude")
                }

            } catch (e: IOException) {
                LogUtils.e(TAG, "Cannot find Address for Location($latitude,$longitude)", e)
                addressesStr = arrayOf("Lat:$latitude,Long:$longitude")
            } catch (e: IllegalArgumentException) {
                LogUtils.e(TAG, "Cannot find Address for Location($latitude,$longitude)", e)
                addressesStr = arrayOf("Lat:$latitude,Long:$longitude")
            }

        }

        return addressesStr
    }

    companion object {
        /**
         * Inside the companion, this is the companion object itself, so the tag names the
         * companion class.
         */
        private val TAG = this.javaClass.name

        /**
         * Returns the bounding box as array of LatLng to a given center point and distance
         * @param centerPoint: center point of the bounding box
         * @param dist: distance in meters from center point to the bounding box in each direction
         * */
        fun getBoundingBox(centerPoint: LatLng, dist: Double): Array<LatLng> {
            // With a 1000 m distance at the equator, both deltas are about 0.00904°. At 60°
            // latitude, cos is 0.5, so deltaLong doubles to about 0.0181°. As latitude approaches
            // the poles, deltaLong grows without bound.
            val latRadian = Math.toRadians(centerPoint.latitude)
            val degLatKm = 110.574235
            val degLongKm = 110.572833 * Math.cos(latRadian)
            val deltaLat = dist / 1000.0 / degLatKm
            val deltaLong = dist / 1000.0 / degLongKm
            val minLat = centerPoint.latitude - deltaLat
            val minLong = centerPoint.longitude - deltaLong
            val maxLat = centerPoint.latitude + deltaLat
            val maxLong = centerPoint.longitude + deltaLong
            // The corners come back in the order south-west, then north-east.
            return arrayOf(LatLng(minLat, minLong), LatLng(maxLat, maxLong))
        }

        /**
         * Get a Geocoder for the default Locale
         */

        fun getGeocoder(ctx: Context): Geocoder? {
            // A new Geocoder is built on every call, and the default Locale is read at that
            // moment.
            return Geocoder(ctx, Locale.getDefault())
        }

        /**
         * Get the Address for a given Location encoded by latitude and longitude
         *
         * @param geocoder the Geocoder to be used
         * * @param latitude the latitude of the location
         * * @param longitude the longitude of the location
         * * @return all the found addresses
         */

        fun getAdressForSync(geocoder: Geocoder?, latitude: Double, longitude: Double): Array<String> {
            LogUtils.d("LogUtils", "Zeile 59 getAdressForSync")
            var addressesStr: Array<String>

            // An empty array is returned only for a null geocoder. Any other path yields at least
            // the coordinate line.
            if (geocoder == null) {
                addressesStr = arrayOf()
            } else {
                try {
                    val addresses = geocoder.getFromLocation(latitude, longitude, 1)

                    if (addresses != null) {
                        addressesStr = Array(addresses.size + 1,{""})

                        for (i in 0..addresses.size - 1) {

                            val curAddress = addresses[i]
                            val strReturnedAddress = StringBuilder("")

                            for (i in 0..5) {
                                val currLine = curAddress.getAddressLine(i) ?: break
                                strReturnedAddress.append(currLine).append("\n")
                            }
                            addressesStr[i] = strReturnedAddress.toString()
                        }

                        addressesStr[addresses.size] = "Lat:$latitude,Long:$longitude"
                    } else {
                        addressesStr = arrayOf("Lat:$latitude,Long:$longitude")
                    }

                } catch (e: IOException) {
                    LogUtils.e(TAG, "Cannot find Address for Location($latitude,$longitude)", e)
                    addressesStr = arrayOf("Lat:$latitude,Long:$longitude")
                } catch (e: IllegalArgumentException) {
                    LogUtils.e(TAG, "Cannot find Address for Location($latitude,$longitude)", e)
                    addressesStr = arrayOf("Lat:$latitude,Long:$longitude")
                }

            }

            return addressesStr
        }


        /**
         * Get the Address for a given Location encoded by latitude and longitude
         *
         * @param latitude the latitude of the location
         * * @param longitude the longitude of the location
         * * @return an Observable emitting the found address
         */

        fun getAdressFor(ctx: Context, latitude: Double, longitude: Double): Observable<String> {
            // defer holds back the blocking lookup until subscription, and subscribeOn runs it on
            // the io scheduler. Every subscriber triggers a fresh lookup and receives each
            // address, then the coordinate line.
            return Observable.defer(object : Func0<Observable<String>> {
                override fun call(): Observable<String> {
                    return Observable.from(getAdressForSync(getGeocoder(ctx), latitude, longitude))
                }
            }).subscribeOn(Schedulers.io())
        }

        /**
         * Get the Address for a given Location
         *
         * @param location the given Location
         * * @return an Observable emitting the found address
         */

        fun getAdressFor(ctx: Context, location: LatLng): Observable<String> {
            return getAdressFor(ctx, location.latitude, location.longitude)
        }

        /**
         * Get the Address for a given Location
         *
         * @param location the given Location
         * * @return an Observable emitting the found address
         */

        fun getAdressFor(ctx: Context, location: Location): Observable<String> {
            return getAdressFor(ctx, location.latitude, location.longitude)
        }
    }
}
