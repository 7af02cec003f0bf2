package com.qualara.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A shape made of paths, each a sequence of points.
 */
public abstract class PolyShape extends Shape {

	/**
	 * One path: a ring of a polygon or a line of a polyline.
	 */
	public static class Path {

		private final List<Point> points = new ArrayList<Point>();

		public void addPoint(Point point) {
			points.add(point);
		}

		public List<Point> getPoints() {
			return points;
		}
	}

	private final List<Path> paths = new ArrayList<Path>();

	/**
	 * @param points
	 *            the points of a first path; none for a shape that starts empty
	 */
	protected PolyShape(Point[] points) {
		if (points.length > 0) {
			Path path = new Path();
			for (Point p : Arrays.asList(points)) {
				path.addPoint(p);
			}
			paths.add(path);
		}
	}

	public void addPath(Path path) {
		paths.add(path);
	}

	public List<Path> getPaths() {
		return paths;
	}

	@Override
	public boolean isEmpty() {
		for (Path path : paths) {
			if (!path.getPoints().isEmpty()) {
				return false;
			}
		}
		return true;
	}
}
