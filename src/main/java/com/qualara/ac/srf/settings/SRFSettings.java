/*
 * Builds the settings of one forest run from a parameter set and a variable list; afterwards only
 * two setters change them. The constructor first finds the target and input fields and throws when
 * there is no target. It then reads each plain parameter through the parser and derives the number
 * of predictors drawn per node from the input count. For a categorical target whose encoder
 * already knows its categories, it also builds the misclassification cost matrix and checks the
 * priors. Category names in costs and priors become encoder indexes through categoryIndex, and
 * clones share the lists and arrays of the original.
 */
package com.qualara.ac.srf.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.srf.i18n.Messages;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.datarecord.DataVal;

import java.util.List;

/**
 * Settings of a scalable random forest, read from the parameters (see
 * {@link SRFSupportedParameters}) and the variable list: field indexes, the forest and tree
 * sizes, sampling, stopping rules, priors and costs, evaluation and output options.
 */
public class SRFSettings implements Cloneable {
	public String copyright() {
		return "Copyright Example Ltd. 2011";
	}

	/**
	 * Starts at -1, but the constructor throws when the variable list has no target, so a built
	 * object always holds an index of 0 or more.
	 */
	private int targetFieldIndex = -1;
	/**
	 * Its size drives both the default and the upper bound of numberOfVariables.
	 */
	private List<Integer> inputFieldsIndexes;
	private int frequencyWeightFieldIndex = -1;
	private int regressionWeightFieldsIndex = -1;

	private long randomSeed;
	private int numberOfBaseModels;
	private double sizeOfSample;
	private boolean handleImbalanceData;
	/**
	 * After construction it lies between 1 and the number of inputs, or is 1 when there are no
	 * inputs.
	 */
	private int numberOfVariables;
	private boolean selectVariablesByWeightedSampling;
	private long sizeOfDataForInMemoryBuilding;
	private int stepSize;
	private int numberOfBins;
	private boolean stepwise;
	private boolean useStopRuleForAccuracy;
	private int maxTreeDepth;
	/**
	 * Chooses which of minChildNodeSize and percentageOfChildNodeSize getMinChildNodeSize uses;
	 * the other one is read but ignored.
	 */
	private boolean usePercentageOfChildNodeSize;
	private int minChildNodeSize;
	private double percentageOfChildNodeSize;
	private double accuracyLimit;
	private int accuracyTrails;
	private int maxNodesNumber;
	private double missingValueThreshold;
	private double categoryMajorityThreshold;
	private int categoryCountThreshold;
	private double coefficientThreshold;
	private boolean predictionContribution;
	/**
	 * Any text other than an exact constant name becomes TopN.
	 */
	private ReportInterestingRulesBy reportInterestingRulesBy;
	private int numberOfTopInterestingRules;
	private double interestingRulesThreshold;
	private boolean interestingRule;
	private int maxDepthOfInterestingRule;
	/**
	 * Chooses between percentageOfMinimalSupport and thresholdOfMinimalSupport in
	 * getMinimalSupport.
	 */
	private SRFWayOfThresholdOfMinimalSupport minimalSupportBy;
	private double percentageOfMinimalSupport;
	private int thresholdOfMinimalSupport;
	private int numberOfNodesToExpand;
	private int memorySizeForUseMB;
	private int memoryForInMemoryBuildMB;
	private int optimalPartitionThreshold;
	private int taskParallelThreshold;
	private boolean debug;
	private boolean recordTime;

	/** costs[observed][predicted] of misclassification, null for a continuous target */
	private double[][] missingClassifingCost;

	/** prior probability of each target category, null when none is given */
	private double[] prior;

	/**
	 * Order matters: the target check runs before any parameter is read, and the input list must
	 * be known before numberOfVariables is derived. The target variable is needed both for the
	 * predictor count and for the costs and priors. The checks here report failures as ACException
	 * with a message from Messages.
	 */
	public SRFSettings(Parameters parameters, VarList varList) {
		ParamParser parser = ParamParser.getParser(parameters);
		this.targetFieldIndex = varList.indexOfTarget();
		if (this.targetFieldIndex < 0) {
			throw new ACException(Messages.SETTING_NO_TARGET_FIELD);
		}
		this.inputFieldsIndexes = varList.indexesOfInputs();
		this.frequencyWeightFieldIndex = varList.indexOfFrequenceWeight();
		this.regressionWeightFieldsIndex = varList.indexOfVar(VariableRole.RegressionWeight);

		this.randomSeed = parser.getLong("randomSeed");
		this.numberOfBaseModels = parser.getInt("numberOfBaseModels");
		this.sizeOfSample = parser.getDouble("sizeOfSample");
		this.handleImbalanceData = parser.getBool("handleImbalanceData");
		this.selectVariablesByWeightedSampling = parser.getBool("selectVariablesByWeightedSampling");
		// The value is read as an int and widened to the long field.
		this.sizeOfDataForInMemoryBuilding = parser.getInt("sizeOfDataForInMemoryBuilding");
		this.stepSize = parser.getInt("stepSize");
		this.numberOfBins = parser.getInt("numberOfBins");
		this.stepwise = parser.getBool("stepWise");
		this.useStopRuleForAccuracy = parser.getBool("useStopRuleForAccuracry");
		this.maxTreeDepth = parser.getInt("maxTreeDepth");
		this.usePercentageOfChildNodeSize = parser.getBool("usePercentageOfChildNodeSize");
		this.minChildNodeSize = parser.getInt("minChildNodeSize");
		this.percentageOfChildNodeSize = parser.getDouble("percentageOfChildNodeSize");
		this.accuracyLimit = parser.getDouble("accuracyLimit");
		this.accuracyTrails = parser.getInt("accuracyTrails");
		this.maxNodesNumber = parser.getInt("maxNodesNumber");
		this.missingValueThreshold = parser.getDouble("missingValueThreshold");
		this.categoryMajorityThreshold = parser.getDouble("categoryMajorityThreshold");
		this.categoryCountThreshold = parser.getInt("categoryCountThreshold");
		this.coefficientThreshold = parser.getDouble("coefficientThreshold");
		this.predictionContribution = parser.getBool("predictorContribution");
		this.reportInterestingRulesBy = ReportInterestingRulesBy.fromString(parser.getString("reportInterestingRulesBy"));
		this.numberOfTopInterestingRules = parser.getInt("numberOfTopInterestingRules");
		this.interestingRulesThreshold = parser.getDouble("interestingRulesThreshold");
		this.interestingRule = parser.getBool("isInterestingRules");
		this.maxDepthOfInterestingRule = parser.getInt("maxDepthOfInterestingRules");
		this.minimalSupportBy = SRFWayOfThresholdOfMinimalSupport.fromString(parser.getString("minimalSupportOfCandicatesBy"));
		this.percentageOfMinimalSupport = parser.getDouble("percentageOfMinimalSupportOfCandicates");
		this.thresholdOfMinimalSupport = parser.getInt("thresholdOfMinimalSupportOfCandidateNodes");
		this.numberOfNodesToExpand = parser.getInt("numberOfNodesToExpand");
		this.memorySizeForUseMB = parser.getInt("memorySizeForUseMB");
		this.memoryForInMemoryBuildMB = parser.getInt("memoryForInMemoryBuildMB");
		this.optimalPartitionThreshold = parser.getInt("optimalPartitionThreshold");
		this.taskParallelThreshold = parser.getInt("taskParallelThreshold");
		// Diagnostic switches that the plans also read; they are not among the supported
		// parameters and default to off.
		this.debug = parser.hasParam("debug") && Boolean.TRUE.equals(parser.getBool("debug"));
		this.recordTime = parser.hasParam("recordTime") && Boolean.TRUE.equals(parser.getBool("recordTime"));

		Variable target = varList.getVar(this.targetFieldIndex);
		// 0 asks for the usual choice: the square root of the number of inputs for classification,
		// a third of them for regression, at least one.
		int nInputs = this.inputFieldsIndexes.size();
		// Example: 10 inputs give floor(sqrt(10)) = 3 for a categorical target and 10 / 3 = 3 for
		// a continuous one; 100 inputs give 10 and 33.
		this.numberOfVariables = parser.getInt("numberOfVariables");
		if (this.numberOfVariables == 0) {
			this.numberOfVariables = target.isCategorical() ? (int) Math.floor(Math.sqrt(nInputs))
					: nInputs / 3;
		}
		// Clamps any request into the range 1 to the number of inputs. A request of 50 with 10
		// inputs gives 10, and a negative request gives 1. Two continuous inputs, whose default 2
		// / 3 is 0, also give 1, and with no inputs at all the result is 1.
		this.numberOfVariables = Math.max(1, Math.min(this.numberOfVariables, Math.max(nInputs, 1)));

		// Costs and priors need the target's categories; the variable list may get them only from
		// the forest's encoders, and the settings are then read again.
		if (target.isCategorical() && target.getEncoder().getNumOfCategories() > 0) {
			// When this block is skipped, or the target is continuous, both the cost matrix and
			// the prior stay null.
			int nCat = target.getEncoder().getNumOfCategories();
			// Starts as unit costs, 0 on the diagonal and 1 elsewhere, so any pair that is never
			// given a cost keeps cost 1 for a wrong prediction.
			this.missingClassifingCost = new double[nCat][nCat];
			for (int i = 0; i < nCat; i++)
				for (int j = 0; j < nCat; j++)
					this.missingClassifingCost[i][j] = (i == j) ? 0.0 : 1.0;
			Parameter costs = parameters.getParameter("missingClassifingCost");
			if (costs != null) {
				// Each entry is a struct with observed, predicted and value, and it overwrites one
				// cell. A later entry for the same pair replaces an earlier one, and diagonal
				// cells can be set too.
				for (ParamValue v : (ListParamValue) costs.getValue()) {
					StructParamValue cost = (StructParamValue) v;
					int observed = categoryIndex(target, cost.get("observed"), Messages.SETTING_INVALID_OBSERVED_VALUE);
					int predicted = categoryIndex(target, cost.get("predicted"), Messages.SETTING_INVALID_PREDICTED_VALUE);
					this.missingClassifingCost[observed][predicted] = ((RealParamValue) cost.get("value").getValue()).getValue();
				}
			}
			Parameter priors = parameters.getParameter("priorityProbability");
			// An absent or empty list leaves prior null.
			if (priors != null && ((ListParamValue) priors.getValue()).size() > 0) {
				this.prior = new double[nCat];
				// Marks which categories got a probability, so both a repeated category and a
				// missing one are caught.
				boolean[] seen = new boolean[nCat];
				double sum = 0;
				for (ParamValue v : (ListParamValue) priors.getValue()) {
					StructParamValue p = (StructParamValue) v;
					int cat = categoryIndex(target, p.get("targetCategory"), Messages.WRONG_TARGET_CATEGORY_VALUE_IN_PRIORITY_PROBABILITY);
					if (seen[cat]) {
						throw new ACException(Messages.REDUNDANT_TARGET_CATEGORY_INCLUDED_IN_PRIORITY_PROBABILITY);
					}
					seen[cat] = true;
					this.prior[cat] = ((RealParamValue) p.get("probability").getValue()).getValue();
					sum += this.prior[cat];
				}
				// Every category must appear exactly once; with three categories, giving only two
				// of them throws here.
				for (boolean s : seen) {
					if (!s) {
						throw new ACException(Messages.NOT_ALL_TARGET_CATEGORY_INCLUDED_IN_PRIORITY_PROBABILITY);
					}
				}
				// Example: 0.5, 0.3 and 0.2 sum to 1 and pass, while 0.5, 0.3 and 0.3 sum to 1.1
				// and throw. The 1e-6 tolerance absorbs rounding of decimal input.
				if (Math.abs(sum - 1.0) > 1e-6) {
					throw new ACException(Messages.SUM_OF_PRIORITY_PROBABILITY_NOT_ONE);
				}
			}
		}
	}

	/**
	 * Maps a category name from a parameter to the encoder's index, which is then used as a row or
	 * column of the cost matrix and as a slot in prior. A value the target cannot convert, or one
	 * the encoder does not accept, throws the given message with the raw text.
	 */
	private static int categoryIndex(Variable target, Parameter param, Messages error) {
		String value = ((StringParamValue) param.getValue()).getValue();
		DataVal val = target.toDataVal(value);
		if (val == null || !target.getEncoder().isValidValue(val)) {
			throw new ACException(error, value);
		}
		return (int) target.getEncoder().encode(val);
	}

	/**
	 * This is a shallow copy from Object.clone: numbers and flags are copied, but the input list,
	 * the cost matrix and the prior array are shared with the original. So the two setters change
	 * only the clone, while writing into a shared array changes both objects. The class implements
	 * Cloneable, so super.clone does not throw here.
	 */
	@Override
	public SRFSettings clone() {
		try {
			return (SRFSettings) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getTargetFieldIndex() { return targetFieldIndex; }
	public List<Integer> getInputFieldsIndexes() { return inputFieldsIndexes; }
	public int getFrequencyWeightFieldIndex() { return frequencyWeightFieldIndex; }
	public void setFrequencyWeightFieldIndex(int index) { this.frequencyWeightFieldIndex = index; }
	public int getRegressionWeightFieldsIndex() { return regressionWeightFieldsIndex; }
	public long getRandomSeed() { return randomSeed; }
	public int getNumberOfBaseModels() { return numberOfBaseModels; }
	public double getSizeOfSample() { return sizeOfSample; }
	public boolean isHandleImbalanceDataTag() { return handleImbalanceData; }
	public int getNumberOfVariables() { return numberOfVariables; }
	public boolean isSelectVariablesByWeightedSamplingTag() { return selectVariablesByWeightedSampling; }
	public long getSizeOfDataForInMemoryBuilding() { return sizeOfDataForInMemoryBuilding; }
	public void setSizeOfDataForInMemoryBuilding(long size) { this.sizeOfDataForInMemoryBuilding = size; }
	public int getStepSize() { return stepSize; }
	public int getNumberOfBins() { return numberOfBins; }
	public boolean isStepwise() { return stepwise; }
	public boolean isUseStopRuleForAccuracryTag() { return useStopRuleForAccuracy; }
	public int getMaxTreeDepth() { return maxTreeDepth; }
	public int getMaxNodesNumber() { return maxNodesNumber; }
	public double getAccuracyLimit() { return accuracyLimit; }
	public int getAccuracyTrails() { return accuracyTrails; }
	public double getMissingValueThreshold() { return missingValueThreshold; }
	public double getCategoryMajorityThreshold() { return categoryMajorityThreshold; }
	public int getCategoryCountThreshold() { return categoryCountThreshold; }
	public double getCoefficientThreshold() { return coefficientThreshold; }
	public boolean isPredictionContribution() { return predictionContribution; }
	public ReportInterestingRulesBy getReportInteresingRulesBy() { return reportInterestingRulesBy; }
	public int getNumberOfTopInterestingRules() { return numberOfTopInterestingRules; }
	public double getInterestingRulesThreshold() { return interestingRulesThreshold; }
	public boolean isInterestingRule() { return interestingRule; }
	public int getMaxDepthOfInterestingRule() { return maxDepthOfInterestingRule; }
	/**
	 * @param totalWeight weight of the cases a tree's root receives
	 * @return the least weight of cases a node needs to be a candidate interesting rule
	 */
	public double getMinimalSupport(double totalWeight) {
		// Example: a percentage of 5 and a root weight of 2000 give a support of 100. With
		// AbsoluateValue, the fixed threshold is returned whatever the weight.
		return minimalSupportBy == SRFWayOfThresholdOfMinimalSupport.AbsoluateValue ? thresholdOfMinimalSupport
				: totalWeight * percentageOfMinimalSupport / 100.0;
	}
	public int getNumberOfNodesToExpand() { return numberOfNodesToExpand; }
	public int getMemorySizeForUseMB() { return memorySizeForUseMB; }
	public int getMemoryForInMemoryBuildMB() { return memoryForInMemoryBuildMB; }
	public int getOptimalPartitionThreshold() { return optimalPartitionThreshold; }
	public int getTaskParallelThreshold() { return taskParallelThreshold; }
	public boolean isDebug() { return debug; }
	public boolean isRecordTime() { return recordTime; }
	/**
	 * Returns the stored matrix itself, not a copy, so a caller that writes into it changes these
	 * settings and every clone that shares it.
	 */
	public double[][] getMissingClassifingCost() { return missingClassifingCost; }
	/**
	 * Also returned without copying; RFTree passes it together with the cost matrix when it scores
	 * a categorical node.
	 */
	public double[] getPrior() { return prior; }

	/**
	 * Bias correction chooses each node's split variable on the out-of-bag cases. No parameter
	 * asks for it, so it stays off.
	 */
	public boolean isCorrectTheBiasTag() { return false; }

	/**
	 * @param totalCases cases of the tree
	 * @return the minimum number of cases of a child node
	 */
	public double getMinChildNodeSize(long totalCases) {
		// Example: 2 percent of 1000 cases gives 20.0; otherwise the fixed minChildNodeSize is
		// returned as a double.
		return usePercentageOfChildNodeSize ? totalCases * percentageOfChildNodeSize / 100.0
				: minChildNodeSize;
	}
}
