/*
 * Holds summary numbers of a rule set that are filled in from outside. Every number has a plain
 * getter and setter that store the value unchecked. The two count maps have only getters, so
 * callers fill them by changing the returned maps in place. Nothing here computes a statistic or
 * checks that the min, mean and max values agree.
 */
package com.qualara.ac.association.output;

import com.qualara.ac.acbase.IIPair;

import java.util.HashMap;

/**
 * Summary of the rules of a model: their number, the least, largest, mean and standard deviation
 * of each measure, and for each item and each field how often it stands in an antecedent (first)
 * and in a consequent (second).
 */
public class RuleStats {
	public String copyright() {
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}

	/**
	 * Created once and never replaced, so every caller of the getters sees and changes this same
	 * map.
	 */
	private final HashMap<Integer, IIPair> itemCountsInRules = new HashMap<Integer, IIPair>();
	private final HashMap<Integer, IIPair> varCountsInRules = new HashMap<Integer, IIPair>();
	/**
	 * All numeric fields start at 0, so a 0 read before the setters run cannot be told apart from
	 * a real measured 0.
	 */
	private int nRules = 0;
	/**
	 * Each min and max pair is set separately with no check that min <= max, so a caller that sets
	 * only one side leaves the other at 0.
	 */
	private double minRuleSupport = 0;
	private double maxRuleSupport = 0;
	private double minAntSupport = 0;
	private double maxAntSupport = 0;
	private double minConfidence = 0;
	private double maxConfidence = 0;
	private double minLift = 0;
	private double maxLift = 0;
	private double minDeployability = 0;
	private double maxDeployability = 0;
	/**
	 * Means and standard deviations are stored as given; no sums or counts are kept here to
	 * recompute or check them, so after the rules change they must be set again.
	 */
	private double meanRuleSupport = 0;
	private double meanAntSupport = 0;
	private double meanConfidence = 0;
	private double meanLift = 0;
	private double meanDepl = 0;
	private double stdDevRuleSupport = 0;
	private double stdDevAntSupport = 0;
	private double stdDevConfidence = 0;
	private double stdDevLift = 0;
	private double stdDevDepl = 0;

	/**
	 * Returns the live map, not a copy, so counts added or changed through it stay in this object;
	 * there is no setter to replace the map.
	 */
	public HashMap<Integer, IIPair> getItemCountsInRules() {
		return itemCountsInRules;
	}

	/** By field index in the VarList. */
	public HashMap<Integer, IIPair> getVarCountsInRules() {
		// Same as getItemCountsInRules: the returned map is the one held here, so callers fill it
		// in place.
		return varCountsInRules;
	}

	public int getNRules() {
		return nRules;
	}

	public void setNRules(int nRules) {
		// No range check: a negative or stale count is stored as given and is not tied to the size
		// of the count maps.
		this.nRules = nRules;
	}

	public double getMinRuleSupport() {
		return minRuleSupport;
	}

	public void setMinRuleSupport(double minRuleSupport) {
		this.minRuleSupport = minRuleSupport;
	}

	public double getMaxRuleSupport() {
		return maxRuleSupport;
	}

	public void setMaxRuleSupport(double maxRuleSupport) {
		this.maxRuleSupport = maxRuleSupport;
	}

	public double getMinAntSupport() {
		return minAntSupport;
	}

	public void setMinAntSupport(double minAntSupport) {
		this.minAntSupport = minAntSupport;
	}

	public double getMaxAntSupport() {
		return maxAntSupport;
	}

	public void setMaxAntSupport(double maxAntSupport) {
		this.maxAntSupport = maxAntSupport;
	}

	public double getMinConfidence() {
		return minConfidence;
	}

	public void setMinConfidence(double minConfidence) {
		this.minConfidence = minConfidence;
	}

	public double getMaxConfidence() {
		return maxConfidence;
	}

	public void setMaxConfidence(double maxConfidence) {
		this.maxConfidence = maxConfidence;
	}

	public double getMinLift() {
		return minLift;
	}

	public void setMinLift(double minLift) {
		this.minLift = minLift;
	}

	public double getMaxLift() {
		return maxLift;
	}

	public void setMaxLift(double maxLift) {
		this.maxLift = maxLift;
	}

	public double getMinDeployability() {
		return minDeployability;
	}

	public void setMinDeployability(double minDeployability) {
		// Stored like the other bounds, with no rule linking it to the deployability mean or
		// standard deviation.
		this.minDeployability = minDeployability;
	}

	public double getMaxDeployability() {
		return maxDeployability;
	}

	public void setMaxDeployability(double maxDeployability) {
		this.maxDeployability = maxDeployability;
	}

	public double getMeanRuleSupport() {
		return meanRuleSupport;
	}

	public void setMeanRuleSupport(double meanRuleSupport) {
		this.meanRuleSupport = meanRuleSupport;
	}

	public double getMeanAntSupport() {
		return meanAntSupport;
	}

	public void setMeanAntSupport(double meanAntSupport) {
		this.meanAntSupport = meanAntSupport;
	}

	public double getMeanConfidence() {
		return meanConfidence;
	}

	public void setMeanConfidence(double meanConfidence) {
		this.meanConfidence = meanConfidence;
	}

	public double getMeanLift() {
		return meanLift;
	}

	public void setMeanLift(double meanLift) {
		this.meanLift = meanLift;
	}

	public double getMeanDepl() {
		return meanDepl;
	}

	public void setMeanDepl(double meanDepl) {
		this.meanDepl = meanDepl;
	}

	public double getStdDevRuleSupport() {
		return stdDevRuleSupport;
	}

	public void setStdDevRuleSupport(double stdDevRuleSupport) {
		this.stdDevRuleSupport = stdDevRuleSupport;
	}

	public double getStdDevAntSupport() {
		return stdDevAntSupport;
	}

	public void setStdDevAntSupport(double stdDevAntSupport) {
		this.stdDevAntSupport = stdDevAntSupport;
	}

	public double getStdDevConfidence() {
		return stdDevConfidence;
	}

	public void setStdDevConfidence(double stdDevConfidence) {
		this.stdDevConfidence = stdDevConfidence;
	}

	public double getStdDevLift() {
		return stdDevLift;
	}

	public void setStdDevLift(double stdDevLift) {
		this.stdDevLift = stdDevLift;
	}

	public double getStdDevDepl() {
		return stdDevDepl;
	}

	public void setStdDevDepl(double stdDevDepl) {
		this.stdDevDepl = stdDevDepl;
	}
}
