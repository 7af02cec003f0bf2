package com.qualara.geometry;

/**
 * A polyline: its paths are lines.
 */
public class Polyline extends PolyShape {

	public Polyline(Point[] points) {
		super(points);
	}
}
