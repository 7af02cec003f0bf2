package com.qualara.ac.stc.nonstandardtime;

import java.util.List;

/**
 * Turns the values of the time fields into one time. A single time field is its own time.
 * Several fields are cyclic, most significant first (for example year, then month): each later
 * field counts within the period of its list entry and starts at its offset, so the time is
 * ((t0 * p0 + (t1 - o0)) * p1 + (t2 - o1)) ... , divided by the time increase. With periods
 * [12] and offsets [1], year 2010 month 3 is 2010*12 + 2 = 24122.
 */
public class STCCyclicTimeConverter {

	private boolean single;
	private List<Integer> periods;
	private List<Integer> offsets;
	private int increase;

	public STCCyclicTimeConverter(boolean single, List<Integer> periods,
			List<Integer> offsets, int increase) {
		this.single = single;
		this.periods = periods;
		this.offsets = offsets;
		this.increase = increase <= 0 ? 1 : increase;
	}

	/**
	 * @param rec
	 *            one value per time field, most significant first
	 * @return the time
	 */
	public double getTime(double[] rec) {
		if (single || rec.length == 1) {
			return rec[0];
		}
		double time = rec[0];
		for (int i = 1; i < rec.length; i++) {
			time = time * periods.get(i - 1) + (rec[i] - offsets.get(i - 1));
		}
		return time / increase;
	}
}
