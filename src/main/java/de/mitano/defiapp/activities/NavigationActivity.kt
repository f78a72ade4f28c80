package de.mitano.defiapp.activities

import android.content.Intent
import android.location.Location
import android.net.Uri

import com.google.android.gms.maps.model.LatLng

/**
 * Business Logik
 * Diese Klasse erstellt Intents zur Navigation
 */
class NavigationActivity private constructor() {

  companion object {

      /**
       * Erstellt einen Google Maps Intent zur Navigation von einem Punkt zum Anderen
       *
       * @param fromLat Startpunkt Breitengrad
       * @param fromLong Startpunkt Längengrad
       * @param toLat Endpunkt Breitengrad
       * @param toLong Endpunkt Längengrad
       * @return Der erstellte Intent
       */
      fun getIntent(fromLat: Double, fromLong: Double, toLat: Double, toLong: Double) : Intent {
          // Coordinates are joined with Kotlin's Double toString, which always uses a dot as
          // decimal separator whatever the locale; e.g. 52.5, 13.4 gives saddr=52.5,13.4. NEW_TASK
          // lets the intent start from a non-Activity context.
          return Intent(Intent.ACTION_VIEW,
                  Uri.parse("http://maps.google.com/maps?saddr=" + fromLat + "," + fromLong + "&daddr=" + toLat + "," + toLong)
          ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }

      /**
       * Siehe getIntent(fromLat: Double, fromLong: Double, toLat: Double, toLong: Double)
       */
      fun getIntent(from: Location, to: Location) : Intent {
          // Only latitude and longitude are passed on; other Location data is dropped.
          return getIntent(from.latitude, from.longitude, to.latitude, to.longitude)
      }

      /**
       * Siehe getIntent(fromLat: Double, fromLong: Double, toLat: Double, toLong: Double)
       */
      fun getIntent(from: Location, toLat: Double, toLong: Double) : Intent {
          return getIntent(from.latitude, from.longitude, toLat, toLong)
      }

      /**
       * Siehe getIntent(fromLat: Double, fromLong: Double, toLat: Double, toLong: Double)
       */
      fun getIntent(from: LatLng, to: LatLng) : Intent {
          return getIntent(from.latitude, from.longitude, to.latitude, to.longitude)
      }
  }


}
