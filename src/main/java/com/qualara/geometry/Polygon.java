package com.qualara.geometry;

/**
 * A polygon: its paths are rings.
 */
public class Polygon extends PolyShape {

	public Polygon(Point[] points) {
		super(points);
	}
}
