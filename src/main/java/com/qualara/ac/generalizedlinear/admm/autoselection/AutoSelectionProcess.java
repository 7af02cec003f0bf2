package com.qualara.ac.generalizedlinear.admm.autoselection;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.generalizedlinear.admm.base.ADMMUtils;
import com.qualara.ac.generalizedlinear.admm.base.BuildMultipleADMMProcess;
import com.qualara.ac.generalizedlinear.admm.lambdaselection.LambdaSearchResults;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncComb;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncList;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.CCBitSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Automatic model selection by penalized estimation through ADMM, step by step: the penalty is
 * chosen for the rule-based distribution and link function, then the combination is chosen
 * among the candidates with that penalty (keeping the effects whose estimates are not 0), and
 * last the effects of the model with the chosen penalty are those whose estimates are not 0.
 * Each step is one ADMM job (one run per candidate, in parallel); the director moves the step on.
 */
public class AutoSelectionProcess {

	/**
	 * The steps of the selection.
	 */
	public static enum AutoSelectionStep {
		LambdaSelection, DistLinkCombSelection, VariableSelection, Finish
	}

	private final MutableParameters parameters;
	private final GLESettings settings;
	private final ContainerService containerService;
	private final RecordChannel cachedData;
	private final DistLinkFuncList distLinkFuncList;
	private final boolean tgtIsCat;
	private final boolean useSample;
	private DesignMatrix designMatrix;
	private final int[] effectIndex;
	private final double[] depFreqCount;
	private final VarList varList;
	private final double totalFreq;
	private final double[] lambdaList;
	private final List<Tuple2<Double, Double>> lambda1Lambda2List;
	private final ADMMUtils utils = new ADMMUtils();
	private AutoSelectionStep step = AutoSelectionStep.LambdaSelection;
	private BuildMultipleADMMProcess build = null;
	private LambdaSearchResults lambdaResults = null;
	private LambdaSearchResults lambdaSearchResults = null;
	private double minASEForLambdaSelection = Double.POSITIVE_INFINITY;
	private double minASEForModelSelection = Double.POSITIVE_INFINITY;
	private ArrayList<ModelEffect> selectedEffects = null;

	public AutoSelectionProcess(MutableParameters parameters, GLESettings settings, ContainerService containerService,
			RecordChannel cachedData, DistLinkFuncList distLinkFuncList, boolean tgtIsCat, boolean useSample,
			DesignMatrix designMatrix, int[] effectIndex, double[] depFreqCount, VarList varList, double totalFreq,
			double[] lambdaList, List<Tuple2<Double, Double>> lambda1Lambda2List) {
		this.parameters = new MutableParameters(parameters);
		this.settings = settings;
		this.containerService = containerService;
		this.cachedData = cachedData;
		this.distLinkFuncList = distLinkFuncList;
		this.tgtIsCat = tgtIsCat;
		this.useSample = useSample;
		this.designMatrix = designMatrix;
		this.effectIndex = effectIndex;
		this.depFreqCount = depFreqCount;
		this.varList = varList;
		this.totalFreq = totalFreq;
		this.lambdaList = lambdaList;
		this.lambda1Lambda2List = lambda1Lambda2List;
	}

	public AutoSelectionStep getStep() {
		return step;
	}

	public void setStep(AutoSelectionStep step) {
		this.step = step;
	}

	/**
	 * @return the parameters of this selection's ADMM runs
	 */
	public MutableParameters getParameters() {
		return parameters;
	}

	public void setDesignMatrix(DesignMatrix designMatrix) {
		this.designMatrix = designMatrix;
	}

	/**
	 * Writes the settings' distribution and link function into this selection's parameters.
	 */
	public void updateDistLinkParameter() {
		parameters.setParameter(Parameter.makeStringParam("distribution", utils.getDistributionName(settings.getDistributionType())));
		parameters.setParameter(Parameter.makeStringParam("linkFunction", settings.getLinkFunctionType().name()));
		parameters.setParameter(Parameter.makeRealParam("linkParam", settings.getLinkParam()));
	}

	/**
	 * Starts the penalty search again (for a new distribution and link function).
	 */
	public void reStartLambdaSelect() {
		build = null;
		updateDistLinkParameter();
	}

	public ExecutionPlan getExecutionPlan(ACSerializable mapperSharedData, double[] initParams, CCBitSet initRedun,
			boolean isLargeP, boolean hasCaseCount) {
		build = new BuildMultipleADMMProcess(parameters, settings, containerService, cachedData, tgtIsCat, useSample,
				designMatrix, effectIndex, depFreqCount, varList, totalFreq);
		if (initParams == null) {
			Tuple2<double[], CCBitSet> init = utils.generateInitValuesForADMM(settings, designMatrix, varList,
					cachedData.getRecordIterator(), isLargeP);
			initParams = init.first;
			initRedun = init.second;
		}
		lambdaResults = null;
		switch (step) {
		case LambdaSelection:
			lambdaResults = new LambdaSearchResults(settings, designMatrix, effectIndex, depFreqCount, varList, totalFreq,
					cachedData, lambdaList != null ? lambdaList.length : lambda1Lambda2List.size());
			lambdaSearchResults = lambdaResults;
			return build.createModelEstPlanForLambdaList(lambdaList, lambda1Lambda2List, mapperSharedData, initParams, initRedun,
					hasCaseCount);
		case DistLinkCombSelection:
			return build.createModelEstPlanForDistLinkList(distLinkFuncList, mapperSharedData, null, null, isLargeP, hasCaseCount);
		default:
			lambdaResults = new LambdaSearchResults(settings, designMatrix, effectIndex, depFreqCount, varList, totalFreq,
					cachedData, 1);
			return build.createModelEstPlanForLambdaList(currentLambdaList(), currentLambdaPairs(), mapperSharedData, initParams,
					initRedun, hasCaseCount);
		}
	}

	private double[] currentLambdaList() {
		return lambdaList == null ? null : new double[] { settings.getADMMSettings().getPenaltyParamLambda() };
	}

	private List<Tuple2<Double, Double>> currentLambdaPairs() {
		if (lambda1Lambda2List == null) {
			return null;
		}
		List<Tuple2<Double, Double>> pairs = new ArrayList<Tuple2<Double, Double>>();
		pairs.add(new Tuple2<Double, Double>(settings.getADMMSettings().getPenaltyParamLambda1(),
				settings.getADMMSettings().getPenaltyParamLambda2()));
		return pairs;
	}

	/**
	 * Takes the results of the step's ADMM runs; the variable selection step reads the
	 * estimates of its single run.
	 */
	public void postAnalyze(DirectorExecutionResults results) {
		if (build == null) {
			return;
		}
		if (step == AutoSelectionStep.DistLinkCombSelection) {
			build.generateASEValues(results);
			if (build.getChoice() >= 0) {
				minASEForModelSelection = build.getMinASE();
			}
		} else if (lambdaResults != null && lambdaResults.take(results)) {
			if (step == AutoSelectionStep.LambdaSelection) {
				minASEForLambdaSelection = lambdaResults.getMinASE();
			} else if (step == AutoSelectionStep.VariableSelection) {
				selectedEffects = utils.selectedEffects(settings, designMatrix, lambdaResults.getChosenEstimates());
			}
		}
	}

	/**
	 * @return lambda, lambda1 and lambda2 of the chosen penalty (missing before the choice)
	 */
	public double[] getLambda() {
		double[] res = { MissingValue.getMissing(), MissingValue.getMissing(), MissingValue.getMissing() };
		int choice = lambdaSearchResults == null ? -1 : lambdaSearchResults.getChoice();
		if (choice >= 0) {
			if (lambdaList != null) {
				res[0] = lambdaList[choice];
			} else if (lambda1Lambda2List != null) {
				res[1] = lambda1Lambda2List.get(choice).first;
				res[2] = lambda1Lambda2List.get(choice).second;
			}
		}
		return res;
	}

	public double getMinASEForLambdaSelection() {
		return minASEForLambdaSelection;
	}

	public double getMinASEForModelSelection() {
		return minASEForModelSelection;
	}

	/**
	 * @return the chosen combination with the effects its estimates keep, or null before the
	 *         choice
	 */
	public Tuple2<DistLinkFuncComb, ArrayList<ModelEffect>> getDistLinkEffectSelected() {
		int choice = build == null ? -1 : build.getChoice();
		if (choice < 0) {
			return null;
		}
		DistLinkFuncComb comb = distLinkFuncList.getDistLinkFuncList().get(choice);
		List<Double> estimates = build.getOptimEstimatedParams();
		ArrayList<ModelEffect> effects = estimates == null ? new ArrayList<ModelEffect>(settings.getModelEffects())
				: utils.selectedEffects(settings, designMatrix, estimates);
		return new Tuple2<DistLinkFuncComb, ArrayList<ModelEffect>>(comb, effects);
	}

	/**
	 * @return the effects the final penalized estimates keep (all when none was read)
	 */
	public ArrayList<ModelEffect> getSelectedEffects() {
		return selectedEffects == null ? new ArrayList<ModelEffect>(settings.getModelEffects()) : selectedEffects;
	}
}
