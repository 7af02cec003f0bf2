package com.qualara.ac.tsdp.computation;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The range (minimum and maximum) of the non-missing values seen, e.g. the normalized times of
 * the records. Both ends are missing until a non-missing value is seen.
 */
public class Range implements ACSerializable {

	protected double min = MissingValue.getMissing();

	protected double max = MissingValue.getMissing();

	public Range() {
	}

	/**
	 * Widens the range to hold value; a missing value leaves it as it is.
	 */
	public void update(double value) {
		if (MissingValue.isMissing(value)) {
			return;
		}
		if (MissingValue.isMissing(min) || value < min) {
			min = value;
		}
		if (MissingValue.isMissing(max) || value > max) {
			max = value;
		}
	}

	/**
	 * Widens the range to hold the other range.
	 */
	public void merge(Range other) {
		if (other != null) {
			update(other.min);
			update(other.max);
		}
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public void setMax(double max) {
		this.max = max;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeDouble(min);
		dataOutput.writeDouble(max);
	}

	@Override
	public Range readObject(DataInput dataInput) throws IOException {
		min = dataInput.readDouble();
		max = dataInput.readDouble();
		return this;
	}

	@Override
	public String toString() {
		return "[" + min + ", " + max + "]";
	}
}
