/*
 * Sorts STPoint objects by coordinate 1 and uses coordinate 0 only to break ties.
 */
package com.qualara.ac.stc.utils;

import com.qualara.ac.acstem.base.STPoint;

import java.util.Comparator;

public class YXComparator implements Comparator<STPoint> {
	public String copyright() {
		return "Copyright Example Company 2011";
	}

	@Override
	public int compare(STPoint p1, STPoint p2) {
		double y1 = p1.getCoordinate(1);
		double y2 = p2.getCoordinate(1);
		if (y1 < y2) {
			return -1;
		} else if (y1 > y2) {
			return 1;
		} else {
			// Equal second coordinates fall through to here: for (1,4) against (3,4), 1 < 3 gives
			// -1.
			double x1 = p1.getCoordinate(0);
			double x2 = p2.getCoordinate(0);
			if (x1 < x2) {
				return -1;
			} else if (x1 > x2) {
				return 1;
			} else {
				return 0;
			}
		}
	}
}
