/*
 * Describes a discrete cyclic range of integers from min to max stepped by increment, and maps
 * values in it to zero-based positions and back. encode first checks isValid, so missing,
 * non-integer or out-of-range input yields the missing value, while decode reverses the mapping
 * without any check. When min is Integer.MIN_VALUE, as with the no-argument constructor, both
 * methods skip the min offset. writeObject and readObject stream min, max and increment in that
 * order.
 */
package com.qualara.ac.actimeseries.datetime;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.Power;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * 
 * This class is used for represent valid range for cyclic time series. A cyclic valid range uses a discrete numerical value
 * to represent the time unit and can be represented by a triple <min,max,increment> For example, use {@link CyclicValidRange}
 * to represent minute of hour is [0,59,1].
 * Note: by default, the minimum is MININT
 */
public class CyclicValidRange implements ACSerializable, Cloneable {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private static final long serialVersionUID = -1217448551836470595L;

	private int min;
	private int max;

	private int increment = 1;

	public CyclicValidRange() {
		this(Integer.MIN_VALUE, Integer.MAX_VALUE, 1);
	}

	public CyclicValidRange(int min, int max) {
		this(min, max, 1);
	}

	/**
	 * Only this constructor rejects min greater than max; both setters assign their arguments
	 * unchecked.
	 */
	public CyclicValidRange(int min, int max, int increment) {
		if (min > max) {
			throw new IllegalArgumentException();
		}
		setMinMax(min, max, increment);
	}

	public void setMinMax(int min, int max, int increment) {
		this.min = min;
		this.max = max;
		this.increment = increment;
	}

	/**
	 * Derives max from the number of positions, for example offset 0, period 60 and increment 1
	 * give max 59.
	 */
	public void setOffsetPeriod(int offset, int period, int increment) {
		this.min = offset;
		this.increment = increment;
		this.max = offset + (period - 1) * increment;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(min);
		dataOutput.writeInt(max);
		dataOutput.writeInt(increment);
	}

	@Override
	public CyclicValidRange readObject(DataInput dataInput) throws IOException {
		// Reads the fields in the same order writeObject writes them, overwriting this instance in
		// place.
		min = dataInput.readInt();
		max = dataInput.readInt();
		increment = dataInput.readInt();
		return this;
	}

	public int getMin() {
		return min;
	}

	public int getIncrement() {
		return increment;
	}

	public int getPeriod() {
		// Uses integer division, so [0,10,4] gives 10/4+1 = 3 positions: 0, 4 and 8.
		return (max - min) / increment + 1;
	}

	public double encode(double value) {
		double result = MissingValue.getMissing();
		if (isValid(value)) {
			if (min == Integer.MIN_VALUE) {
				result = (long) value / increment;
			} else {
				// For the range [10,20,2], the value 14 encodes to (14-10)/2 = 2.
				result = ((long) value - min) / increment;
			}
		}
		return result;
	}

	public double decode(double value) {
		double result = MissingValue.getMissing();
		if (min == Integer.MIN_VALUE) {
			result = value * increment;
		} else {
			// Inverse of encode: for [10,20,2], position 2 decodes to 10 + 2*2 = 14.
			result = min + (long) value * increment;
		}
		return result;
	}

	public boolean isValid(double value) {
		boolean result = false;
		if (!MissingValue.isMissing(value) && Power.isInteger(value)) {
			if (value >= min && value <= max)
				result = true;
		}
		return result;
	}

	public int getMax() {
		return max;
	}

	@Override
	public CyclicValidRange clone() {
		try {
			// A shallow copy is enough because every field is a primitive int.
			CyclicValidRange result = (CyclicValidRange) super.clone();
			return result;
		} catch (CloneNotSupportedException e) {
			throw new ACException(ACMessages.INTERNAL_ERROR, e);
		}
	}
}
