package com.qualara.ac.tsdp.group;

import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Encapsulates data necessary to calculate minimum.
 */
public class MinGroup implements GroupFun {

	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	
	private static final long serialVersionUID = 1L;
	
	/** Dummy frequency weight = 1.0 */
	private static final double FRQ_WGT = 1.0;
	
	/** Minimum value */
	private double min = MissingValue.getMissing();
	
	/** Valid frequency or <code>0.0</code> */
	protected double weight = 0.0;

	/** Resets fields to initial state */
	@Override
	public void reset() {
		min = MissingValue.getMissing();
		weight = 0.0;
	}
	
	@Override
	public void add(double value) {
		add(value, FRQ_WGT);		
	}

	/**
	 * @return the min
	 */
	@Override
	public double getGroupedValue() {
		// Stays missing until a non-missing value is added.
		return min;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		
		dataOutput.writeDouble(min);
		dataOutput.writeDouble(weight);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		
		// Reads in the same order writeObject writes: min, then weight.
		this.min = dataInput.readDouble(); 
		this.weight = dataInput.readDouble(); 
				
		return this;
	}
	
	@Override
	public void merge(GroupFun group) {
		MinGroup minGroup = (MinGroup) group;
		// The other minimum is fed in with its whole weight, so weights add. An empty other group
		// has a missing minimum and is ignored.
		add(minGroup.min, minGroup.weight);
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
		temp = Double.doubleToLongBits(min);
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
		MinGroup other = (MinGroup) obj;
		if (Double.doubleToLongBits(min) != Double.doubleToLongBits(other.min))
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
		return "MinGroup [min=" + min + ", weight = " + weight + "]";
	}

	/*
	 * (non-Javadoc)
	 * @see com.qualara.ac.tsdp.group.GroupFun#getSize()
	 */
	@Override
	public long getSize() {
		return 8; //min val 8 bytes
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
		
		// Missing values are skipped and leave the weight unchanged.
		if(!MissingValue.isMissing(value)) {
			// The first value sets both min and weight, so weight counts only non-missing values.
			// For example, adding 5, missing, 2 gives min 2 and weight 2.
			if(MissingValue.isMissing(min)) {
				min = value;
				weight = frqWgt;
			} else {
				
				if(value < min) min = value;
				weight = weight + frqWgt;
			}
		}
	}
}
