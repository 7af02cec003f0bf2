package com.qualara.ac.cme.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cme.settings.Settings;

/**
 * Mutable holder for one field's group-and-profile results: mean group assignments with t
 * statistics and p values, mode values with their clusters, and influential categories with
 * chi-square, adjusted p value, effect size and a low/high flag.
 */
public class OneVarGroupAndProfileStats {
	/**
	 * Field name under the spelling filedName, which its getter and setter also use.
	 */
	private String filedName;
	private int[] meanGroupClusterId;
	private int[] meanGroup;
	private double[] tStatistic;
	private double[] pValue;
	private String[] modeRelatedclusterName;
	private String[] mode;
	private String[] influentialclusterName;
	private String[] influentialCategory;
	private double[] chiSquare;
	private double[] adjPValue;
	private double[] effectSize;
	private int[] lowOrHigh;
	
	/**
	 * varList and settings are only stored from the constructor; nothing in this class reads them.
	 */
	private Settings settings;
	private VarList varList;
	
	public OneVarGroupAndProfileStats(VarList varList, Settings settings) {
		this.varList = varList;
		this.settings = settings;
	}
	public void collectOutputJob() {
		
	}
	
	public String getFiledName() {
		return filedName;
	}
	public int[] getMeanGroupClusterId() {
		return meanGroupClusterId;
	}
	public int[] getMeanGroup() {
		return meanGroup;
	}
	public double[] gettStatistic() {
		return tStatistic;
	}
	public double[] getpValue() {
		return pValue;
	}
	public String[] getModeRelatedclusterName() {
		return modeRelatedclusterName;
	}
	public String[] getMode() {
		return mode;
	}
	public String[] getInfluentialclusterName() {
		return influentialclusterName;
	}
	public String[] getInfluentialCategory() {
		return influentialCategory;
	}
	public double[] getChiSquare() {
		return chiSquare;
	}
	public double[] getAdjPValue() {
		return adjPValue;
	}
	public double[] getEffectSize() {
		return effectSize;
	}
	public int[] getLowOrHigh() {
		return lowOrHigh;
	}
	/**
	 * Each setter stores the given reference as is. A caller that later changes an array it passed
	 * in also changes what the matching getter returns.
	 */
	public void setFiledName(String filedName) {
		this.filedName = filedName;
	}
	/**
	 * Stores the caller's array reference; no length check ties it to the other arrays.
	 */
	public void setMeanGroupClusterId(int[] meanGroupClusterId) {
		this.meanGroupClusterId = meanGroupClusterId;
	}
	public void setMeanGroup(int[] meanGroup) {
		this.meanGroup = meanGroup;
	}
	public void settStatistic(double[] tStatistic) {
		this.tStatistic = tStatistic;
	}
	public void setpValue(double[] pValue) {
		this.pValue = pValue;
	}
	public void setModeRelatedclusterName(String[] modeRelatedclusterName) {
		this.modeRelatedclusterName = modeRelatedclusterName;
	}
	public void setMode(String[] mode) {
		this.mode = mode;
	}
	public void setInfluentialclusterName(String[] influentialclusterName) {
		this.influentialclusterName = influentialclusterName;
	}
	public void setInfluentialCategory(String[] influentialCategory) {
		this.influentialCategory = influentialCategory;
	}
	/**
	 * Like the other setters, a null argument is stored and returned by the getter.
	 */
	public void setChiSquare(double[] chiSquare) {
		this.chiSquare = chiSquare;
	}
	public void setAdjPValue(double[] adjPValue) {
		this.adjPValue = adjPValue;
	}
	public void setEffectSize(double[] effectSize) {
		this.effectSize = effectSize;
	}
	public void setLowOrHigh(int[] lowOrHigh) {
		this.lowOrHigh = lowOrHigh;
	}
}
