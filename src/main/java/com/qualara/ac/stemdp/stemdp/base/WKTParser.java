package com.qualara.ac.stemdp.stemdp.base;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a coordinate system given as well-known text: whether it is projected (PROJCS), and the
 * size of its linear unit (the last UNIT of the text: metres per unit for a projected system,
 * radians per unit for a geographic one).
 */
public class WKTParser {

	private static final Pattern UNIT = Pattern.compile("UNIT\\s*\\[\\s*\"[^\"]*\"\\s*,\\s*([-+0-9.eE]+)");

	private final String wkt;

	public WKTParser(String wkt) {
		this.wkt = wkt == null ? "" : wkt.trim();
	}

	public boolean isProjectedData() {
		return wkt.toUpperCase().startsWith("PROJCS");
	}

	/**
	 * @return the unit's value, 1 when the text names none
	 */
	public double getProjectionUnitValue() {
		Matcher m = UNIT.matcher(wkt);
		double value = 1.0;
		while (m.find()) {
			value = Double.parseDouble(m.group(1));
		}
		return value;
	}
}
