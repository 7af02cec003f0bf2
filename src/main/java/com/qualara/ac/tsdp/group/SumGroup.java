package com.qualara.ac.tsdp.group;

import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Encapsulates data necessary to calculate the sum over the series.
 */
public class SumGroup implements GroupFun {
	
	
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	
	private static final long serialVersionUID = 1L;
	
	/** Dummy frequency weight = 1.0 */
	private static final double FRQ_WGT = 1.0;
	
	/** Sum of values */
	protected double sumOfValues = MissingValue.getMissing();
	
	/** Valid frequency or <code>0.0</code> */
	protected double weight = 0.0;
	
	/** Resets fields to initial state */
	@Override
	public void reset() {
		sumOfValues = MissingValue.getMissing();
		weight = 0.0;
	}

	@Override
	public void add(double value) {
		add(value, FRQ_WGT);
	}

	/* (non-Javadoc)
	 * @see com.qualara.ac.tsdp.group.GroupFun#getGroupedValue()
	 */
	@Override
	public double getGroupedValue() {
		// Missing rather than 0 when no non-missing value has been added.
		return sumOfValues;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		
		dataOutput.writeDouble(sumOfValues);
		dataOutput.writeDouble(weight);
	}

	@Override
	public SumGroup readObject(DataInput dataInput) throws IOException {

		// Reads in the same order writeObject writes: sum, then weight.
		this.sumOfValues = dataInput.readDouble(); 
		this.weight = dataInput.readDouble(); 
				
		return this;
	}

	@Override
	public void merge(GroupFun group) {
		
		SumGroup sumGroup = (SumGroup) group;
		// The other sum is added as a single value carrying the other's weight, so both sums and
		// weights add. An empty other group is ignored.
		add(sumGroup.sumOfValues, sumGroup.weight);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(sumOfValues);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(weight);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SumGroup other = (SumGroup) obj;
		if (Double.doubleToLongBits(sumOfValues) != Double
				.doubleToLongBits(other.sumOfValues))
			return false;
		if (Double.doubleToLongBits(weight) != Double
				.doubleToLongBits(other.weight))
			return false;
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "SumGroup [sumOfValues=" + sumOfValues + ", weight = " + weight
				+ "]";
	}

	/*
	 * (non-Javadoc)
	 * @see com.qualara.ac.tsdp.group.GroupFun#getSize()
	 */
	@Override
	public long getSize() {
		return 8; //sumOfValues 8 bytes
	}

	/*
	 * (non-Javadoc)
	 * @see com.qualara.ac.tsdp.group.GroupFun#getFrequency()
	 */
	@Override
	public double getFrequency() {
		
		return weight;
	}

	/**
	 * Adds value weighted by <code>frqWgt</code><br>
	 * @param value the value to be added
	 * @param frqWgt the frequency weight of the value
	 */
	private void add(double value, double frqWgt) {
		
		// Missing values change neither the sum nor the weight.
		if(!MissingValue.isMissing(value)) {
			// The first value replaces the missing start instead of being added to it. For
			// example, adding 4, missing, 5 gives sum 9 and weight 2.
			if(MissingValue.isMissing(sumOfValues)) {
				sumOfValues = value;
				weight = frqWgt;
			} else {				
				// The value is added once whatever frqWgt is. This is what merge relies on, since
				// it passes a ready-made sum.
				sumOfValues = sumOfValues + value;
				weight = weight + frqWgt;
			}
		}
	}
}
