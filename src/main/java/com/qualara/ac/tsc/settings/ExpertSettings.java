package com.qualara.ac.tsc.settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The expert modeler: which model kinds it tries, whether it considers seasonality, how it picks
 * (criterion) and how many models it keeps per series, the ranges of the exhaustive ARIMA search,
 * and how kept models are weighted.
 */
public class ExpertSettings extends Settings {
	private List<TSModelType> expertModelTypeList = new ArrayList<TSModelType>(
			Arrays.asList(TSModelType.ES, TSModelType.Arima));
	private boolean considerSeason = true;
	private int maxOutputModels = 1;
	private ModelSelectCriterion modelSelectCriterion = ModelSelectCriterion.BIC;
	private ExhaustiveArimaType searchType = ExhaustiveArimaType.LagRange;
	private int sumT1 = 5;
	private int sumT2 = 2;
	private int[] maxIndividual = { 5, 5, 2, 2 };
	private int[] minIndividual = { 0, 0, 0, 0 };
	private int[] maxDiff = { 2, 1 };
	private int[] minDiff = { 0, 0 };
	private WeightType weightType = WeightType.AVERAGE;
	private double significantLevel = 0.05;
	private boolean includeConst = true;

	public ExpertSettings() {
		setModelType(TSModelType.Expert);
	}

	public List<TSModelType> getExpertModelTypeList() {
		return expertModelTypeList;
	}

	public void setExpertModelTypeList(List<TSModelType> expertModelTypeList) {
		this.expertModelTypeList = expertModelTypeList;
	}

	/**
	 * Whether the only kind tried is the exhaustive ARIMA search.
	 */
	public boolean isOnlyExaustiveArima() {
		return expertModelTypeList.size() == 1 && expertModelTypeList.get(0) == TSModelType.ExhaustiveArima;
	}

	public boolean isConsiderSeason() {
		return considerSeason;
	}

	public void setConsiderSeason(boolean considerSeason) {
		this.considerSeason = considerSeason;
	}

	public int getMaxOutputModels() {
		return maxOutputModels;
	}

	public void setMaxOutputModels(int maxOutputModels) {
		this.maxOutputModels = maxOutputModels;
	}

	public ModelSelectCriterion getModelSelectCriterion() {
		return modelSelectCriterion;
	}

	public void setModelSelectCriterion(ModelSelectCriterion modelSelectCriterion) {
		this.modelSelectCriterion = modelSelectCriterion;
	}

	public ExhaustiveArimaType getSearchType() {
		return searchType;
	}

	public void setSearchType(ExhaustiveArimaType searchType) {
		this.searchType = searchType;
	}

	/**
	 * The largest p + q + P + Q of a LagSum search.
	 */
	public int getSumT1() {
		return sumT1;
	}

	public void setSumT1(int sumT1) {
		this.sumT1 = sumT1;
	}

	/**
	 * The largest d + D of a LagSum search.
	 */
	public int getSumT2() {
		return sumT2;
	}

	public void setSumT2(int sumT2) {
		this.sumT2 = sumT2;
	}

	/**
	 * The largest p, q, P and Q of the search.
	 */
	public int[] getMaxIndividual() {
		return maxIndividual;
	}

	public void setMaxIndividual(int[] maxIndividual) {
		this.maxIndividual = maxIndividual;
	}

	public int[] getMinIndividual() {
		return minIndividual;
	}

	public void setMinIndividual(int[] minIndividual) {
		this.minIndividual = minIndividual;
	}

	/**
	 * The largest d and D of the search.
	 */
	public int[] getMaxDiff() {
		return maxDiff;
	}

	public void setMaxDiff(int[] maxDiff) {
		this.maxDiff = maxDiff;
	}

	public int[] getMinDiff() {
		return minDiff;
	}

	public void setMinDiff(int[] minDiff) {
		this.minDiff = minDiff;
	}

	public WeightType getWeightType() {
		return weightType;
	}

	public void setWeightType(WeightType weightType) {
		this.weightType = weightType;
	}

	public double getSignificantLevel() {
		return significantLevel;
	}

	public void setSignificantLevel(double significantLevel) {
		this.significantLevel = significantLevel;
	}

	public boolean isIncludeConst() {
		return includeConst;
	}
}
