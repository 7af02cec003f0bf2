package com.qualara.ac.tree.chaid.parameter;

import com.qualara.ac.tree.chaid.parameter.type.ChiSquareType;
import com.qualara.ac.tree.chaid.parameter.type.MergingMethod;
import com.qualara.ac.tree.chaid.parameter.type.NodeSizeRequirement;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of one CHAID build, filled by {@link ParametersParser}. The defaults are those of
 * {@link SupportedParameters}.
 */
public class Settings {
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	/** index of the target in the variable list */
	private int targetIndex = -1;

	/** indexes of the predictors in the variable list */
	private List<Integer> inputIndexList = new ArrayList<Integer>();

	/** index of the frequency weight, -1 for none */
	private int frequencyWeightIndex = -1;

	/** index of the case (analysis) weight, -1 for none */
	private int caseWeightIndex = -1;

	private double alphaMerge = 0.05;
	private double alphaSplit = 0.05;
	private double alphaSplitMerge = 0.025;
	private double effectSizeThreshold = 0.2;
	private boolean bonferroniAdjustment = true;
	private ChiSquareType chiSquareType = ChiSquareType.pearson;

	/** costs[actual][predicted] */
	private double[][] costs = null;
	private double epsilon = 0.001;
	private int maxIterations = 100;
	private int maxTreeDepth = 5;
	private int maxNodeNumber = 1000;
	private long minChildCasesABS = 50;
	private int minChildCasesPct = 1;
	private long minParentCasesABS = 100;
	private int minParentCasesPct = 2;
	private NodeSizeRequirement nodeSizeRequirement = NodeSizeRequirement.absolute;
	private List<Double> scores = null;
	private MergingMethod mergingMethod = MergingMethod.chaid;
	private boolean splitMergedCategories = false;
	private double significanceLevel = 0.05;
	private int targetClassIndex = -1;

	/** <code>true</code>: grow by p-values (small data); <code>false</code>: by effect size */
	private boolean treeGrowingMethodPValue = true;

	public int getTargetIndex() {
		return this.targetIndex;
	}

	public void setTargetIndex(final int targetIndex) {
		this.targetIndex = targetIndex;
	}

	public List<Integer> getInputIndexList() {
		return this.inputIndexList;
	}

	public void setInputIndexList(final List<Integer> inputIndexList) {
		this.inputIndexList = inputIndexList;
	}

	public int getFrequencyWeightIndex() {
		return this.frequencyWeightIndex;
	}

	public void setFrequencyWeightIndex(final int frequencyWeightIndex) {
		this.frequencyWeightIndex = frequencyWeightIndex;
	}

	public int getCaseWeightIndex() {
		return this.caseWeightIndex;
	}

	public void setCaseWeightIndex(final int caseWeightIndex) {
		this.caseWeightIndex = caseWeightIndex;
	}

	public double getAlphaMerge() {
		return this.alphaMerge;
	}

	public void setAlphaMerge(final double alphaMerge) {
		this.alphaMerge = alphaMerge;
	}

	public double getAlphaSplit() {
		return this.alphaSplit;
	}

	public void setAlphaSplit(final double alphaSplit) {
		this.alphaSplit = alphaSplit;
	}

	public double getAlphaSplitMerge() {
		return this.alphaSplitMerge;
	}

	public void setAlphaSplitMerge(final double alphaSplitMerge) {
		this.alphaSplitMerge = alphaSplitMerge;
	}

	public double getEffectSizeThreshold() {
		return this.effectSizeThreshold;
	}

	public void setEffectSizeThreshold(final double effectSizeThreshold) {
		this.effectSizeThreshold = effectSizeThreshold;
	}

	public boolean isBonferroniAdjustment() {
		return this.bonferroniAdjustment;
	}

	public void setBonferroniAdjustment(final boolean bonferroniAdjustment) {
		this.bonferroniAdjustment = bonferroniAdjustment;
	}

	public ChiSquareType getChiSquareType() {
		return this.chiSquareType;
	}

	public void setChiSquareType(final ChiSquareType chiSquareType) {
		this.chiSquareType = chiSquareType;
	}

	public double[][] getCosts() {
		return this.costs;
	}

	public void setCosts(final double[][] costs) {
		this.costs = costs;
	}

	public void setEpsilon(final double epsilon) {
		this.epsilon = epsilon;
	}

	public void setMaxIterations(final int maxIterations) {
		this.maxIterations = maxIterations;
	}

	public int getMaxTreeDepth() {
		return this.maxTreeDepth;
	}

	public void setMaxTreeDepth(final int maxTreeDepth) {
		this.maxTreeDepth = maxTreeDepth;
	}

	public int getMaxNodeNumber() {
		return this.maxNodeNumber;
	}

	public void setMaxNodeNumber(final int maxNodeNumber) {
		this.maxNodeNumber = maxNodeNumber;
	}

	public long getMinChildCasesABS() {
		return this.minChildCasesABS;
	}

	public void setMinChildCasesABS(final long minChildCasesABS) {
		this.minChildCasesABS = minChildCasesABS;
	}

	public int getMinChildCasesPct() {
		return this.minChildCasesPct;
	}

	public void setMinChildCasesPct(final int minChildCasesPct) {
		this.minChildCasesPct = minChildCasesPct;
	}

	public long getMinParentCasesABS() {
		return this.minParentCasesABS;
	}

	public void setMinParentCasesABS(final long minParentCasesABS) {
		this.minParentCasesABS = minParentCasesABS;
	}

	public int getMinParentCasesPct() {
		return this.minParentCasesPct;
	}

	public void setMinParentCasesPct(final int minParentCasesPct) {
		this.minParentCasesPct = minParentCasesPct;
	}

	public void setNodeSizeRequirement(final NodeSizeRequirement nodeSizeRequirement) {
		this.nodeSizeRequirement = nodeSizeRequirement;
	}

	public boolean isNodeSizeRequirementAbsolute() {
		return this.nodeSizeRequirement == NodeSizeRequirement.absolute;
	}

	/**
	 * Minimum size of a child node: the absolute count, or the percentage of the root's valid
	 * cases.
	 * @param rootCaseCount valid cases of the root
	 * @return minimum number of cases of a child node
	 */
	public long getMinChildCases(final long rootCaseCount) {
		return this.isNodeSizeRequirementAbsolute() ? this.minChildCasesABS
						: (long) Math.ceil(rootCaseCount * this.minChildCasesPct / 100.0);
	}

	/**
	 * Minimum size of a node that may be split, absolute or a percentage of the root.
	 * @param rootCaseCount valid cases of the root
	 * @return minimum number of cases of a parent node
	 */
	public long getMinParentCases(final long rootCaseCount) {
		return this.isNodeSizeRequirementAbsolute() ? this.minParentCasesABS
						: (long) Math.ceil(rootCaseCount * this.minParentCasesPct / 100.0);
	}

	public List<Double> getScores() {
		return this.scores;
	}

	public void setScores(final List<Double> scores) {
		this.scores = scores;
	}

	public void setMergingMethod(final MergingMethod mergingMethod) {
		this.mergingMethod = mergingMethod;
	}

	public boolean isExhaustiveCHAID() {
		return this.mergingMethod == MergingMethod.exhaustiveChaid;
	}

	public boolean isSplitMergedCategories() {
		return this.splitMergedCategories;
	}

	public void setSplitMergedCategories(final boolean splitMergedCategories) {
		this.splitMergedCategories = splitMergedCategories;
	}

	public void setSignificanceLevel(final double significanceLevel) {
		this.significanceLevel = significanceLevel;
	}

	public void setTargetClassIndex(final int targetClassIndex) {
		this.targetClassIndex = targetClassIndex;
	}

	public boolean isTreeGrowingMethodPValue() {
		return this.treeGrowingMethodPValue;
	}

	/**
	 * @param isPValue <code>true</code> for small data, grown by p-values; <code>false</code>
	 * grows by effect size
	 */
	public void setTreeGrowingMethod(final boolean isPValue) {
		this.treeGrowingMethodPValue = isPValue;
	}
}
