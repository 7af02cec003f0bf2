/*
 * Keeps a weighted running mean in two doubles and updates it incrementally, so no values are
 * stored. add gives each value weight 1, merge folds another group in as one value weighted by its
 * count, and writeObject and readObject carry the two fields in a matching order.
 */
package com.qualara.ac.tsdp.group;

import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Data to calculate <code>mean</code> with Knuth/Welford algorithm
 */
public class MeanGroup implements GroupFun {

	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	
	private static final long serialVersionUID = 1L;
	
	/** Dummy frequency weight = 1.0 */
	private static final double FRQ_WGT = 1.0;
	
	/** Mean value */
	protected double mean = MissingValue.getMissing();
	
	/** Number of observations processed*/
	protected double weight = 0.0;
		
	/** Resets fields to initial state */
	@Override
	public void reset() {
		mean = MissingValue.getMissing();
		weight = 0.0;
	}

	@Override
	public void add(double value) {
		add(value, FRQ_WGT);
	}

	/**
	 * @return the mean
	 */
	@Override
	public double getGroupedValue() {
		return mean;
	}
	
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		
		dataOutput.writeDouble(mean);
		dataOutput.writeDouble(weight);
	}

	@Override
	public MeanGroup readObject(DataInput dataInput) throws IOException {

		// Reads in place and returns this; the order must match writeObject.
		this.mean = dataInput.readDouble(); 
		this.weight = dataInput.readDouble(); 
				
		return this;
	}

	@Override
	public void merge(GroupFun group) {
		MeanGroup meanGroup = (MeanGroup) group;
		add(meanGroup.mean, meanGroup.weight);
	}

	/**
	 * The first non-missing value sets mean and weight directly. After that, weight grows first
	 * because the shift divides by the new total. Example: mean 2, weight 1, add 5 gives weight 2,
	 * mean 2+1*3/2=3.5. Merging a group with mean 6 and weight 2 then gives weight 4, mean
	 * 3.5+2*2.5/4=4.75, the mean of 2, 5, 6, 6.
	 */
	private void add(double value, double frqWgt) {
		
		// Missing values are skipped, so merging an empty group changes nothing.
		if(!MissingValue.isMissing(value)) {
			if(MissingValue.isMissing(mean)) {
				mean = value;
				weight = frqWgt;
			} else {
				
				weight = weight + frqWgt;
				mean = mean + frqWgt * (value-mean)/weight;  
			}
		}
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
		temp = Double.doubleToLongBits(mean);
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
		MeanGroup other = (MeanGroup) obj;
		if (Double.doubleToLongBits(mean) != Double.doubleToLongBits(other.mean))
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
		return "MeanGroup [mean=" + mean + ", weight=" + weight + "]";
	}

	/*
	 * (non-Javadoc)
	 * @see com.qualara.ac.tsdp.group.GroupFun#getSize()
	 */
	@Override
	public long getSize() {
		return 16; //mean +weight = 16 bytes
	}

	/*
	 * (non-Javadoc)
	 * @see com.qualara.ac.tsdp.group.GroupFun#getFrequency()
	 */
	@Override
	public double getFrequency() {
		
		// Counts only non-missing values added, directly or through merge.
		return weight;
	}
}
