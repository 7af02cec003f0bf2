package com.qualara.ac.actimeseries.datetime;

import com.qualara.math.MissingValue;

import java.util.List;

/**
 * Packs a list of cyclic components into one number like mixed-radix digits. Component 0 is the
 * most significant and is not bounded. Each later component multiplies what came before by its own
 * period, so with a last period of 24 the result is encode(c0)*24 + encode(c1).
 */
public class CyclicsEncoder {
	private List<CyclicValidRange> validRangeList;
	
	public CyclicsEncoder(List<CyclicValidRange> validRangeList) {
		this.validRangeList = validRangeList;
	}
	
	/**
	 * Resets the last aggreLevel components to their range minimum and packs the result again. A
	 * missing time returns missing. aggreLevel must not exceed the number of ranges, or the list
	 * lookup throws.
	 */
	public double floorTime(double time, int aggreLevel) {
		double[] cyclics = decode(time);
		if (cyclics == null) {
			return MissingValue.getMissing();
		}
		int size = validRangeList.size();
		for (int i = 0; i < aggreLevel; i++) {
			CyclicValidRange range = validRangeList.get(size - 1 - i);
			cyclics[size - 1 - i] = range.getMin(); 
		}
		
		return encode(cyclics);
	}	
	
	
	/**
	 * encode an array of cyclic values into one integer
	 * 
	 * @param cyclicValues, the values of each cyclic component
	 * @return the encoded integer value
	 */
	public double encode(double[] cyclicValues) {
		double result = MissingValue.getMissing();
		
		// There must be exactly one value per range.
		if (validRangeList.size() != cyclicValues.length) {
			throw new IllegalArgumentException();
		}
		
		
		for (int i = 0; i < cyclicValues.length; i++) {
			CyclicValidRange range = validRangeList.get(i);
			// The leading component is neither range-checked nor scaled, so it can grow without
			// limit.
			if (i == 0) {
				result = range.encode(cyclicValues[i]);
			}
			else {
				// One invalid trailing component makes the whole result missing.
				if (!range.isValid(cyclicValues[i])) {
					result = MissingValue.getMissing();
					break;
				}
				result *= range.getPeriod();
				result += range.encode(cyclicValues[i]);			
			}
		}
			
		return result;
	}
	
	
	/**
	 * encode an array of cyclic values into one integer, scaling the result
	 * by the periods of the last aggreLevel components
	 * 
	 * @param cyclicValues, the values of each leading cyclic component
	 * @return the encoded integer value
	 */
	public double encode(double[] cyclicValues, int aggreLevel) {
		double result = MissingValue.getMissing();
		
		if (validRangeList.size() != cyclicValues.length + aggreLevel) {
			throw new IllegalArgumentException();
		}
		
		
		for (int i = 0; i < cyclicValues.length; i++) {
			CyclicValidRange range = validRangeList.get(i);
			if (i == 0) {
				result = range.encode(cyclicValues[i]);
			}
			else {
				if (!range.isValid(cyclicValues[i])) {
					result = MissingValue.getMissing();
					break;
				}
				result *= range.getPeriod();
				result += range.encode(cyclicValues[i]);			
			}
		}
		
		// Multiplying by the trailing periods gives the same number as encode with those
		// components encoded as zero.
		for (int i = validRangeList.size() - 1; i >= validRangeList.size() - aggreLevel; i--) {
			CyclicValidRange range = validRangeList.get(i);
			result *= range.getPeriod();
		}
			
		return result;
	}
	
	
	/**
	 * return an array of cyclic values by decoding the given integer value
	 * 
	 * @param value the encoded value
	 * @return the cyclic values, or null if the value is missing
	 */
	public double[] decode(double value) {
		double[] result = null;

		if (!MissingValue.isMissing(value)) {
			result = new double[validRangeList.size()];
			
			// The cast truncates any fractional part toward zero.
			long lVal = (long)value;
	
			for (int i = validRangeList.size() - 1; i >= 0; i--) {
				
				CyclicValidRange range = validRangeList.get(i);
				
				// Component 0 takes whatever remains after the trailing periods have been divided
				// out.
				if (i == 0) {
					result[i] = range.decode(lVal);
				}
				else {
					result[i] = range.decode(lVal % range.getPeriod());
					lVal /= range.getPeriod();
				}
			}
		}
		
		return result;
	}
}
