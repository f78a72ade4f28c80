/*
 * Holds one Location for the whole process behind a lazily created single instance; getLocation
 * returns null until setLocation stores a value.
 */
package de.mitano.defiapp.controller;

import android.location.Location;

/*
 * implemented as Singleton
 */
public class LocationHelper {

	private static LocationHelper uniqueInstance;
	private Location location;

	private LocationHelper() {
	}

	public static LocationHelper getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new LocationHelper();
		}
		return uniqueInstance;
	}

	// getters and setters

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
	
}
