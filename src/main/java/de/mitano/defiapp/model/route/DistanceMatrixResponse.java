/*
 * Top of a distance-matrix reply: a required status plus inline rows, each a DistanceRow holding
 * DistanceMatrixElement cells, and rows stay null when absent. wasSuccessfull checks only this
 * top-level status, not each cell's.
 */
package de.mitano.defiapp.model.route;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "DistanceMatrixResponse", strict = false)
public class DistanceMatrixResponse {

	@Element(name = "status")
	private String status;

	@ElementList(name = "row", inline = true, required = false)
	private List<DistanceRow> distanceRows;

	/**
	 * Checks, if request was OK
	 */
	public boolean wasSuccessfull() {
		return status != null && status.equals("OK");
	}

	public String getStatus() {
		return status;
	}

	public List<DistanceRow> getDistanceRows() {
		return distanceRows;
	}
}
