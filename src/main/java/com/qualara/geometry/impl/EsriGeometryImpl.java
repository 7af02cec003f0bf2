/*
 * Implements the geometry operations by turning the package's points, polylines and polygons into
 * Esri geometries for planar area, centroid, containment and geodesic distance. Earth area is
 * instead computed directly on a sphere from each polygon ring's longitudes and latitudes, and
 * planar distance is a plain hypotenuse. The private toEsri helpers are shared by area2D,
 * centroid, distance and contain.
 */
package com.qualara.geometry.impl;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.OperatorCentroid2D;
import com.esri.core.geometry.Point2D;
import com.qualara.geometry.GeometryAPI;
import com.qualara.geometry.Point;
import com.qualara.geometry.PolyShape;
import com.qualara.geometry.Polygon;
import com.qualara.geometry.Shape;

import java.util.List;

/**
 * The geometry operations handed on to Esri's geometry library. Areas on the earth use the
 * spherical excess of each ring on a sphere of the WGS84 authalic radius.
 */
public class EsriGeometryImpl implements GeometryAPI {

	/** radius of the sphere with the area of the WGS84 ellipsoid, in metres */
	private static final double AUTHALIC_RADIUS = 6371007.181;

	@Override
	public double area(Shape... shapes) {
		double total = 0;
		for (Shape shape : shapes) {
			// Only polygons add area; points and polylines contribute 0.
			if (shape instanceof Polygon) {
				double signed = 0;
				for (PolyShape.Path path : ((Polygon) shape).getPaths()) {
					signed += sphericalArea(path.getPoints());
				}
				// Signed ring areas are summed before the absolute value, so rings wound in
				// opposite directions offset each other within one polygon.
				total += Math.abs(signed);
			}
		}
		return total;
	}

	/**
	 * Signed area of a ring on the sphere: R^2 / 2 * sum of (lon2 - lon1)(2 + sin lat1 + sin lat2).
	 */
	private static double sphericalArea(List<Point> ring) {
		int n = ring.size();
		double sum = 0;
		for (int i = 0; i < n; i++) {
			Point a = ring.get(i);
			// The modulo wraps the last point back to the first, so the ring closes itself; a
			// repeated closing point adds a zero term because its longitude difference is 0. An
			// empty ring gives 0.
			Point b = ring.get((i + 1) % n);
			sum += Math.toRadians(b.getX() - a.getX())
					* (2 + Math.sin(Math.toRadians(a.getY())) + Math.sin(Math.toRadians(b.getY())));
		}
		return sum * AUTHALIC_RADIUS * AUTHALIC_RADIUS / 2;
	}

	@Override
	public double area2D(Shape... shapes) {
		double total = 0;
		for (Shape shape : shapes) {
			total += Math.abs(toEsri(shape).calculateArea2D());
		}
		return total;
	}

	@Override
	public Point centroid(Shape... shapes) {
		double x = 0;
		double y = 0;
		double weights = 0;
		for (Shape shape : shapes) {
			Geometry g = toEsri(shape);
			Point2D c = OperatorCentroid2D.local().execute(g, null);
			// A single shape gets weight 1, so a point or line still yields its own centroid. With
			// several shapes each is weighted by planar area, floored at 1e-300 so zero-area
			// shapes fall back to a plain average instead of dividing by zero. With no shapes,
			// weights stays 0 and both coordinates come out NaN.
			double w = shapes.length == 1 ? 1 : Math.max(Math.abs(g.calculateArea2D()), 1e-300);
			x += c.x * w;
			y += c.y * w;
			weights += w;
		}
		return new Point(x / weights, y / weights);
	}

	@Override
	public double distance(Point from, Point to) {
		return GeometryEngine.geodesicDistanceOnWGS84(toEsri(from), toEsri(to));
	}

	@Override
	public double distance2D(Point from, Point to) {
		return Math.hypot(to.getX() - from.getX(), to.getY() - from.getY());
	}

	@Override
	public boolean contain(Shape shape, Point point) {
		return GeometryEngine.contains(toEsri(shape), toEsri(point), null);
	}

	private static com.esri.core.geometry.Point toEsri(Point p) {
		return new com.esri.core.geometry.Point(p.getX(), p.getY());
	}

	private static Geometry toEsri(Shape shape) {
		if (shape instanceof Point) {
			return toEsri((Point) shape);
		}
		// Any shape that is neither a point nor a polygon is built as a polyline.
		MultiPath g = shape instanceof Polygon ? new com.esri.core.geometry.Polygon()
				: new com.esri.core.geometry.Polyline();
		// Each path opens with startPath and continues with lineTo; an empty path adds nothing.
		for (PolyShape.Path path : ((PolyShape) shape).getPaths()) {
			List<Point> points = path.getPoints();
			for (int i = 0; i < points.size(); i++) {
				if (i == 0) {
					g.startPath(points.get(i).getX(), points.get(i).getY());
				} else {
					g.lineTo(points.get(i).getX(), points.get(i).getY());
				}
			}
		}
		return g;
	}
}
