package com.qualara.ac.cluster.twostep.featureprepare;

import com.qualara.ac.acmetadata.VariableRole;

/**
 * DEResult class represents the results with information of feature selection.
 * It consists of some fileds to represent the featureMissingPrecent,
 * extImbalanceValue, extFrequencyValue, and coefficientVariance.
 * It supplies the corresponding setter and getters.
 *
 */
public class DEResult {
	
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

	/** The variable identity */
	private int var = -1;

	/** The missing percent of the variable */
	private double featureMisPercent = 0.0;

	/** The imbalance value of the variable */
	private double extImbalValue = 0.0;
	
	/** The maximum category percentage of the categorical variable */
	private double maxCategoryPercent = 0.0;
	
	/** The frequency value of the variable */
	private double extFreqValue = 0.0;
	
	/** The coefficient variation value of the variable */
	private double coefVariation = 1.0;
	
	/** The role of the variable */
	private VariableRole role = VariableRole.Input;

	/**
	 * Constructor with all parameters.
	 * 
	 * @param var
	 *            The variable identity.
	 * @param feaMissingPercent
	 *            The missing percent of the variable.
	 * @param extImbal
	 *            The imbalance value of the variable.
	 * @param extFreq
	 *            The frequency value of the variable.
	 * @param coefVariation
	 *            The coefficient variation value of the variable.
	 */
	public DEResult(int var, double feaMissingPercent, double extImbal, double extFreq,
			double coefVariation) {
		// This constructor leaves maxCategoryPercent at 0.0 and role at Input.
		this.var = var;
		this.featureMisPercent = feaMissingPercent;
		this.extImbalValue = extImbal;
		this.extFreqValue = extFreq;
		this.coefVariation = coefVariation;
	}

	/**
	 * Constructor.
	 * 
	 * @param var
	 *            The variable identity.
	 */
	public DEResult(int var) {
		// Every statistic keeps its default: missing 0.0, imbalance 0.0, frequency 0.0,
		// coefficient of variation 1.0, max category 0.0, role Input. DEStatXMLHandle fills them
		// in as the tags are read.
		this.var = var;
	}

	/**
	 * Get the variable identity of variable.
	 * 
	 * @return The integer variable identity.
	 */
	public int getVar() {
		// The var is the key DEStatXMLHandle matches entries on. It has no setter, so it is fixed
		// at construction.
		return var;
	}

	/**
	 * Get the missing percent of the variable.
	 * 
	 * @return double The missing percent of the variable.
	 */
	public double getFeatureMisPercent() {
		return featureMisPercent;
	}

	/**
	 * Get the imbalance value of the variable.
	 * 
	 * @return double The imbalance value of the variable.
	 */
	public double getExtImbalValue() {
		return extImbalValue;
	}

	/**
	 * Get the frequency value of the variable.
	 * 
	 * @return double The frequency value of the variable.
	 */
	public double getExtFreqValue() {
		return extFreqValue;
	}

	/**
	 * Get the coefficient variation value of the variable.
	 * 
	 * @return double The coefficient variation value of the variable.
	 */
	public double getCoefVariation() {
		return coefVariation;
	}

	/**
	 * Set the missing percent of the variable.
	 * 
	 * @param featureMisPercent
	 *            Missing percent of the variable.
	 */
	public void setFeatureMisPercent(double featureMisPercent) {
		// DEStatXMLHandle passes a fraction in [0,1], not a percent. For example, 25 missing out
		// of 100 gives 0.25.
		this.featureMisPercent = featureMisPercent;
	}

	/**
	 * Set the imbalance value of the variable.
	 * 
	 * @param extImbalValue
	 *            Imbalance value of the variable.
	 */
	public void setExtImbalValue(double extImbalValue) {
		// Set from the RMSSE_ES statistic value.
		this.extImbalValue = extImbalValue;
	}

	/**
	 * Set the frequency value of the variable.
	 * 
	 * @param extFreqValue
	 *            Frequency value of the variable.
	 */
	public void setExtFreqValue(double extFreqValue) {
		this.extFreqValue = extFreqValue;
	}
	
	/**
	 * Get the max category percentage of categorical variable.
	 * 
	 * @return double The max category percentage of categorical variable.
	 */
	public double getMaxCategoryPercent() {
		// This starts at 0.0, so the first positive category percentage replaces it.
		return maxCategoryPercent;
	}

	/**
	 * Set the max category percentage.
	 * 
	 * @param maxCatPer
	 * 				The max category percentage of categorical variable.
	 */
	public void setMaxCategoryPercent(double maxCatPer) {
		// The value is overwritten unconditionally. The running maximum is kept by the caller,
		// computeCategoryMaxPercentage.
		this.maxCategoryPercent = maxCatPer;
	}
	
	/**
	 * Set the Coefficient variation value of the variable.
	 * 
	 * @param coefVariation
	 *            Coefficient variation value of the variable.
	 */
	public void setCoefVariation(double coefVariation) {
		// When ContinuousStatisticsExt has no coefficientVariation attribute, the default 1.0 is
		// kept.
		this.coefVariation = coefVariation;
	}
	
	/**
	 * Get the role of variable.
	 * @return The role of the variable.
	 */
	public VariableRole getRole() {
		return role;
	}

	/**
	 * Set the role of variable.
	 * @param role The role of the variable.
	 */
	public void setRole(VariableRole role) {
		this.role = role;
	}
}
