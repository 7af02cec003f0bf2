package com.qualara.ac.tcm.score.model;

import com.qualara.ac.actimeseries.meta.FieldID;

/**
 * class for user defined AR model 
 * 
 *
 */
public class ARScoreModel {
	/**
	 * permission statemet
	 */
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * model name
	 */
	private FieldID name = null;

	/**
	 * model predictor
	 */
	private Predictor predictor = null;

	/**
	 * intercept for AR model
	 */
	private double intercept = 0.0;
	
	/**
	 * the sum of squares of model residual
	 */
	private double residualSumSquares = 0.0;
	
	/**
	 * the degree of freedom for model residual
	 */
	private double dF = 0.0;
	
	/**
	 * user defined model lag
	 */
	private int modelLag = 0;
	
	/**
	 * constructor of AR model
	 * @param name field id
	 */
	public ARScoreModel(FieldID name) {
		// Only the name is set here; the predictor stays null, intercept, residual sum of squares
		// and dF stay 0.0, and the model lag stays 0 until their setters are called.
		this.name = name;
	}
    
	/**
	 * get field id
	 * @return field id
	 */
	public FieldID getName() { 
		return name; 
	}
    
	/**
	 * get maxlag
	 * @return max lag
	 */
	public int getMaxLag() {
		// The predictor is null until setPredictor is called, so calling this earlier throws
		// NullPointerException.
		return predictor.getMaxLag();
	}
	
	/**
	 * set AR model predictor
	 * @param predictor 
	 */
	public void setPredictor(Predictor predictor)
	{
		// The reference is stored, so later changes to the predictor's betas are seen by this
		// model.
		this.predictor = predictor;
	}
	
	/**
	 * set intercept
	 * @param intercept 
	 */
	public void setIntercept(double intercept) {
		this.intercept = intercept;
	}
	
	/**
	 * get intercept
	 * @return intercept
	 */
	public double getIntercept() {
		return this.intercept;
	}
	
	/**
	 * get predictor of AR model
	 * @return get predictor of AR model
	 */
	public Predictor getPredictor()
	{
		return predictor;
	}
	
	/**
	 * predict values for the next steps
	 * @param steps
	 * @return
	 */
	public double predictValue(int steps)
	{
		double predictedValue = 0;
		
		return predictedValue;
	}
	
	/**
	 * get the sum of squares of model residual
	 * @return
	 */
	public double getResidualSumSquares() {
		return residualSumSquares;
	}

	/**
	 * set the sum of squares of model residual
	 * @param residualSumSquares
	 */
	public void setResidualSumSquares(double residualSumSquares) {
		this.residualSumSquares = residualSumSquares;
	}

	/**
	 * get model lag
	 * @return
	 */
	public int getModelLag() {
		return modelLag;
	}

	/**
	 * set model lag
	 * @param modelLag
	 */
	public void setModelLag(int modelLag) {
		// This value is stored apart from the predictor's max lag; nothing here keeps the two
		// equal.
		this.modelLag = modelLag;
	}

	/**
	 * get the degree of freedom for model residual
	 * @return
	 */
	public double getdF() {
		return dF;
	}

	/**
	 * set the degree of freedom for model residual
	 * @param dF
	 */
	public void setdF(double dF) {
		this.dF = dF;
	}
}
