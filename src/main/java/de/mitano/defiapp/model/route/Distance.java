/*
 * Distance element read leniently: the integer value is required, and the text form is optional
 * and null when absent.
 */
package de.mitano.defiapp.model.route;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "distance", strict = false)
public class Distance {

	@Element(name = "text", required = false)
	private String text;

	@Element(name = "value")
	private int value;

	public int getValue() {
		return value;
	}

	public String getText() {
		return text;
	}
}
