package com.qualara.ac.tsdp.distribution;

import com.qualara.ac.actimeseries.meta.SeriesID;
import com.qualara.ac.tsdp.transformation.Transformation;

/**
 * Transforms values using {@link DistributionFun}
 */
public class DistributionTransformation implements Transformation {
	
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	
	/** Distribution parameters */
	protected DistributionParams params;
	
	/** Distribution result buffer */
	protected double[] result = null;
	
	/** The distribution function */
	private DistributionFun distributionFun;
	
	/**
	 * Constructor<br>
	 * Creates new instance using specified params
	 * @param params the distribution parameters
	 * @param distMethod the distribution result method identifier
	 * @param handleMethod the distribution type identifier
	 */
	public DistributionTransformation(DistributionParams params, DistributionMethod distMethod, DistributionType handleMethod) {
		this.params = params;
		distributionFun = DistFunFactory.createDistFunction(distMethod, handleMethod);
		// The buffer is sized once from the total length and is reused by every apply call.
		result = new double[params.getTotalLength()];
	}

	@Override
	public double[] apply(SeriesID id, double[] input) {

		if(input == null) return null;
		
		int curPoint = 0;
		// Each input point i expands into distLenEachPoint[i] consecutive slots. With lengths {2,
		// 3}, input[0] fills slots 0-1 and input[1] fills slots 2-4. Input longer than the lengths
		// array throws.
		for(int i = 0; i < input.length; i++) {
			
			int newLen = params.getDistLenEachPoint()[i]; 
			double[] distVals = distributionFun.apply(input[i], newLen);
			for(int j = 0; j < newLen; j++) {

				result[j+curPoint] = distVals[j];
			}
			curPoint += newLen;
		}
		
		// The same buffer is returned on every call, so callers must copy it before calling again.
		return result;
	}
}
