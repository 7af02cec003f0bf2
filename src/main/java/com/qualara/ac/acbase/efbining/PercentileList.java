/*
 * Holds Percentile entries and finds quartiles and requested percentiles by matching each entry's
 * percentage within 1e-14. It can also split entries by exactness, merge overlapping value ranges,
 * drop duplicate percentages and take in another list. removeRepeatedPercentiles and merge sort by
 * percentage; mergeOverlappedPercentiles compares neighbours in the list's current order.
 * Serialization writes a count followed by each entry.
 */
package com.qualara.ac.acbase.efbining;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple3;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PercentileList extends ArrayList<Percentile> implements ACSerializable {
	private static final long serialVersionUID = -7164561443292299279L;

  /**
   * Instantiates a new percentile list.
   */
  public PercentileList() {
		this(99);
	}
  
  /**
   * Instantiates a new percentile list.
   * 
   * @param initialCapacity
   *            the initial capacity
   */
	public PercentileList(int initialCapacity) {
		super(initialCapacity);
	}
	
	/**
	 * An empty list counts as exact; the loop stops at the first entry that is not exact.
	 */
	public boolean isExact() {
		boolean exact = true;
		for (Percentile percentile : this) {
			if (!percentile.isExact()) {
				exact = false;
				break;
			}
		}
		
		return exact;
	}
	
	/**
	 * Gets the inter quartRange.
	 * 
	 * @return the inter quartRange
	 */
	public double getInterQuartRange() {
		// Stays missing unless both the 0.25 and the 0.75 entries exist; e.g. values 10 and 30
		// give 20.
		double range = MissingValue.getMissing();
		Tuple3<Percentile, Percentile, Percentile> quartiles = getQuartiles();
		
		if (quartiles.first != null && quartiles.third != null) {
			   range = quartiles.third.value - quartiles.first.value;
		}
		
		return range;
	}
	
	/**
	 * Gets the quartiles.
	 * 
	 * @return the quartile value list.
	 */
	public Tuple3<Percentile, Percentile, Percentile> getQuartiles() {
		Percentile firstQuart, secondQuart, thirdQuart;
		firstQuart = secondQuart = thirdQuart = null;
		
		// If several entries match the same quartile percentage, the last one in list order is
		// kept.
		for (Percentile perct : this) {
			if(Math.abs(perct.percentage - 0.25) < 0.00000000000001) {
				firstQuart = perct;
			}

			if(Math.abs(perct.percentage - 0.5) < 0.00000000000001){
				secondQuart = perct;
			}
			
			if (Math.abs(perct.percentage - 0.75) < 0.00000000000001) {
				thirdQuart = perct;
			}
		}
		
		return new Tuple3<Percentile, Percentile, Percentile>(
				firstQuart,
				secondQuart,
				thirdQuart);
	}
	
	
	/**
	 * Gets the percentiles.
	 * 
	 * @param percentages
	 *            the percentage-list.
	 * @return the percentiles.
	 */
	public PercentileList getPercentiles(List<Double> percentages) {
		// find matched percentile.
		PercentileList result = new PercentileList();

		// The result follows the order of the requested percentages and takes the first matching
		// entry for each. Requests with no match are skipped, and a repeated request adds the same
		// entry again.
		for (Double percentage : percentages) {
			for (Percentile perct : this) {
				if (Math.abs(perct.percentage - percentage) < 0.00000000000001) {
					result.add(perct);
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Gets the approximately results.
	 * 
	 * @return the approximately result list.
	 */
	public PercentileList getApprPercentiles() {
		PercentileList apprList = new PercentileList();
		for (Percentile perct : this) {
			if (!perct.isExact()) {
				apprList.add(perct);
			}
		}

		return apprList;
	}

	/**
	 * Gets the exact results.
	 * 
	 * @return the exact result list.
	 */
	public PercentileList getExactPercentiles() {
		PercentileList exactList = new PercentileList();
		for (Percentile perct : this) {
			if (perct.isExact()) {
				exactList.add(perct);
			}
		}

		return exactList;
	}

	/**
	 * Merge overlapped percentiles.
	 */
	public void mergeOverlappedPercentiles() {
		// Only neighbours are compared, so overlaps are found only when entries are ordered by
		// lower bound. The current entry is widened in place and i stays put, so the widened range
		// is checked against the next neighbour. E.g. [1,3],[2,5],[6,7] becomes [1,5],[6,7].
		int i = 0;
		while (i < size() - 1) {
			Percentile curPerct = get(i);
			Percentile nextPerct = get(i + 1);
			if (nextPerct.lower <= curPerct.upper) {
				curPerct.upper = Math.max(curPerct.upper, nextPerct.upper);
				remove(i + 1);
			} else {
				i++;
			}
		}
	}

	/**
	 * Removes the repeated percentiles.
	 */
	public void removeRepeatedPercentiles() {
		sort();
		int i = 0;
		while (i < size() - 1) {
			Percentile curPerct = get(i);
			Percentile nextPerct = get(i + 1);
			// After sorting this difference is never negative, so each run of near-equal
			// percentages keeps only its first entry.
			if (nextPerct.percentage - curPerct.percentage < 0.00000000000001) {
				remove(i + 1);
			} else {
				i++;
			}
		}
	}

	/**
	 * Sort.
	 */
	public void sort() {
		Collections.sort(this, new Comparator<Percentile>() {
			@Override
			public int compare(Percentile o1, Percentile o2) {
				if (o1.percentage < o2.percentage) {
					return -1;
				} else if (o1.percentage > o2.percentage) {
					return 1;
				} else {
					return 0;
				}
			}
		});
	}

	/**
	 * Merge.
	 * 
	 * @param other
	 *            the input percentileList.
	 */
	public void merge(PercentileList other) {
		for (Percentile perct : other) {
			add(perct);
		}
		// The other list ends up empty, and its entries are now held only by this list.
		other.clear();
		sort();
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(this.size());
		for (Percentile pecert : this) {
			pecert.writeObject(dataOutput);
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		int size = dataInput.readInt();
		// Entries are appended, so any entries already in the list are kept ahead of the read
		// ones.
		for (int i = 0; i < size; i++) {
			Percentile perct = (Percentile)new Percentile().readObject(dataInput);
			this.add(perct);
		}
		return this;
	}

	@Override
	public String toString() {
		return new StringBuilder("PercentileList [toString()=")
				       .append(super.toString())
				       .append("]")
				       .toString();
	}

}
