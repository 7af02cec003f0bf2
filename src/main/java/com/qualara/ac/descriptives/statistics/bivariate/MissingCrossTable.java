/*
 * Tallies weighted counts of how often each of two values is missing or present, adding to exactly
 * one of four cells per update call, and combines tables from separate passes by adding them cell
 * by cell. The total and the missing share are summed from the cells each time they are asked for,
 * so nothing is cached. The four cells are written and read as doubles in one fixed order.
 * getMirroredObject swaps the roles of the two variables, so a table built for (A, B) can answer
 * for (B, A).
 */
package com.qualara.ac.descriptives.statistics.bivariate;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.descriptives.base.Mirrorable;
import com.qualara.ac.descriptives.i18n.Messages;
import com.qualara.ac.descriptives.statistics.MRBivariateStatistics;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * Weighted counts of the four missing/valid combinations of a pair of
 * variables (A, B).
 */
public class MissingCrossTable implements MRBivariateStatistics,
		ACSerializable, Cloneable, Mirrorable {

	private static final long serialVersionUID = -7499462748648357046L;

	/**
	 * Each cell is a sum of frequency weights, so it is a double and starts at 0.0.
	 */
	protected double AMissBValidCount;
	protected double AMissBMissCount;
	protected double AValidBMissCount;
	protected double AValidBValidCount;

	/**
	 * Returns a fraction, not a value scaled to 100. Cells of 1, 1 and 1 missing with 7
	 * valid-valid give 3 / 10 = 0.3, and an empty table gives 0.0 / 0.0, which is NaN.
	 */
	public double getMissingPercentage() {
		double missCount = AMissBMissCount + AMissBValidCount + AValidBMissCount;
		return missCount / (missCount + AValidBValidCount);
	}

	public double getTotalCount() {
		return AMissBMissCount + AMissBValidCount + AValidBMissCount
				+ AValidBValidCount;
	}

	@Override
	public void update(double val1, double val2, double freqWgt) {

		// For example, val1 missing and val2 = 3.0 with weight 2 adds 2 to AMissBValidCount.
		if (MissingValue.isMissing(val1) && MissingValue.isMissing(val2)) {
			AMissBMissCount += freqWgt;
		} else if (MissingValue.isMissing(val1)
				&& !MissingValue.isMissing(val2)) {
			AMissBValidCount += freqWgt;
		} else if (!MissingValue.isMissing(val1) && MissingValue.isMissing(val2)) {
			AValidBMissCount += freqWgt;
		} else {
			AValidBValidCount += freqWgt;
		}
	}

	@Override
	public void merge(MRBivariateStatistics other) {
		// The argument must be a MissingCrossTable or the cast throws ClassCastException. Its
		// cells are only read here.
		MissingCrossTable stat = (MissingCrossTable) other;
		AMissBMissCount += stat.AMissBMissCount;
		AMissBValidCount += stat.AMissBValidCount;
		AValidBMissCount += stat.AValidBMissCount;
		AValidBValidCount += stat.AValidBValidCount;
	}
	
	@Override
	public void merge(List<? extends MRBivariateStatistics> otherList) {
		// An empty list leaves the table unchanged.
		for (MRBivariateStatistics other: otherList) {
			merge(other);
		}
	}

	@Override
	public MissingCrossTable getDerivedStatistics() {
		// The table is its own derived result, so callers get this same instance and see later
		// updates through it.
		return this;
	}

	@Override
	public MissingCrossTable clone() throws CloneNotSupportedException {
		MissingCrossTable result = null;
		try {
			// With only double fields, the shallow copy from super.clone is complete. The checked
			// exception is rethrown as ACException.
			result = (MissingCrossTable) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new ACException(Messages.CLONE_NOT_SUPPORTED);
		}
		return result;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// This order is the stream format. readObject reads in the same order, so the two methods
		// must change together.
		dataOutput.writeDouble(AMissBMissCount);
		dataOutput.writeDouble(AMissBValidCount);
		dataOutput.writeDouble(AValidBMissCount);
		dataOutput.writeDouble(AValidBValidCount);

	}

	@Override
	public MissingCrossTable readObject(DataInput dataInput) throws IOException {
		AMissBMissCount = dataInput.readDouble();
		AMissBValidCount = dataInput.readDouble();
		AValidBMissCount = dataInput.readDouble();
		AValidBValidCount = dataInput.readDouble();
		return this;
	}

	@Override
	public MissingCrossTable getMirroredObject() {
		// The two mixed cells trade places and both diagonal cells stay. AMissBValid 3 and
		// AValidBMiss 5 become 5 and 3 in the result, and the source table is not changed.
		MissingCrossTable result = new MissingCrossTable();
		result.AMissBMissCount = AMissBMissCount;
		result.AMissBValidCount = AValidBMissCount;
		result.AValidBMissCount = AMissBValidCount;
		result.AValidBValidCount = AValidBValidCount;
		return result;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		// Doubles are hashed by bit pattern to match equals. As a result, NaN equals NaN, while
		// 0.0 and -0.0 differ.
		temp = Double.doubleToLongBits(AMissBMissCount);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(AMissBValidCount);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(AValidBMissCount);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(AValidBValidCount);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MissingCrossTable other = (MissingCrossTable) obj;
		if (Double.doubleToLongBits(AMissBMissCount) != Double
				.doubleToLongBits(other.AMissBMissCount))
			return false;
		if (Double.doubleToLongBits(AMissBValidCount) != Double
				.doubleToLongBits(other.AMissBValidCount))
			return false;
		if (Double.doubleToLongBits(AValidBMissCount) != Double
				.doubleToLongBits(other.AValidBMissCount))
			return false;
		if (Double.doubleToLongBits(AValidBValidCount) != Double
				.doubleToLongBits(other.AValidBValidCount))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return "MissingCrossTable [AMissBValidCount=" + AMissBValidCount
				+ ", AMissBMissCount=" + AMissBMissCount + ", AValidBMissCount="
				+ AValidBMissCount + ", AValidBValidCount=" + AValidBValidCount
				+ "]";
	}
	public double getAMissBValidCount() {
		return AMissBValidCount;
	}

	public double getAMissBMissCount() {
		return AMissBMissCount;
	}

	public double getAValidBMissCount() {
		return AValidBMissCount;
	}

	public double getAValidBValidCount() {
		return AValidBValidCount;
	}
	

}
