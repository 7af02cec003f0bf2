/*
 * Represents a numeric range on the double line whose two ends can each be open or closed. It is
 * built from DataVal bounds (converted with ACUtils.doubleValue) or from raw doubles, and a null
 * DataVal bound becomes infinite on that side. contains tests membership, and merge widens this
 * interval in place to cover an overlapping or touching one. writeObject and readObject stream the
 * four fields in one fixed order that both must keep.
 */
package com.qualara.ac.acmetadata;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class Interval implements ACSerializable, Cloneable {
	private static final long serialVersionUID = -5611103665354472094L;

	private double min;
	private double max;
	/**
	 * With the no-argument constructor both bounds stay 0.0 and both ends stay open, so contains
	 * returns false for every value until bounds are set.
	 */
	private boolean bLowIncluded = false; // lowEnd inclusive
	private boolean bHighIncluded = false; // highEnd inclusive
	
	public Interval() {
		
	}
	
	public Interval(DataVal minVal, DataVal maxVal){
		this(minVal, maxVal, false, false);
	}
	
	
	public Interval(DataVal minVal, DataVal maxVal, boolean lowInc, boolean highInc){
		if(minVal == null)
			min = Double.NEGATIVE_INFINITY;
		else
			min = ACUtils.doubleValue(minVal);
		if(maxVal == null)
			max = Double.POSITIVE_INFINITY;
		else
			max = ACUtils.doubleValue(maxVal);
		bLowIncluded = lowInc;
		bHighIncluded = highInc;
	}
	
	public Interval(double minVal, double maxVal, boolean lowInc, boolean highInc){
		min = minVal;
		max = maxVal;
		bLowIncluded = lowInc;
		bHighIncluded = highInc;
	}
	
	public Interval(DataVal val) {
		if(val == null)
			throw new NullPointerException();
		// Builds the closed single-point interval [v, v], so contains is true only for v itself.
		max = min =  ACUtils.doubleValue(val);
		bLowIncluded = true;
		bHighIncluded = true;
	}
	
	public boolean contains(DataVal val){ 
		if(val == null)
			return false;
		return contains(ACUtils.doubleValue(val));
	}
	
	public boolean contains(double val){
		// Missing values are never contained; this check runs before any comparison.
		if(MissingValue.isMissing(val))
			return false;
		// Closed ends are matched by equality before the strict test: for [1, 2] the value 1
		// passes here, while for (1, 2) the test 1 > 1 fails.
		if(bLowIncluded && min == val)
			return true;
		if(bHighIncluded && max == val)
			return true;
		if(val > min && val < max)
			return true;
	
		return false;
	}
	
	public double getMin(){
		return min;
	}
	
	public void setMin(DataVal minVal){
		// A null argument leaves the bound unchanged, unlike the constructors, which turn a null
		// bound into an infinity.
		if(minVal != null)
			min = ACUtils.doubleValue(minVal);
	}
	
	public double getMax(){
		return max;
	}
	
	public void setMax(DataVal maxVal){
		if(maxVal != null)
			max = ACUtils.doubleValue(maxVal);
	}
	
	public boolean isLowEndIncluded(){
		return bLowIncluded;
	}
	
	public boolean isHighEndIncluded(){
		return bHighIncluded;
	}


	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		
		// The field order here must match readObject exactly.
		dataOutput.writeDouble(min);
		dataOutput.writeDouble(max);
		dataOutput.writeBoolean(bLowIncluded);
		dataOutput.writeBoolean(bHighIncluded);
		
	}

	
	@Override
	public Object readObject(DataInput dataInput) throws IOException {
	
		min = dataInput.readDouble();
		max = dataInput.readDouble();
		bLowIncluded = dataInput.readBoolean();
		bHighIncluded = dataInput.readBoolean();
		// Fills this instance and returns it, rather than creating a new one.
		return this;
	}

	
	@Override
	public Interval clone(){
		try {
			// A shallow copy is enough because all fields are primitives.
			return (Interval)super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new ACException(e, ACMessages.INTERNAL_ERROR);
		}
	}
	
	/**
	 * Merge two intervals if they are overlapping intervals.
	 * If they touch in one point, they are merged only if that point is included in at least one of them.
	 * @param other - interval to merge with this object
	 * @return true if successful
	 */
	public boolean merge (Interval other){
		boolean res = false;
		// Disjoint intervals leave this one untouched; for example, this [3, 5] with other [6, 8]
		// returns false.
		if(other.getMax() < min || other.getMin() > max)
			res = false;
		else if(other.getMax() == min && (other.isHighEndIncluded() || bLowIncluded)){
			if(other.getMax() == other.getMin())
				bLowIncluded =true;
			else 
				bLowIncluded = other.isLowEndIncluded();
			min = other.getMin();
			res = true;
		}
		else if(other.getMax() > min){
			// Other ends inside this interval, so only the low end can grow.
			if(other.getMax() < max){
				//intervals are intersecting
				if(other.getMin() < min){
					min = other.getMin();
					bLowIncluded = other.isLowEndIncluded();
				}
				else if(other.getMin() == min)
					bLowIncluded = bLowIncluded || other.isLowEndIncluded();
				res = true;
			}
			else if(other.getMax() == max){
				//intervals are intersecting
				bHighIncluded = bHighIncluded || other.isHighEndIncluded();
				if(other.getMin() < min){
					min = other.getMin();
					bLowIncluded = other.isLowEndIncluded();
				}
				else if(other.getMin() == min)
					bLowIncluded = bLowIncluded || other.isLowEndIncluded();
				res = true;
			}
			else if(other.getMax() > max){
				// Other reaches past max, so it is merged only if it starts before max or touches
				// max at a closed end; for example, [1, 3) with [3, 6] gives [1, 6].
				if(other.getMin() < max || (other.min == max && (bHighIncluded || other.isLowEndIncluded()))){
					max = other.getMax();
					bHighIncluded = other.isHighEndIncluded();
					if(other.getMin() < min){
						min = other.getMin();
						bLowIncluded = other.isLowEndIncluded();
					}
					else if(other.getMin() == min)
						bLowIncluded = isLowEndIncluded() || other.isLowEndIncluded();
					
					res = true;
				}
			}
		}

		return res;
	}
	
	@Override
	public String toString(){
		// For example, a closed low end and an open high end print as "Interval {[1.0, 2.0)}".
		return "Interval {"+ (bLowIncluded ? "[" : "(") + min + ", " + max + (bHighIncluded ? "]" : ")") + "}";
	}

}
