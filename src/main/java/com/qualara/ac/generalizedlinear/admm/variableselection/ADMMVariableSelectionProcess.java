/*
 * Builds the plan for one penalized ADMM estimation over the design matrix, then turns that run's
 * estimates into the list of effects kept. The calls run in order: getExecutionPlan sets up the
 * job, generateVariableSelectionResults stores the estimates from its result, and
 * generateOutputEffects reads them. The estimates field is the only state passed between these
 * steps. Picking the kept effects from the estimates is left to ADMMUtils.
 */
package com.qualara.ac.generalizedlinear.admm.variableselection;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.generalizedlinear.admm.base.ADMMUtils;
import com.qualara.ac.generalizedlinear.admm.base.BuildMultipleADMMProcess;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.math.statistics.CCBitSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects the effects by penalized estimation: one ADMM run with the chosen penalty over all the
 * records; the effects whose estimates it leaves different from 0 are selected.
 */
public class ADMMVariableSelectionProcess {

	private final GLESettings settings;
	private final VarList varList;
	private final DesignMatrix designMatrix;
	private final ContainerService containerService;
	private final boolean tgtIsCat;
	private final boolean useSample;
	private final ADMMUtils utils = new ADMMUtils();
	/**
	 * Stays null until a result with estimates is read; while it is null, generateOutputEffects
	 * returns every model effect instead.
	 */
	private List<Double> estimates = null;

	public ADMMVariableSelectionProcess(GLESettings settings, VarList varList, DesignMatrix designMatrix,
			ContainerService containerService, boolean tgtIsCat, boolean useSample) {
		this.settings = settings;
		this.varList = varList;
		this.designMatrix = designMatrix;
		this.containerService = containerService;
		this.tgtIsCat = tgtIsCat;
		this.useSample = useSample;
	}

	public ExecutionPlan getExecutionPlan(MutableParameters parameters, ACSerializable mapperSharedData, double[] initParams,
			CCBitSet initRedun, boolean hasCaseCount) {
		// A new builder is made on each call, so nothing carries over between plans.
		BuildMultipleADMMProcess build = new BuildMultipleADMMProcess(parameters, settings, containerService, null, tgtIsCat,
				useSample, designMatrix, null, null, varList, 0);
		List<Tuple2<Double, Double>> pairs = null;
		double[] lambdas = null;
		// Exactly one of pairs and lambdas ends up non-null. Elastic net gets a one-element list
		// holding the (lambda1, lambda2) pair; any other method gets a one-element lambda array.
		// Both are passed to the builder.
		if (settings.getADMMSettings().getVariableSelectionMethod() == com.qualara.ac.generalizedlinear.settings.VariableSelectionMethod.ELASTIC_NET) {
			pairs = new ArrayList<Tuple2<Double, Double>>();
			pairs.add(new Tuple2<Double, Double>(settings.getADMMSettings().getPenaltyParamLambda1(),
					settings.getADMMSettings().getPenaltyParamLambda2()));
		} else {
			lambdas = new double[] { settings.getADMMSettings().getPenaltyParamLambda() };
		}
		return build.createModelEstPlanForLambdaList(lambdas, pairs, mapperSharedData, initParams, initRedun, hasCaseCount);
	}

	/**
	 * Reads the estimates of the run from its output container.
	 */
	public void generateVariableSelectionResults(DirectorExecutionResults.Result result) {
		List<Double> read = utils.readEstimates(result);
		// A null read leaves any earlier estimates in place rather than clearing them.
		if (read != null) {
			estimates = read;
		}
	}

	/**
	 * @return the selected effects (all the effects when no estimates were read)
	 */
	public List<ModelEffect> generateOutputEffects() {
		// The fallback copies the settings' effects into a new list, so changing the returned list
		// leaves the settings untouched.
		return estimates == null ? new ArrayList<ModelEffect>(settings.getModelEffects())
				: utils.selectedEffects(settings, designMatrix, estimates);
	}
}
