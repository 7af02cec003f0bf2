package com.qualara.ac.tsdp.distribution;

/**
 * Encapsulates distribution parameters
 */
public class DistributionParams {
	
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	
	/** Output distribution count for each point after transformation*/
	protected int[] distLenEachPoint;
	
	/** The total length of distribution */
	protected int totalLength = 0;
	
	/**
	 * @param distLenEachPoint output distribution count for each point
	 */
	public DistributionParams(int[] distLenEachPoint) {
		// The array is kept by reference, not copied.
		this.distLenEachPoint = distLenEachPoint;
		// The total is summed once here, so later edits to the array do not change it. For
		// example, {2, 3, 1} gives 6. A null array throws.
		totalLength = 0;
		for(int len : distLenEachPoint) 
			totalLength += len; 
		
	}

	/**
	 * @return Output distribution count for each point after transformation
	 */
	public int[] getDistLenEachPoint() {
		
		return distLenEachPoint;
	}
	
	/**
	 * @return the total length of distribution
	 */
	public int getTotalLength() {
		
		return totalLength;
	}
}
