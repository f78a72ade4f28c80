/*
 * Simple XML mapping of a directions reply that ignores unknown elements; status is required,
 * while routes may be absent and then stay null.
 */
package de.mitano.defiapp.model.route;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "DirectionsResponse", strict = false)
public class DirectionsResponse {

	@Element(name = "status")
	private String status;

	@ElementList(name = "route", inline = true, required = false)
	private List<Route> routeList;

	/**
	 * Checks, if request was OK
	 */
	public boolean wasSuccessfull() {
		// Exact, case-sensitive match; a missing status counts as failure.
		return status != null && status.equals("OK");
	}

	public String getStatus() {
		return status;
	}

	public List<Route> getRoutes() {
		return routeList;
	}
}
