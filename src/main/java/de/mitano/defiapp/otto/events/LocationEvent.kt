/*
 * Carries a new location to bus subscribers; it may be null.
 */
package de.mitano.defiapp.otto.events

import android.location.Location

data class LocationEvent(val newLocation: Location?)
