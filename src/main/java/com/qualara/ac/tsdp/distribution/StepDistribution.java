package com.qualara.ac.tsdp.distribution;

/**
 * Distribution function which fills the distribution point either with same value as the input or 
 * with even summed values 
 */
public class StepDistribution implements DistributionFun {

	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	
	/** Distribution function type */
	protected DistributionType type;
	
	/** Distribution results */
	protected double[] result;

	/**
	 * Constructor<br> 
	 * Creates new distribution function instance.
	 * @param type distribution function type
	 */
	public StepDistribution(DistributionType type) {
		
		this.type = type;
	}
	
	@Override
	public double[] apply(double input, int len) {
		
		// The buffer only grows. It may be longer than len, and only the first len entries hold
		// this call's values.
		if(this.result == null) {
			this.result = new double[len];
		} else if (this.result.length < len) {
			this.result = new double[len];
		}
				
		switch (type) {
			case MEAN:
				for(int i = 0; i<len; i++) 
					result[i] = input;
				break;
			case SUM:
				// SUM spreads the input evenly. For example, 6 over 3 points gives 2 each.
				double meanVal = input/len;
				for(int i = 0; i<len; i++) 
					result[i] = meanVal;
				break;
			default:
				break;
		}
		
		// The returned array is internal and is overwritten on the next call.
		return result;
	}
}
