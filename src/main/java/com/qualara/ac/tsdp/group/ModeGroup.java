/*
 * Tracks the weighted frequency of each distinct value to find the most frequent one. add and
 * merge accumulate weights into a map keyed by value. getGroupedValue scans that map on every call
 * and breaks ties among equally weighted values with a fixed-seed random pick, so results repeat.
 * The map and a running total weight are serialized in a matching order.
 */
package com.qualara.ac.tsdp.group;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Encapsulates data necessary to calculate mode. If there are more than one mode 
 * pseudo-random number generator will choose it
 */
public class ModeGroup implements GroupFun {
		
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	private static final long serialVersionUID = 1L;
	
	/** Holds distinct values and their weights */
	protected HashMap<Double, Double> valuesMap = new HashMap<Double, Double>();
	
	/** Current mode weight */
	protected double modeWeight = 0.0;
	
	/** Resets fields to initial state */
	@Override
	public void reset() {
		valuesMap.clear();
		modeWeight = 0.0;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		
		// The order must match readObject: map first, then the total weight.
		ACSerializationUtils.writeHashMapByDouble2Double(valuesMap, dataOutput);
		dataOutput.writeDouble(modeWeight);
	}

	@Override
	public ModeGroup readObject(DataInput dataInput) throws IOException {
		
		valuesMap = ACSerializationUtils.readHashMapByDouble2Double(dataInput);
		modeWeight = dataInput.readDouble();
	
		return this;
	}

	@Override
	public void add(double value) {
		add(value, 1.0);
	}

	@Override
	public void merge(GroupFun group) {
		
		ModeGroup modeGroup = (ModeGroup) group;
		// Each distinct value of the other group is re-added with its accumulated weight, so both
		// the per-value weights and the total add up.
		for(Map.Entry<Double, Double> entry : modeGroup.valuesMap.entrySet())
			add(entry.getKey(), entry.getValue());
	}

	/* (non-Javadoc)
	 * @see com.qualara.ac.tsdp.group.GroupFun#getGroupedValue()
	 */
	@Override
	public double getGroupedValue() {
		
		List<Double> dList = new ArrayList<Double>();
		
		double maxWeight = 0.0;		
		// Collects every value that shares the highest weight seen so far; a strictly higher
		// weight restarts the list. Because the scan starts at 0.0, an entry with weight exactly
		// 0.0 also joins the list until a positive weight appears.
		for(Map.Entry<Double, Double> entry : valuesMap.entrySet()) {
			
			if(entry.getValue() > maxWeight) {
				dList.clear();
				dList.add(entry.getKey());
				maxWeight = entry.getValue();
			} else if(entry.getValue() == maxWeight) {
				
				dList.add(entry.getKey());
			}
		}
		
		// An empty map yields the missing value.
		double result = MissingValue.getMissing();
		if(dList.size() == 1) {
			result = dList.get(0);
		} else if(dList.size() > 1) {			
			// Sorting first removes any dependence on HashMap iteration order, and the fixed seed
			// makes the pick from a given tie set repeatable. Example: weights {1.0:2, 3.0:2,
			// 4.0:1} give candidates [1.0, 3.0], and one of them is returned.
			Random random = new Random(12345L);
			Collections.sort(dList);
			result = dList.get(random.nextInt(dList.size()));			
		} 
		
		return result;
	}
	
	/**
	 * Adds value weighted by <code>frqWgt</code><br>
	 * @param value the value to be added
	 * @param frqWgt the frequency weight of the value
	 */
	private void add(double value, double frqWgt) {
		
		if(!MissingValue.isMissing(value)) {
			// Keys are boxed Doubles compared with Double.equals, so 0.0 and -0.0 form separate
			// entries.
			Double weight = valuesMap.get(value);
			if(weight != null) {
				valuesMap.put(value, weight + frqWgt);
			} else {
				valuesMap.put(value, frqWgt);
			}
			// modeWeight becomes the total weight of all non-missing values, not the weight of the
			// mode: adding 2, 2, 5 gives 3.0.
			if(modeWeight == 0.0) 
				modeWeight = frqWgt;
			else 
				modeWeight = modeWeight + frqWgt;		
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
		result = prime * result
				+ ((valuesMap == null) ? 0 : valuesMap.hashCode());
		long temp;
		temp = Double.doubleToLongBits(modeWeight);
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
		ModeGroup other = (ModeGroup) obj;
		if (valuesMap == null) {
			if (other.valuesMap != null)
				return false;
		} else if (!valuesMap.equals(other.valuesMap))
			return false;
		if (Double.doubleToLongBits(modeWeight) != Double
				.doubleToLongBits(other.modeWeight))
			return false;
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "ModeGroup [valuesMap=" + valuesMap 
				+ ", weight = " + modeWeight + "]";
	}

	/*
	 * (non-Javadoc)
	 * @see com.qualara.ac.tsdp.group.GroupFun#getSize()
	 */
	@Override
	public long getSize() {
		return valuesMap.size()*20; //20 bytes per entry
	}

	/*
	 * (non-Javadoc)
	 * @see com.qualara.ac.tsdp.group.GroupFun#getFrequency()
	 */
	@Override
	public double getFrequency() {
		
		return modeWeight;
	}
}
