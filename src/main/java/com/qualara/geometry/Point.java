package com.qualara.geometry;

/**
 * A point: x (or longitude) and y (or latitude).
 */
public class Point extends Shape {

	private final double x;
	private final double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}
}
