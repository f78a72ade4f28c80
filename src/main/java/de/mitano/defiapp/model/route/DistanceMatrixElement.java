/*
 * One matrix cell with a required status and an optional distance that stays null when absent;
 * wasSuccessfull accepts only the exact status "OK".
 */
package de.mitano.defiapp.model.route;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "element", strict = false)
public class DistanceMatrixElement {

	@Element(name = "status")
	private String status;

	@Element(name = "distance", required = false)
	private Distance distance;

	/**
	 * Checks, if request was OK
	 */
	public boolean wasSuccessfull() {
		return status != null && status.equals("OK");
	}

	public String getStatus() {
		return status;
	}

	public Distance getDistance() {
		return distance;
	}
}
