package de.mitano.defiapp.controller;

import android.location.Location;

/*
 * implemented as Singleton
 */
public class LocationHelper {

	private static LocationHelper uniqueContextHelper;
	private Location location;

	private LocationHelper() {
	}

	public static LocationHelper getInstance() {
		if (uniqueContextHelper == null) {
			uniqueContextHelper = new LocationHelper();
		}
		return uniqueContextHelper;
	}

	// getters and setters

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
	
}
