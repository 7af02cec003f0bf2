/*
 * Builds a variance matrix as a fresh copy of constantPart plus a per-call term; compute only
 * reads constantPart and Fcmj.
 */
package com.qualara.ac.stc.statistics;

import com.qualara.math.matrix.DenseSymMatrix;

public class STCVariance {
	public String copyright(){
		return "Copyright Acme Analytics 2011";
	}
	
	private DenseSymMatrix constantPart = null;
	
	/**
	 * construction
	 * @param constantPart  means theFcj in the formula
	 */
	public STCVariance(DenseSymMatrix constantPart){
		this.constantPart = constantPart;
	}
	
	/**
	 * get the variance 
	 * @param Fcmj
	 * @return
	 */
	public DenseSymMatrix compute(DenseSymMatrix Fcmj){
		DenseSymMatrix result = null;
		
		result = new DenseSymMatrix(constantPart.getNRows());
		System.arraycopy(constantPart.getMatrix(), 0, result.getMatrix(), 0, result.getMatrix().length);
		// Adds the packed storage element by element, so Fcmj must have the same dimension as
		// constantPart.
		for(int i=0; i<result.getMatrix().length; i++){
			result.getMatrix()[i] += Fcmj.getMatrix()[i];
		}
		
		return result;
	}
}
