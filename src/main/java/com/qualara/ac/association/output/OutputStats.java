/*
 * Collects everything the association model reports besides the rule mining itself, filled through
 * setters and read by the StatXML export; it computes nothing. Counts start at zero and every
 * reference field but the settings starts null, and the exporter skips a part whose rules, rule
 * stats or item support are still null. Rule lists pair with interest lists by index, one pair per
 * measure. Setters keep the given references, so a list changed later is seen by the next reader.
 */
package com.qualara.ac.association.output;

import com.qualara.ac.association.dictionary.AssociationRule;
import com.qualara.ac.association.mapreduce.RuleGeoInfo;
import com.qualara.ac.association.settings.AprioriSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * What the model reports besides its rules: the counts of cases (all, valid, excluded, weighted),
 * the rule summary, the support of the items in rules, for each measure the rules of unusually
 * high value with how unusual they are (in standard deviations above the bound), and the
 * geographic information of the top rules.
 */
public class OutputStats {
	public String copyright() {
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}

	/**
	 * Fixed at construction; the exporter builds its transaction helper from it to turn item codes
	 * back into field values.
	 */
	private final AprioriSettings settings;
	/**
	 * The counts, weighted ones included, are held as int and start at zero until set.
	 */
	private int totalCases = 0;
	private int totalFreqWeight = 0;
	private int nTransactions = 0;
	private int nValidCases = 0;
	private int excludedCasesCount = 0;
	private int excludedWCases = 0;
	/**
	 * Written as Rule elements in this order; null means no Rule elements at all.
	 */
	private Vector<AssociationRule> rules;
	/**
	 * Left null, the summary of the rule measures is omitted from the export.
	 */
	private RuleStats ruleStats;
	/**
	 * Keyed by item code (the value uniqItems holds), not by the 1-based id shown in the export.
	 */
	private HashMap<Integer, Double> itemSupport;
	/**
	 * Each unusual-rule list goes with the interest list after it: interestSup.get(i) is how
	 * unusual rulesSup.get(i) is, and the two lists must match in length; the same holds for the
	 * other four measures.
	 */
	private List<AssociationRule> rulesSup;
	private List<Double> interestSup;
	private List<AssociationRule> rulesAntSup;
	private List<Double> interestAntSup;
	private List<AssociationRule> rulesConf;
	private List<Double> interestConf;
	private List<AssociationRule> rulesLift;
	private List<Double> interestLift;
	private List<AssociationRule> rulesDepl;
	private List<Double> interestDepl;
	/**
	 * Each RuleGeoInfo carries its own rule id and rule part, so the lists can be read without
	 * relying on their order.
	 */
	private List<RuleGeoInfo> ruleGeoInfo;
	private List<RuleGeoInfo> antGeoInfo;
	private List<RuleGeoInfo> consGeoInfo;
	private List<RuleGeoInfo> diffGeoInfo;

	/**
	 * Only the settings are required; every other field keeps its default until a setter runs.
	 */
	public OutputStats(AprioriSettings settings) {
		this.settings = settings;
	}

	public AprioriSettings getSettings() {
		return settings;
	}

	public int getTotalCases() {
		return totalCases;
	}

	public void setTotalCases(int totalCases) {
		this.totalCases = totalCases;
	}

	public int getTotalFreqWeight() {
		return totalFreqWeight;
	}

	public void setTotalFreqWeight(int totalFreqWeight) {
		this.totalFreqWeight = totalFreqWeight;
	}

	public int getNTransactions() {
		return nTransactions;
	}

	public void setNTransactions(int nTransactions) {
		this.nTransactions = nTransactions;
	}

	public int getNValidCases() {
		return nValidCases;
	}

	public void setNValidCases(int nValidCases) {
		this.nValidCases = nValidCases;
	}

	public int getExcludedCasesCount() {
		return excludedCasesCount;
	}

	public void setExcludedCasesCount(int excludedCasesCount) {
		this.excludedCasesCount = excludedCasesCount;
	}

	public int getExcludedWCases() {
		return excludedWCases;
	}

	public void setExcludedWCases(int excludedWCases) {
		this.excludedWCases = excludedWCases;
	}

	public Vector<AssociationRule> getRules() {
		return rules;
	}

	/**
	 * Keeps the given Vector itself, so rules added to it afterwards still appear in the export.
	 */
	public void setRules(Vector<AssociationRule> rules) {
		this.rules = rules;
	}

	public RuleStats getRuleStats() {
		return ruleStats;
	}

	public void setRuleStats(RuleStats ruleStats) {
		this.ruleStats = ruleStats;
	}

	public HashMap<Integer, Double> getItemSupport() {
		return itemSupport;
	}

	/**
	 * Stores the map as given; an item missing from it simply gets no support value in the export.
	 */
	public void setItemSupport(HashMap<Integer, Double> itemSupport) {
		this.itemSupport = itemSupport;
	}

	public List<AssociationRule> getRulesSup() {
		return rulesSup;
	}

	public void setRulesSup(List<AssociationRule> rulesSup) {
		this.rulesSup = rulesSup;
	}

	public List<Double> getInterestSup() {
		return interestSup;
	}

	public void setInterestSup(List<Double> interestSup) {
		this.interestSup = interestSup;
	}

	public List<AssociationRule> getRulesAntSup() {
		return rulesAntSup;
	}

	public void setRulesAntSup(List<AssociationRule> rulesAntSup) {
		this.rulesAntSup = rulesAntSup;
	}

	public List<Double> getInterestAntSup() {
		return interestAntSup;
	}

	public void setInterestAntSup(List<Double> interestAntSup) {
		this.interestAntSup = interestAntSup;
	}

	public List<AssociationRule> getRulesConf() {
		return rulesConf;
	}

	public void setRulesConf(List<AssociationRule> rulesConf) {
		this.rulesConf = rulesConf;
	}

	public List<Double> getInterestConf() {
		return interestConf;
	}

	public void setInterestConf(List<Double> interestConf) {
		this.interestConf = interestConf;
	}

	public List<AssociationRule> getRulesLift() {
		return rulesLift;
	}

	public void setRulesLift(List<AssociationRule> rulesLift) {
		this.rulesLift = rulesLift;
	}

	public List<Double> getInterestLift() {
		return interestLift;
	}

	public void setInterestLift(List<Double> interestLift) {
		this.interestLift = interestLift;
	}

	public List<AssociationRule> getRulesDepl() {
		return rulesDepl;
	}

	public void setRulesDepl(List<AssociationRule> rulesDepl) {
		this.rulesDepl = rulesDepl;
	}

	public List<Double> getInterestDepl() {
		return interestDepl;
	}

	public void setInterestDepl(List<Double> interestDepl) {
		this.interestDepl = interestDepl;
	}

	public List<RuleGeoInfo> getRuleGeoInfo() {
		return ruleGeoInfo;
	}

	public void setRuleGeoInfo(List<RuleGeoInfo> ruleGeoInfo) {
		this.ruleGeoInfo = ruleGeoInfo;
	}

	public List<RuleGeoInfo> getAntGeoInfo() {
		return antGeoInfo;
	}

	public void setAntGeoInfo(List<RuleGeoInfo> antGeoInfo) {
		this.antGeoInfo = antGeoInfo;
	}

	public List<RuleGeoInfo> getConsGeoInfo() {
		return consGeoInfo;
	}

	public void setConsGeoInfo(List<RuleGeoInfo> consGeoInfo) {
		this.consGeoInfo = consGeoInfo;
	}

	public List<RuleGeoInfo> getDiffGeoInfo() {
		return diffGeoInfo;
	}

	public void setDiffGeoInfo(List<RuleGeoInfo> diffGeoInfo) {
		this.diffGeoInfo = diffGeoInfo;
	}
}
