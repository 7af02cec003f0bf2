package com.qualara.ac.ppm.mr.refitarmodel;

import com.qualara.ac.ppm.mr.estimatecovariance.EstimateCovMapResult;
import com.qualara.datarecord.RealVal;

/**
 * This class processes the data in mapper, takes <code>Rec</code> and records
 * <code>Q</code> as input data, and emits with the <code>loc</code> and
 * <code>time</code> of <code>Rec</code>.
 * 
 */
public class RefitArModelMapResult extends EstimateCovMapResult {

	/**
	 * Value used for missing records.
	 * 
	 * @return Value for initialization.
	 */
	protected RealVal getMissRealVal() {
		return new RealVal(0.0);
	}
}
