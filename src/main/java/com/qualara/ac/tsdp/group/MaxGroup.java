package com.qualara.ac.tsdp.group;

import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Encapsulates data necessary to calculate maximum.
 */
public class MaxGroup implements GroupFun {
	
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	
	private static final long serialVersionUID = 1L;
	
	/** Dummy frequency weight = 1.0 */
	private static final double FRQ_WGT = 1.0;
	
	/** Maximum value */
	private double max = MissingValue.getMissing();
	
	/** Valid frequency or <code>0.0</code> */
	protected double weight = 0.0;

	/** Resets fields to initial state */
	@Override
	public void reset() {
		max = MissingValue.getMissing();
		weight = 0.0;
	}

	@Override
	public void add(double value) {
		add(value, FRQ_WGT);
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeDouble(max);
		dataOutput.writeDouble(weight);
	}

	@Override
	public MaxGroup readObject(DataInput dataInput) throws IOException {
		// Reads in the same order writeObject writes: max, then weight.
		this.max = dataInput.readDouble(); 
		this.weight = dataInput.readDouble(); 
				
		return this;
	}

	@Override
	public void merge(GroupFun group) {
		MaxGroup maxGroup = (MaxGroup) group;
		// The other maximum is fed in with its whole weight, so weights add. An empty other group
		// has a missing maximum and changes nothing.
		add(maxGroup.max, maxGroup.weight);
	}

	/**
	 * @return the max
	 */
	@Override
	public double getGroupedValue() {
		// Stays missing until a non-missing value is added.
		return max;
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
		temp = Double.doubleToLongBits(max);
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
		MaxGroup other = (MaxGroup) obj;
		if (Double.doubleToLongBits(max) != Double.doubleToLongBits(other.max))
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
		return "MaxGroup [max=" + max + ", weight = " + weight + "]";
	}

	/*
	 * (non-Javadoc)
	 * @see com.qualara.ac.tsdp.group.GroupFun#getSize()
	 */
	@Override
	public long getSize() {
		return 8; //max val 8 bytes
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
		
		// Missing values are skipped and do not add to the weight.
		if(!MissingValue.isMissing(value)) {
			// The first value sets both max and weight, so weight counts only non-missing values.
			// For example, adding 3, missing, 7 gives max 7 and weight 2.
			if(MissingValue.isMissing(max)) {
				max = value;
				weight = frqWgt;
			} else {
				
				if(value > max) max = value;
				weight = weight + frqWgt;
			}
		}
	}
}
