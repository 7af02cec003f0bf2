/*
 * Holds clustering algorithm parameters: the criterion and distance measure as raw text, plus four
 * integer limits. The integer setters take text and parse it. Null, empty or non-integer text
 * leaves the previous value, which is 0 until a parse succeeds.
 */
package com.qualara.ac.output.xmldata.pmml.cluster;

public class XClusteringModel {
	
	/**
	 * attribute criterion<br/>
	 */
	private String criterion;

	/**
	 * attribute distanceMeasure<br/>
	 */
	private String distanceMeasure;

	/**
	 * attribute initThreshold<br/>
	 */
	private int initThreshold;

	/**
	 * attribute maxBranch<br/>
	 */
	private int maxBranch;

	/**
	 * attribute maxLevel<br/>
	 */
	private int maxLevel;

	/**
	 * attribute maxMemory<br/>
	 */
	private int maxMemory;
	
	
	// getter & setter
	public String getCriterion() {
		return criterion;
	}

	/**
	 * Stored as given; no check against a known set of criteria.
	 */
	public void setCriterion(String criterion) {
		this.criterion = criterion;
	}

	public String getDistanceMeasure() {
		return distanceMeasure;
	}

	public void setDistanceMeasure(String distanceMeasure) {
		this.distanceMeasure = distanceMeasure;
	}

	public int getInitThreshold() {
		return initThreshold;
	}

	/**
	 * Integer.parseInt does not trim, so " 12" is rejected just like "abc" and the old value
	 * stays. "12" stores 12, and "-3" stores -3 because no range is checked.
	 */
	public void setInitThreshold(String initThresholdStr) {
		if(initThresholdStr!=null&&initThresholdStr.length()>0){
			try{
				this.initThreshold = Integer.parseInt(initThresholdStr);
			}catch(NumberFormatException e){
				// nothing to do
			}
		}
	}

	public int getMaxBranch() {
		return maxBranch;
	}

	/**
	 * Same parsing rules as setInitThreshold: a failed parse is ignored silently.
	 */
	public void setMaxBranch(String maxBranchStr) {
		if(maxBranchStr!=null&&maxBranchStr.length()>0){
			try{
				this.maxBranch = Integer.parseInt(maxBranchStr);
			}catch(NumberFormatException e){
				// nothing to do
			}
		}
	}

	public int getMaxLevel() {
		return maxLevel;
	}

	public void setMaxLevel(String maxLevelStr) {
		if(maxLevelStr!=null&&maxLevelStr.length()>0){
			try{
				this.maxLevel = Integer.parseInt(maxLevelStr);
			}catch(NumberFormatException e){
				// nothing to do
			}
		}		
	}

	public int getMaxMemory() {
		return maxMemory;
	}

	/**
	 * Values beyond int range, such as "3000000000", fail to parse and are ignored like any other
	 * bad text.
	 */
	public void setMaxMemory(String maxMemoryStr) {
		if(maxMemoryStr!=null&&maxMemoryStr.length()>0){
			try{
				this.maxMemory = Integer.parseInt(maxMemoryStr);
			}catch(NumberFormatException e){
				// nothing to do
			}
		}
	}

	
}
