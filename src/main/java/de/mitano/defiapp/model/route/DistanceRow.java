/*
 * One row of a distance-matrix reply, holding its inline element cells in document order, or null
 * when the row has none.
 */
package de.mitano.defiapp.model.route;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "row", strict = false)
public class DistanceRow {

	@ElementList(name = "element", inline = true, required = false)
	private List<DistanceMatrixElement> distanceMatrixElementList;

	public List<DistanceMatrixElement> getDistanceMatrixElementList() {
		return distanceMatrixElementList;
	}
}
