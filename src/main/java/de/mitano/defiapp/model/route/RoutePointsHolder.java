/*
 * Keeps a route's encoded polyline text and turns it into LatLng points on the first getPoints
 * call, caching the list for later calls.
 */
package de.mitano.defiapp.model.route;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "overview_polyline")
public class RoutePointsHolder {

	private List<LatLng> decodedPoints;

	@Element(name = "points")
	private String encodedPoints;

	public RoutePointsHolder() {
	}

	public List<LatLng> getPoints() {
		if (decodedPoints == null) {
			decodedPoints = decodePoly(encodedPoints);
		}
		return decodedPoints;
	}

	/**
	 * Method to decode polyline points
	 * */
	private static List<LatLng> decodePoly(String encoded) {

		List<LatLng> poly = new ArrayList<>();
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;

		// Each point is two varints, latitude then longitude: each char minus 63 gives a 5-bit
		// chunk, low bits first, and a set 0x20 bit means more chunks follow.
		while (index < len) {
			int b, shift = 0, result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			}
			while (b >= 0x20);
			// Odd values are negative: 'A' gives b=2 and delta 1, while '@' gives b=1 and delta ~0
			// = -1. The deltas add up, and the sums are divided by 1E5.
			int dlat = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			lat += dlat;

			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			}
			while (b >= 0x20);
			int dlng = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			lng += dlng;

			LatLng p = new LatLng((((double) lat / 1E5)), (((double) lng / 1E5)));
			poly.add(p);
		}
		return poly;
	}
}
