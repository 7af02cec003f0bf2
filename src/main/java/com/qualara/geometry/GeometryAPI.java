package com.qualara.geometry;

/**
 * The geometry operations the spatio-temporal parts use. The plain methods take x and y as
 * longitude and latitude in degrees and measure on the earth (square metres, metres); the 2D
 * methods measure in the plane of projected coordinates, in their own unit.
 */
public interface GeometryAPI {

	/**
	 * @return the total area of the shapes on the earth, in square metres
	 */
	double area(Shape... shapes);

	/**
	 * @return the total planar area of the shapes
	 */
	double area2D(Shape... shapes);

	/**
	 * @return the centroid of the shapes taken together (area-weighted for polygons)
	 */
	Point centroid(Shape... shapes);

	/**
	 * @return the distance on the earth, in metres
	 */
	double distance(Point from, Point to);

	/**
	 * @return the planar distance
	 */
	double distance2D(Point from, Point to);

	/**
	 * @return true when the point lies inside the shape
	 */
	boolean contain(Shape shape, Point point);
}
