/*
 * Mutable pair of double coordinates for one point of an STP location view; the setters change it
 * in place.
 */
package com.qualara.ac.output.vis.view.stp;

/**
 * A podouble of a location view.
 */
public class Location {
	private double x;
	private double y;

	public Location(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}
}
