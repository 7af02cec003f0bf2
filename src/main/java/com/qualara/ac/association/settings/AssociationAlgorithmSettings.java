package com.qualara.ac.association.settings;

/**
 * The settings of association rule mining that do not depend on the algorithm: how the items are
 * made (MetadataSettings), the bounds a rule must meet and how the rules are ranked.
 */
public class AssociationAlgorithmSettings {
	public String copyright() {
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}

	/** The measure by which the rules are ranked before the best MaxNRules are kept. */
	public enum RuleCriterion {
		Confidence, RuleSupport, Lift, AntSupport, Deployability
	}

	private final MetadataSettings metadataSettings = new MetadataSettings();
	/** Least share of the transactions holding all items of a rule. */
	private double minRuleSupport = 0.1;
	private double minConfidence = 0.8;
	/** Least share of the transactions holding the antecedent. */
	private double minAntSupport = 0.2;
	private double minLift = 2.0;
	private int maxAntItemNum = 5;
	private int maxConsItemNum = 1;
	/** Whether rules with an empty antecedent are made. */
	private boolean flagOfEmptyAntecedentRule = false;
	private int maxNRules = 1000;
	private RuleCriterion ruleCriterion = RuleCriterion.Confidence;
	private int limitNumOfCats4Nominal = 250;
	/** An ordinal numeric field with more categories is binned like a continuous one. */
	private int limitNumOfCats4Ordinal = 50;

	public MetadataSettings getMetadataSettings() {
		return metadataSettings;
	}

	public double getMinRuleSupport() {
		return minRuleSupport;
	}

	public void setMinRuleSupport(double minRuleSupport) {
		this.minRuleSupport = minRuleSupport;
	}

	public double getMinConfidence() {
		return minConfidence;
	}

	public void setMinConfidence(double minConfidence) {
		this.minConfidence = minConfidence;
	}

	public double getMinAntSupport() {
		return minAntSupport;
	}

	public void setMinAntSupport(double minAntSupport) {
		this.minAntSupport = minAntSupport;
	}

	public double getMinLift() {
		return minLift;
	}

	public void setMinLift(double minLift) {
		this.minLift = minLift;
	}

	public int getMaxAntItemNum() {
		return maxAntItemNum;
	}

	public void setMaxAntItemNum(int maxAntItemNum) {
		this.maxAntItemNum = maxAntItemNum;
	}

	public int getMaxConsItemNum() {
		return maxConsItemNum;
	}

	public void setMaxConsItemNum(int maxConsItemNum) {
		this.maxConsItemNum = maxConsItemNum;
	}

	public boolean getFlagOfEmptyAntecedentRule() {
		return flagOfEmptyAntecedentRule;
	}

	public void setFlagOfEmptyAntecedentRule(boolean flagOfEmptyAntecedentRule) {
		this.flagOfEmptyAntecedentRule = flagOfEmptyAntecedentRule;
	}

	public int getMaxNRules() {
		return maxNRules;
	}

	public void setMaxNRules(int maxNRules) {
		this.maxNRules = maxNRules;
	}

	public RuleCriterion getRuleCriterion() {
		return ruleCriterion;
	}

	public void setRuleCriterion(RuleCriterion ruleCriterion) {
		this.ruleCriterion = ruleCriterion;
	}

	public int getLimitNumOfCats4Nominal() {
		return limitNumOfCats4Nominal;
	}

	public void setLimitNumOfCats4Nominal(int limitNumOfCats4Nominal) {
		this.limitNumOfCats4Nominal = limitNumOfCats4Nominal;
	}

	public int getLimitNumOfCats4Ordinal() {
		return limitNumOfCats4Ordinal;
	}

	public void setLimitNumOfCats4Ordinal(int limitNumOfCats4Ordinal) {
		this.limitNumOfCats4Ordinal = limitNumOfCats4Ordinal;
	}
}
