package com.qualara.ac.actimeseries.datetime.detect.samples;

import com.qualara.ac.acbase.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Represents a captured sample
 */
public class TimeSample implements ACSerializable {

	private static final long serialVersionUID = 2871643736011484984L;

	private SampleValue value;

	/**
	 * Total count for the value. It changes only through accumCount, by whatever amount is passed.
	 */
	private double count;

	public String copyright() {
		return "Copyright Acme Software 2011"; //$NON-NLS-1$
	}

	/**
	 * Instantiates a new {@link TimeSample} instance.
	 * 
	 * @param sampleVal
	 *            The sample value.
	 * @param count
	 *            The count.
	 */
	public TimeSample(SampleValue sampleVal, double count) {
		this.value = sampleVal;
		this.count = count;
	}

	/**
	 * Empty instance for {@link ACSerializable} support
	 */
	public TimeSample() {

	}

	/**
	 * Returns the sample value
	 * 
	 * @return The sample value
	 */
	public SampleValue getSampleValue() {
		return value;
	}

	/**
	 * Returns the count
	 * 
	 * @return The count for the sample
	 */
	public double getCount() {
		return count;
	}

	/**
	 * Accumulates the count for the sample
	 * 
	 * @param count
	 *            The count to add
	 */
	public void accumCount(double count) {
		// There are no checks here. MinNSamples drops null values, missing counts and negative
		// counts before calling.
		this.count += count;
	}

	/**
	 * The value goes first with its presence flag, then the count. readObject reads them in the
	 * same order.
	 */
	public void writeObject(DataOutput dataOutput) throws IOException {
		SampleValueUtil.writeObject(value, dataOutput);
		dataOutput.writeDouble(count);
	}

	public TimeSample readObject(DataInput dataInput) throws IOException {
		this.value = SampleValueUtil.readObject(dataInput);
		this.count = dataInput.readDouble();

		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		// The count is part of hashCode and equals, so both change after accumCount. Two samples
		// of one value with different counts are not equal.
		temp = Double.doubleToLongBits(count);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((value == null) ? 0 : value.hashCode());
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
		TimeSample other = (TimeSample) obj;
		if (Double.doubleToLongBits(count) != Double.doubleToLongBits(other.count))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "TimeSample [value=" + value + ", count=" + count + "]";
	}

}
