package com.qualara.ac.tsdp.distribution;

/**
 * Creates  {@link DistributionFun} instances
 */
public class DistFunFactory {
	
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	
	/**
	 * Creates {@link DistributionFun} instance using specified params.
	 * @param distMethod the distribution result method identifier
	 * @param handleMethod the distribution type identifier
	 * @return new {@link DistributionFun} instance or <code>null</code>.
	 */
	public static DistributionFun createDistFunction(
			DistributionMethod distMethod, DistributionType handleMethod) {
		
		// Only STEP is supported. Any other method yields null, so callers must check before use.
		// A null method throws NullPointerException in the switch.
		DistributionFun result = null;
		switch (distMethod) {
			case STEP:
				result = new StepDistribution(handleMethod);
				break;

			default:
				result = null;
				break;
		}
		
		return result;
	}
}
