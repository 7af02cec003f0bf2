package com.qualara.ac.association.settings;

/**
 * The settings of the Apriori search run as map-reduce passes, one pass per itemset size.
 */
public class AprioriSettings extends AssociationAlgorithmSettings {
	public String copyright() {
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}

	/** Initial capacity of the hash tables of the set dictionaries. */
	private static final int DICT_SETTINGS = 1024;

	/** Largest itemset searched: the number of passes. */
	private int maxLengthSet = 6;
	/** Items held by at least this share of the transactions are left out. */
	private double highestSupport4Item = 0.95;
	private int maxNRules4Map = 5;
	private int maxUnusualRules = 10;
	private double coeff4Unusual = 3.0;
	private int numOfReducers = 1;
	private int actualNumOfReducers = 1;
	/** Whether the number of reducers follows the number of sets of a pass. */
	private boolean flagOfManageRN = true;
	/** Sets per reducer when the number of reducers is managed. */
	private int CN = 1000;
	private boolean flagOfMiningRuleInReducer = true;
	/** Whether the candidate sets of a pass are made before it. */
	private boolean flagOfUseCandidateItemSets = true;
	private int maxCandidatesNum = 500000;

	public int getDictSettings() {
		return DICT_SETTINGS;
	}

	public String getModelName() {
		return "Association Rules";
	}

	public int getMaxLengthSet() {
		return maxLengthSet;
	}

	public void setMaxLengthSet(int maxLengthSet) {
		this.maxLengthSet = maxLengthSet;
	}

	public double getHighestSupport4Item() {
		return highestSupport4Item;
	}

	public void setHighestSupport4Item(double highestSupport4Item) {
		this.highestSupport4Item = highestSupport4Item;
	}

	public int getMaxNRules4Map() {
		return maxNRules4Map;
	}

	public void setMaxNRules4Map(int maxNRules4Map) {
		this.maxNRules4Map = maxNRules4Map;
	}

	public int getMaxUnusualRules() {
		return maxUnusualRules;
	}

	public void setMaxUnusualRules(int maxUnusualRules) {
		this.maxUnusualRules = maxUnusualRules;
	}

	public double getCoeff4Unusual() {
		return coeff4Unusual;
	}

	public void setCoeff4Unusual(double coeff4Unusual) {
		this.coeff4Unusual = coeff4Unusual;
	}

	public int getNumOfReducers() {
		return numOfReducers;
	}

	public void setNumOfReducers(int numOfReducers) {
		this.numOfReducers = numOfReducers;
	}

	public int getActualNumOfReducers() {
		return actualNumOfReducers;
	}

	public void setActualNumOfReducers(int actualNumOfReducers) {
		this.actualNumOfReducers = actualNumOfReducers;
	}

	public boolean getFlagOfManageRN() {
		return flagOfManageRN;
	}

	public void setFlagOfManageRN(boolean flagOfManageRN) {
		this.flagOfManageRN = flagOfManageRN;
	}

	public int getCN() {
		return CN;
	}

	public void setCN(int CN) {
		this.CN = CN;
	}

	public boolean getFlagOfMiningRuleInReducer() {
		return flagOfMiningRuleInReducer;
	}

	public void setFlagOfMiningRuleInReducer(boolean flagOfMiningRuleInReducer) {
		this.flagOfMiningRuleInReducer = flagOfMiningRuleInReducer;
	}

	public boolean getFlagOfUseCandidateItemSets() {
		return flagOfUseCandidateItemSets;
	}

	public void setFlagOfUseCandidateItemSets(boolean flagOfUseCandidateItemSets) {
		this.flagOfUseCandidateItemSets = flagOfUseCandidateItemSets;
	}

	public int getMaxCandidatesNum() {
		return maxCandidatesNum;
	}

	public void setMaxCandidatesNum(int maxCandidatesNum) {
		this.maxCandidatesNum = maxCandidatesNum;
	}
}
