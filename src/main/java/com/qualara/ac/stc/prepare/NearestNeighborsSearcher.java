package com.qualara.ac.stc.prepare;

import com.qualara.ac.acstem.base.STPoint;

import java.util.List;

/**
 * Finds the nearest neighbors (Euclidean distance on the first two coordinates) of each location
 * of a list sorted by x, then y. The search walks outwards from the location in that order and
 * stops on each side once the x distance alone exceeds the farthest neighbor kept.
 */
public class NearestNeighborsSearcher {

	private List<STPoint> locations;
	private int nNeighbors;

	/**
	 * @param locations
	 *            the locations, sorted by x, then y
	 * @param nNeighbors
	 *            neighbors wanted per location; fewer when there are fewer other locations
	 */
	public NearestNeighborsSearcher(List<STPoint> locations, int nNeighbors) {
		this.locations = locations;
		this.nNeighbors = Math.max(0, Math.min(nNeighbors, locations.size() - 1));
	}

	/**
	 * @param index
	 *            index of the location in the list
	 * @return indexes of its neighbors, nearest first; equal distances keep the lower index first
	 */
	public int[] getNeighborsForLocationAt(int index) {
		int[] best = new int[nNeighbors];
		double[] bestDist = new double[nNeighbors];
		int found = 0;
		if (nNeighbors == 0) {
			return best;
		}
		STPoint p = locations.get(index);
		int left = index - 1;
		int right = index + 1;
		boolean leftOpen = left >= 0;
		boolean rightOpen = right < locations.size();
		while (leftOpen || rightOpen) {
			for (int side = 0; side < 2; side++) {
				int j = side == 0 ? left : right;
				if ((side == 0 && !leftOpen) || (side == 1 && !rightOpen)) {
					continue;
				}
				STPoint q = locations.get(j);
				double dx = q.getCoordinate(0) - p.getCoordinate(0);
				if (found == nNeighbors && dx * dx > bestDist[found - 1]) {
					// sorted by x: nothing farther on this side can be nearer
					if (side == 0) {
						leftOpen = false;
					} else {
						rightOpen = false;
					}
					continue;
				}
				double dy = q.getCoordinate(1) - p.getCoordinate(1);
				double d = dx * dx + dy * dy;
				int pos = found;
				while (pos > 0 && (bestDist[pos - 1] > d || (bestDist[pos - 1] == d && best[pos - 1] > j))) {
					pos--;
				}
				if (pos < nNeighbors) {
					int last = Math.min(found, nNeighbors - 1);
					System.arraycopy(best, pos, best, pos + 1, last - pos);
					System.arraycopy(bestDist, pos, bestDist, pos + 1, last - pos);
					best[pos] = j;
					bestDist[pos] = d;
					if (found < nNeighbors) {
						found++;
					}
				}
				if (side == 0) {
					left--;
					leftOpen = left >= 0;
				} else {
					right++;
					rightOpen = right < locations.size();
				}
			}
		}
		return best;
	}
}
