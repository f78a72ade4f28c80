/*
 * One route of a directions reply; the polyline holder must be present, and the summary is read
 * but not exposed.
 */
package de.mitano.defiapp.model.route;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "route", strict = false)
public class Route {

	@Element(name = "overview_polyline", required = true)
	private RoutePointsHolder overview_polyline;

	@Element(name = "summary")
	private String summary;

	public RoutePointsHolder getPointsHolder() {
		return overview_polyline;
	}
}
