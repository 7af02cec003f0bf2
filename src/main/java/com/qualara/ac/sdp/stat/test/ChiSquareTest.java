/*
 * Holds the result of a chi-square test: the statistic, its degrees of freedom and the p-value.
 * The values are set at construction or by readObject and read through getters. writeObject and
 * readObject pass the three doubles in the order statistic, degrees of freedom, p-value, and
 * readObject fills this instance in place and returns it. equals and hashCode both work on the raw
 * bit patterns of the doubles.
 */
package com.qualara.ac.sdp.stat.test;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.sdp.i18n.Messages;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ChiSquareTest implements ACSerializable, Cloneable {

	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * The no-argument form sets all three values to missing until readObject or the caller
	 * supplies real ones.
	 */
	public ChiSquareTest() {
		this(MissingValue.getMissing(), MissingValue.getMissing(), MissingValue.getMissing());
	}

	public ChiSquareTest(double chiValue, double freedom, double pValue) {
		this.chiValue = chiValue;
		this.freedom = freedom;
		this.pValue = pValue;
	}

	@Override
	public String toString() {
		return "ChiSquareTest [chiValue=" + chiValue + ", freedom=" + freedom + ", pValue=" + pValue + "]";
	}

	@Override
	public ChiSquareTest clone() {
		ChiSquareTest result = null;
		try {
			// A shallow copy is complete here because every field is a primitive double.
			result = (ChiSquareTest) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new ACException(e, Messages.CLONE_NOT_SUPPORTED, new Object[] {});
		}
		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(chiValue);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(freedom);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(pValue);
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
		ChiSquareTest other = (ChiSquareTest) obj;
		// Comparing bit patterns makes two NaN values equal and keeps 0.0 apart from -0.0, which
		// matches how hashCode combines the same bits.
		if (Double.doubleToLongBits(chiValue) != Double.doubleToLongBits(other.chiValue))
			return false;
		if (Double.doubleToLongBits(freedom) != Double.doubleToLongBits(other.freedom))
			return false;
		if (Double.doubleToLongBits(pValue) != Double.doubleToLongBits(other.pValue))
			return false;
		return true;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeDouble(chiValue);
		dataOutput.writeDouble(freedom);
		dataOutput.writeDouble(pValue);

	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Reads must follow the write order exactly; any other order would swap the fields.
		chiValue = dataInput.readDouble();
		freedom = dataInput.readDouble();
		pValue = dataInput.readDouble();

		return this;
	}

	public double getChiValue() {
		return chiValue;
	}

	public double getFreedom() {
		return freedom;
	}

	public double getpValue() {
		return pValue;
	}

	// Members
	private static final long serialVersionUID = -1655274532320469970L;
	protected double chiValue;
	protected double freedom;
	protected double pValue;
}
