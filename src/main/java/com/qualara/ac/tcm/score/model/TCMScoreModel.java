package com.qualara.ac.tcm.score.model;

import com.qualara.ac.actimeseries.meta.FieldID;

import java.util.ArrayList;
import java.util.List;

/**
 * represent TCM model
 * 
 *
 */
public class TCMScoreModel {
	/**
	 * permission statemet
	 */
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * target variable name
	 */
	private FieldID targetName = null;

	/**
	 * model lag
	 */
	private int maxLag = 0;
	
	/**
	 * model type
	 */
	private ModelType modelType = ModelType.TCM;
	    
	/**
	 * model predictors
	 */
	private List<Predictor> predictors = null;

	/**
	 * intercept for TCM model
	 */
	private double intercept = 0;

	/**
	 * the sum of squares of model residual
	 */
	private double residualSumSquares = 0.0;
	
	/**
	 * the degree of freedom for model residual
	 */
	private double dF = 0.0;
	
	/**
	 * mean square error
	 */
	private double mse = Double.NaN;
	
	/**
	 * root of mse
	 */
	private double rmse = Double.NaN;

	/**
	 * nbic statistic
	 */
	private double nbic = Double.NaN;
	
	/**
	 * BIC statistic
	 */
	private double bic = Double.NaN;
	
	/**
	 * AIC statistic
	 */
	private double aic = Double.NaN;

	/**
	 * rmspe statistic
	 */
	private double rmspe = Double.NaN;
	
	/**
	 * coefficient of determination (r-squared statistic)
	 */
	private double rSquare = Double.NaN;
	
	/**
	 * covariance of model parameters
	 */
	private PCovMatrix covariance = null;
	
	/**
	 * does model has covariance, pcov 
	 */
	private boolean hasPCov = false;
	
    /**
     * constructor of model
     * @param targetName
     * @param modelType
     * @param maxLag
     */
	public TCMScoreModel(FieldID targetName, ModelType modelType, int maxLag) {
		// There are no predictors at first. The fit statistics start as NaN, meaning not supplied,
		// while intercept, residual sum of squares and dF start at 0.
		this.targetName = targetName;
		this.modelType = modelType;
		this.maxLag = maxLag;
		predictors = new ArrayList<Predictor>();
	}

	/**
	 * Changing the target after the model has been added to ModelManager does not change the key
	 * it is stored under there.
	 */
	public void setTargetName(FieldID targetName) { 
		this.targetName = targetName; 
	}
	
	/**
	 * get TCM model target name
	 * @return return model target name
	 */
	public FieldID getTargetName() { 
		return targetName; 
	}

	/**
	 * get maxlag
	 * @return get maxlag
	 */
	public int getMaxLag() {
		// This value is fixed at construction and is not derived from the predictors' max lags;
		// ModelManager uses it for maxModelLag.
		return maxLag;
	}

	/**
	 * get model type
	 * @return model type
	 */
	public ModelType getModelType() {
		return modelType;
	}
	
	/**
	 * add TCM predictor
	 * @param predictor
	 */
	public void addPredictor(Predictor predictor)
	{
		// There is no duplicate check here; containPreditor stops at the first predictor with a
		// matching name.
		predictors.add(predictor);
	}
	
	/**
	 * get all predictors
	 * @return all predictors
	 */
	public List<Predictor> getPredictors()
	{
		// This returns the live list, so additions made by the caller become part of the model.
		return predictors;
	}
	
	/**
	 * set intercept
	 * @param intercept the intercept value
	 */
	public void setIntercept(double intercept) {
		this.intercept = intercept;
	}
	
	/**
	 * get intercept
	 * @return get intercept
	 */
	public double getIntercept() {
		return this.intercept;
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
	
	
	/**
	 * check if the model has predictor
	 * @param name
	 * @return true if model has predictor
	 */
	public boolean containPreditor(FieldID name)
	{
		boolean res = false;
		for (Predictor predictor : predictors) {
			// Every predictor must have a non-null name, or this throws NullPointerException. The
			// check is a linear scan using FieldID.equals.
			if (predictor.getName().equals(name)) {
				res = true;
				break;
			}
		}
		return res;
	}
	
	/**
	 * get mean square error
	 * @return
	 */
    public double getMse() { 
    	// NaN means the value was never set. Test for it with Double.isNaN, because NaN == NaN is
    	// false.
    	return mse; 
    }
    
    /**
     * set mean square error
     * @param mse
     */
    public void setMse(double mse) {
    	this.mse = mse; 
    }
    
    /**
     * get rmse
     * @return
     */
    public double getRmse() { 
    	return rmse; 
    }
    
    /**
     * set rmse
     * @param rmse
     */
    public void setRmse(double rmse) {
    	this.rmse = rmse; 
    }

    /**
     * get nbic
     * @return
     */
    public double getNbic() { 
    	return nbic; 
    }
    
    /**
     * set nbic
     * @param nbic
     */
    public void setNbic(double nbic) {
    	this.nbic = nbic; 
    }
    
    /**
     * get r square
     * @return
     */
    public double getrSquare() { 
    	return rSquare; 
    }
    
    /**
     * set rSquare
     * @param rSquare
     */
    public void setrSquare(double rSquare) {
    	this.rSquare = rSquare; 
    }

    /**
     * get model parameter covariance
     * @return
     */
	public PCovMatrix getCovariance() {
		return covariance;
	}

	/**
	 * set model parameter covariance
	 * @param covariance
	 */
	public void setPCovMatrix(PCovMatrix covariance) {
		this.covariance = covariance;
	}

	/**
	 * This flag is set apart from setPCovMatrix. A true value does not make getCovariance
	 * non-null, so check both.
	 */
	public boolean isHasPCov() {
		return hasPCov;
	}

	public void setHasPCov(boolean hasPCov) {
		this.hasPCov = hasPCov;
	}

	public double getBic() {
		return bic;
	}

	public void setBic(double bic) {
		this.bic = bic;
	}

	public double getAic() {
		return aic;
	}

	public void setAic(double aic) {
		this.aic = aic;
	}
	
	public double getRmspe() {
		return rmspe;
	}

	public void setRmspe(double rmspe) {
		this.rmspe = rmspe;
	}
}
