package com.qualara.geometry;

/**
 * A geometry in two dimensions: a point, or a polyline or polygon made of paths of points.
 */
public abstract class Shape {

	/**
	 * @return true when the shape holds no point
	 */
	public abstract boolean isEmpty();
}
