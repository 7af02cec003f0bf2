package com.qualara.ac.tcm.score.model;

import com.qualara.ac.actimeseries.meta.FieldID;

/**
 * class to store model predictor and its parameters for TCM/AR/VAR models
 * 
 *
 */
public class Predictor {
	/**
	 * permission statemet
	 */
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * variable name
	 */
	private FieldID name = null;
	
	/**
	 * maxlag of the variable
	 */
	private int maxLag = 0;
	
	/**
	 * the beta parameters defined the predictor
	 */
	private double [] betas = null;
	
	/**
	 * is beta parameter ordered from oldest to newest
	 */
	private boolean isOldestToNewest = true;

	/**
	 * Predictor type
	 */
	private PredictorType predictType = PredictorType.TCM;
	
	/**
	 * predictor significance level
	 */
	private double predictorSig = 0.0;
	
	/**
	 * lag significance levels
	 */
	private double[] lagSigs = null;
	
    /**
     * constructor of predictor
     * @param name predictor name
     * @param maxLag predictor maxlag
     */
	public Predictor(FieldID name, int maxLag) {
		this.name = name;
		this.maxLag = maxLag;
		// betas always has exactly maxLag elements. maxLag 0 gives an empty array, and a negative
		// maxLag throws NegativeArraySizeException.
		betas = new double[maxLag];
	}

	/**
	 * get predictor name
	 * @return predictor name
	 */
	public FieldID getName() {
		return name;
	}

	/**
	 * get predictor maxlag
	 * @return get predictor maxlag
	 */
	public int getMaxLag() {
		return maxLag;
	}

	/**
	 * set betas of predictor
	 * @param betas
	 */
	public void setBetas(double [] betas) {
		if (betas.length != maxLag) {
		}
		// The first maxLag values are copied into the existing array. A shorter input throws
		// IndexOutOfBoundsException, and extra values are ignored.
		System.arraycopy(betas, 0, this.betas, 0, maxLag);
	}

	/**
	 * get betas of predictor
	 * @return betas of predictor
	 */
	public double[] getBetas() {
		// This returns the internal array, so writes by the caller change this predictor.
		return betas;
	}
	
	/**
	 * get lag beta
	 * @param lag
	 * @return
	 */
	public double getLagBeta(int lag) {
		
		if (lag>= 0 && lag >= maxLag) {
		}
		
		// lag is a zero-based array index whose time direction follows isOldestToNewest. An index
		// outside 0..maxLag-1 throws ArrayIndexOutOfBoundsException.
		return betas[lag];
	}
	
	/**
	 * set betas are ordered from oldest to newest, 
	 * @param isOldestToNewest
	 */
	public void setBetaOrder(boolean isOldestToNewest) {
		this.isOldestToNewest = isOldestToNewest;
	}

	/**
	 * whether data is from oldest to newest, true if data if from oldest to newest 
	 * @return true if data is from oldest to newest
	 */
	public boolean isOldestToNewest()
	{
		return isOldestToNewest;
	}
	
	/**
	 * set predictor type
	 * @param type
	 */
	public void setPredictorType(PredictorType type) {
		predictType = type;
	}
	
	/**
	 * get predictor type
	 * @return
	 */
	public PredictorType getPredictorType() {
		return predictType;
	}	
	
	/**
	 * get lag significance levels
	 * @return
	 */
	public double[] getLagSigs() {
		return lagSigs;
	}

	/**
	 * set lag significance levels
	 * @param lagSigs
	 */
	public void setLagSigs(double[] lagSigs) {
		// The array is stored by reference, not copied.
		this.lagSigs = lagSigs;
	}

	/**
	 * get predictor significance levels
	 * @return
	 */
	public double getPredictorSig() {
		return predictorSig;
	}

	/**
	 * set predictor significance levels
	 * @param predictorSig
	 */
	public void setPredictorSig(double predictorSig) {
		this.predictorSig = predictorSig;
	}
}
