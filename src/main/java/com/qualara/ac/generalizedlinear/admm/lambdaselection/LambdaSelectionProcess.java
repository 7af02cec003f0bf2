package com.qualara.ac.generalizedlinear.admm.lambdaselection;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.generalizedlinear.admm.base.BuildMultipleADMMProcess;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.CCBitSet;

import java.util.List;

/**
 * Chooses the penalty of penalized estimation: ADMM estimates the model on the training part of
 * the records for every penalty searched, in parallel, and the penalty whose model predicts the
 * test part with the smallest average squared error is chosen.
 */
public class LambdaSelectionProcess {

	private final BuildMultipleADMMProcess build;
	private final LambdaSearchResults searchResults;
	private final double[] lambdaList;
	private final List<Tuple2<Double, Double>> lambda1Lambda2List;

	public LambdaSelectionProcess(MutableParameters parameters, GLESettings settings, ContainerService containerService,
			RecordChannel cachedData, boolean tgtIsCat, boolean useSample, DesignMatrix designMatrix, int[] effectIndex,
			double[] depFreqCount, VarList varList, double totalFreq, double[] lambdaList,
			List<Tuple2<Double, Double>> lambda1Lambda2List) {
		this.build = new BuildMultipleADMMProcess(parameters, settings, containerService, cachedData, tgtIsCat, useSample,
				designMatrix, effectIndex, depFreqCount, varList, totalFreq);
		this.lambdaList = lambdaList;
		this.lambda1Lambda2List = lambda1Lambda2List;
		this.searchResults = new LambdaSearchResults(settings, designMatrix, effectIndex, depFreqCount, varList, totalFreq,
				cachedData, lambdaList != null ? lambdaList.length : lambda1Lambda2List == null ? 0 : lambda1Lambda2List.size());
	}

	public ExecutionPlan getExecutionPlan(ACSerializable mapperSharedData, double[] initParams, CCBitSet initRedun,
			boolean hasCaseCount) {
		return build.createModelEstPlanForLambdaList(lambdaList, lambda1Lambda2List, mapperSharedData, initParams, initRedun,
				hasCaseCount);
	}

	/**
	 * Takes the results of the ADMM runs (once every run has reported).
	 */
	public void postAnalyze(DirectorExecutionResults results) {
		searchResults.take(results);
	}

	/**
	 * @return lambda, lambda1 and lambda2 of the chosen model (missing where the penalty has no
	 *         such parameter, and all missing before the choice)
	 */
	public double[] getLambda() {
		double[] res = { MissingValue.getMissing(), MissingValue.getMissing(), MissingValue.getMissing() };
		int choice = searchResults.getChoice();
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

	public double getMinASE() {
		return searchResults.getMinASE();
	}
}
