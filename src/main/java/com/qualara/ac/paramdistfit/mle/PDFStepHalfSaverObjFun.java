package com.qualara.ac.paramdistfit.mle;

/**
 * Lets the reducer read the saved step-halving objective values and keep the largest.
 */
public interface PDFStepHalfSaverObjFun {
	/**
	 * accumStats method to provide the reduce procedure with the saved
	 * step-halving objective function values
	 * 
	 * @return
	 */
	public double[] getObjFunStepHalf();

	/**
	 * sets the objective function from the maximum step-halving value
	 */
	public void setObjFunByMaxSH();

}
