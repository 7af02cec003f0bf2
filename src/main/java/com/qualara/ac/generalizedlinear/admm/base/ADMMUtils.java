/*
 * Helpers that prepare and read back an ADMM estimation for the generalized linear engine, with no
 * state of their own. They share one parameter order: for a nominal target the categories of one
 * design parameter sit together, for an ordinal target the nCats - 1 thresholds come first, and an
 * estimated scale or ancillary parameter comes last. generateInitValuesForADMM yields starting
 * values and redundancy flags that generateEstimateParameters places in the run's parameters, and
 * setParameters4Penalty adds the penalty to such a parameter set. After the run, readEstimates
 * pulls the estimates from the output container and selectedEffects maps them back to model
 * effects.
 */
package com.qualara.ac.generalizedlinear.admm.base;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.ModelEffect;
import com.ibm.json.java.JSONObject;
import com.qualara.ac.acjson.JsonReader;
import com.qualara.ac.acjson.admm.ADMMOptimHistory;
import com.qualara.ac.acjson.annotation.Persistence;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.directorapi.ContainersResult;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.utilities.io.IOUtils;
import com.qualara.ac.generalizedlinear.base.GLEConstants;
import com.qualara.ac.generalizedlinear.base.GLEFilterRecordIterator;
import com.qualara.ac.generalizedlinear.modelpreparation.ModelPreMRResult;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncComb;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncGenerateUtils;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.StorageWithRange;
import com.qualara.ac.generalizedlinear.optimizer.GLEModelFitter;
import com.qualara.ac.generalizedlinear.optimizer.OptAccumStatsFactory;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.ac.generalizedlinear.settings.ScaleParaEstType;
import com.qualara.ac.generalizedlinear.settings.VariableSelectionMethod;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.utilities.mimetype.MimeType;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the generalized linear engine needs to hand an estimation to ADMM: the ADMM parameters
 * (with this engine's mapper as the client, its own parameters as the client's), the penalty of
 * the variable selection method, the client's shared data as an input container, the number of
 * parameters and their starting values.
 */
public class ADMMUtils {

	/**
	 * Engine parameters with these names are left out of the client's copy passed to ADMM.
	 */
	private static final String[] ADMM_CLIENT_EXCLUDED = { "jobType" };

	/**
	 * @return the combination of distribution and link function the rules pick for the target
	 */
	public DistLinkFuncComb generateDistLinkCombination4LambdaSelection(GLESettings settings, MeasureLevel measureLevel,
			int numOfCats, boolean isADMMAutoLambda) {
		// The storage is fixed as real or integer with negative values, whatever the target, and
		// only the first combination of the generated list is used.
		return new DistLinkFuncGenerateUtils(settings, true)
				.generateDistLinkFuncList(measureLevel, StorageWithRange.RealOrIntegerWithNegative, numOfCats).get(0);
	}

	/**
	 * @return the name the "distribution" parameter gives the distribution
	 */
	public String getDistributionName(DistributionType dist) {
		// Both categorical targets go to ADMM as one multinomial distribution; any other
		// distribution keeps its enum name.
		return dist == DistributionType.NOMINAL || dist == DistributionType.ORDINAL ? "MULTINOMIAL" : dist.name();
	}

	/**
	 * @return the number of parameters ADMM estimates for the model
	 */
	public int getNumOfParams(boolean intercept, DistributionType dist, int nFixed, int numOfCats,
			ScaleParaEstType negBinomAncParaEst, ScaleParaEstType scaleParaEst) {
		// A nominal target has one coefficient per design parameter per non-reference category,
		// e.g. 4 parameters and 3 categories give 4 * 2 = 8.
		if (dist == DistributionType.NOMINAL) {
			return nFixed * (numOfCats - 1);
		} else if (dist == DistributionType.ORDINAL) {
			// An ordinal target shares the design parameters across categories and adds numOfCats
			// - 1 thresholds, e.g. 4 + 3 - 1 = 6.
			return nFixed + numOfCats - 1;
		} else if (dist == DistributionType.NEG_BINOMIAL && negBinomAncParaEst == ScaleParaEstType.MLE) {
			// The negative binomial ancillary parameter, when estimated by maximum likelihood,
			// takes one extra, last position.
			return nFixed + 1;
		} else if (scaleParaEst == ScaleParaEstType.MLE && (dist == DistributionType.NORMAL || dist == DistributionType.GAMMA
				|| dist == DistributionType.INVERSE_GAUSS || dist == DistributionType.TWEEDIE)) {
			// An estimated scale parameter of these distributions takes the same extra, last
			// position; every other case estimates only the fixed parameters.
			return nFixed + 1;
		}
		return nFixed;
	}

	/**
	 * The parameters of an ADMM run that estimates the model of the settings: the engine's mapper
	 * is the client, with the engine's parameters; a normal linear model with a fixed scale is a
	 * quadratic objective.
	 */
	public MutableParameters generateEstimateParameters(GLESettings settings, MutableParameters gleParameters, int numOfParams,
			double[] initParams, CCBitSet initRedun, String containerEntryName) {
		MutableParameters params = new MutableParameters();
		params.setParameter(Parameter.makeStringParam("clientModuleID", GLEConstants.MODULE_ID));
		params.setParameter(Parameter.makeStringParam("clientMapperComponentID", GLEConstants.MAPPER_COMPONENT_ID));
		List<Parameter> client = new ArrayList<Parameter>();
		// Copies each engine parameter except those named in ADMM_CLIENT_EXCLUDED, so ADMM passes
		// them on to the client mapper.
		for (Parameter p : gleParameters) {
			boolean excluded = false;
			for (String name : ADMM_CLIENT_EXCLUDED) {
				excluded |= name.equals(p.getName());
			}
			if (!excluded) {
				client.add(p);
			}
		}
		params.setParameter(new Parameter("clientParameter", new StructParamValue(client)));
		params.setParameter(Parameter.makeStringParam("objectiveFunction",
				OptAccumStatsFactory.isQuadratic(settings) ? "Quadratic" : "Analytic"));
		params.setParameter(Parameter.makeIntParam("numOfParameters", numOfParams));
		params.setParameter(Parameter.makeIntParam("threshold4LargeP", settings.getADMMSettings().getLargePThreshold()));
		// Initial values are sent only when given; a null array leaves both of these parameters
		// unset.
		if (initParams != null) {
			List<ParamValue> init = new ArrayList<ParamValue>();
			for (double v : initParams) {
				init.add(new RealParamValue(v));
			}
			params.setParameter(Parameter.makeBoolParam("ifSetInitialParams", true));
			params.setParameter(new Parameter("initialParameters", new ListParamValue(init)));
		}
		if (initRedun != null) {
			List<ParamValue> redun = new ArrayList<ParamValue>();
			for (int i = 0; i < numOfParams; i++) {
				// Positions beyond the bit set's size count as true, e.g. numOfParams 5 with a set
				// of size 3 sends the last two flags as true.
				redun.add(new BoolParamValue(i >= initRedun.size() || initRedun.get(i)));
			}
			params.setParameter(Parameter.makeBoolParam("ifSetInitRedundancyInfo", true));
			params.setParameter(new Parameter("initRedundancyInfo", new ListParamValue(redun)));
		}
		params.setParameter(Parameter.makeBoolParam("nonNegRegression", settings.getNonNegRegression()));
		params.setParameter(Parameter.makeBoolParam("intercept", settings.isIntercept()));
		params.setParameter(Parameter.makeIntParam("maxStepHalvings", settings.getOptSettings().getMaxStephalvings()));
		if (containerEntryName != null) {
			params.setParameter(Parameter.makeStringParam("containerEntryName", containerEntryName));
		}
		// Any of the three penalty values already present in the engine's parameters is carried
		// over unchanged.
		for (String lambda : new String[] { "lambda", "lambda1", "lambda2" }) {
			if (gleParameters.getParameter(lambda) != null) {
				params.setParameter(gleParameters.getParameter(lambda));
			}
		}
		return params;
	}

	/**
	 * Sets the penalty of the variable selection method (L1 for LASSO, L1 plus L2 for the elastic
	 * net, none otherwise) with one penalty group per effect; the intercept, the thresholds of an
	 * ordinal target and an estimated scale or ancillary parameter are not penalized.
	 */
	public void setParameters4Penalty(GLESettings settings, MutableParameters params, DesignMatrix designMatrix,
			boolean isOrdinal) {
		VariableSelectionMethod method = settings.getADMMSettings().getVariableSelectionMethod();
		String penalty = method == VariableSelectionMethod.LASSO ? "L1"
				: method == VariableSelectionMethod.ELASTIC_NET ? "L1PlusL2" : "None";
		params.setParameter(Parameter.makeStringParam("penaltyFunction", penalty));
		// The first target's category count; it feeds perParam only for a nominal distribution and
		// offset only when isOrdinal is set.
		int nCats = designMatrix.getDepVarsCategories()[0];
		DistributionType dist = settings.getDistributionType();
		int perParam = dist == DistributionType.NOMINAL ? nCats - 1 : 1;
		int offset = isOrdinal ? nCats - 1 : 0;
		List<ParamValue> starts = new ArrayList<ParamValue>();
		List<ParamValue> noPenalty = new ArrayList<ParamValue>();
		// The thresholds of an ordinal target form one group starting at 0, listed as unpenalized;
		// noPenalty holds positions in the starts list, not parameter indices.
		if (offset > 0) {
			noPenalty.add(new IntParamValue(starts.size()));
			starts.add(new IntParamValue(0));
		}
		int nEffects = designMatrix.getNFixedEffects();
		int[] first = new int[1];
		int[] count = new int[1];
		for (int e = 0; e < nEffects; e++) {
			designMatrix.getParamsForFixedEffect(e, first, count);
			// With an intercept, effect 0 is the intercept's group and is listed as unpenalized.
			if (settings.isIntercept() && e == 0) {
				noPenalty.add(new IntParamValue(starts.size()));
			}
			// Each effect's group starts at its first design parameter scaled to ADMM's order,
			// e.g. a nominal target with 3 categories and first parameter 3 starts at 6.
			starts.add(new IntParamValue(offset + first[0] * perParam));
		}
		int nEst = getNumOfParams(settings.isIntercept(), dist, designMatrix.getNFixedParameters(), nCats,
				settings.getNegBinomAncParaEst(), settings.getScaleParaEstType());
		// A count beyond thresholds plus fixed coefficients means a scale or ancillary parameter
		// exists; it becomes its own unpenalized group at the last index, e.g. normal with an
		// estimated scale and 5 fixed parameters puts a group at 5.
		if (nEst > offset + designMatrix.getNFixedParameters() * perParam) {
			noPenalty.add(new IntParamValue(starts.size()));
			starts.add(new IntParamValue(nEst - 1));
		}
		params.setParameter(new Parameter("penaltyGroupStartingParams", new ListParamValue(starts)));
		if (!noPenalty.isEmpty()) {
			params.setParameter(new Parameter("noPenaltyGroupStartingParams", new ListParamValue(noPenalty)));
		}
		params.setParameter(Parameter.makeRealParam("lambda", settings.getADMMSettings().getPenaltyParamLambda()));
		params.setParameter(Parameter.makeRealParam("lambda1", settings.getADMMSettings().getPenaltyParamLambda1()));
		params.setParameter(Parameter.makeRealParam("lambda2", settings.getADMMSettings().getPenaltyParamLambda2()));
	}

	/**
	 * @return the client's shared data as an input container channel named like the shared data
	 *         channel of the engine's mapper
	 */
	public ContainerChannel generateEstimateSharedData(ACSerializable mapperSharedData, ContainerService containerService) {
		// Container and entry both get the mapper's shared data name and the same binary data mime
		// type.
		MetaData meta = new MetaData(new com.qualara.utilities.functional.Tuple2<String, String>("mime-type",
				MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType()));
		final WritableContainer container = containerService.buildContainer(GLEConstants.MAPPER_SHAREDDATE_NAME, meta);
		try {
			container.open();
			OutputStream os = container.createEntry(new ContainerEntry(GLEConstants.MAPPER_SHAREDDATE_NAME, meta));
			DataOutputStream out = new DataOutputStream(os);
			// The shared data serializes itself into the single entry; the stream and container
			// are closed before the container is turned readable.
			mapperSharedData.writeObject(out);
			out.flush();
			os.close();
			container.close();
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		return new ContainersResult(GLEConstants.MAPPER_SHAREDDATE_NAME,
				Collections.singletonList(container.asReadableContainer())).asContainerChannel();
	}

	/**
	 * @return the estimates an ADMM run wrote into its output container (its "admmOutput.json"
	 *         entry), or null when the result holds no such container
	 */
	public List<Double> readEstimates(DirectorExecutionResults.Result result) {
		if (result.getType() != DirectorExecutionResults.Result.ResultType.CONTAINER) {
			return null;
		}
		// Containers are opened one by one; the first holding a non-empty output entry gives the
		// answer and later ones are not opened.
		ContainerIterator it = result.asContainerChannel().getContainerIterator();
		while (it.hasNext()) {
			ReadableContainer container = it.next();
			container.open();
			try {
				ContainerReadEntry entry = container.getEntry("admmOutput.json");
				if (entry != null && entry.getData() != null) {
					// The output JSON is read as an optimization history; its global variable is
					// the estimate vector in ADMM's order.
					ADMMOptimHistory hist = new JsonReader(Persistence.PersistenceProfile.storage)
							.readJson(ADMMOptimHistory.class, JSONObject.parse(entry.getData()));
					return hist.getGlobalVar();
				}
			} catch (IOException e) {
				throw new ACException(ACMessages.JSON_PARSE_ERROR);
			} finally {
				// Each opened container is closed whether its entry was found, absent or failed to
				// parse.
				IOUtils.close(container);
			}
		}
		return null;
	}

	/**
	 * @return the effects (of the settings) some of whose parameters the estimates (in ADMM's
	 *         order) leave different from 0
	 */
	public ArrayList<ModelEffect> selectedEffects(GLESettings settings, DesignMatrix designMatrix, List<Double> estimates) {
		ArrayList<ModelEffect> effects = new ArrayList<ModelEffect>();
		int nCats = designMatrix.getDepVarsCategories()[0];
		DistributionType dist = settings.getDistributionType();
		int perParam = dist == DistributionType.NOMINAL ? nCats - 1 : 1;
		int offset = dist == DistributionType.ORDINAL ? nCats - 1 : 0;
		// In the design matrix effect 0 is the intercept when there is one, so the settings'
		// effect list is indexed from e - firstEffect.
		int firstEffect = settings.isIntercept() ? 1 : 0;
		int[] first = new int[1];
		int[] count = new int[1];
		for (int e = firstEffect; e < designMatrix.getNFixedEffects(); e++) {
			designMatrix.getParamsForFixedEffect(e, first, count);
			boolean nonZero = false;
			// Scans the effect's coefficients in ADMM's order, stopping at the list's end, e.g.
			// nominal with 3 categories and first 2, count 1 checks indices 4 and 5.
			for (int k = offset + first[0] * perParam; k < offset + (first[0] + count[0]) * perParam && k < estimates.size(); k++) {
				// An effect counts as selected once any of its coefficients exceeds 1e-8 in
				// absolute value.
				nonZero |= Math.abs(estimates.get(k)) > 1.0e-8;
			}
			if (nonZero) {
				effects.add(settings.getModelEffects().get(e - firstEffect));
			}
		}
		return effects;
	}

	/**
	 * Starting values for ADMM: the engine's starting values from a preparation pass over the
	 * records, and every parameter taken as not redundant.
	 */
	public Tuple2<double[], CCBitSet> generateInitValuesForADMM(GLESettings settings, DesignMatrix designMatrix,
			VarList varList, RecordIterator records, boolean isLargeP) {
		ModelPreMRResult prep = new ModelPreMRResult(settings, varList);
		// One pass over the filtered records gathers frequency, target sums and category counts
		// for the engine's usual starting values.
		prep.updateForIterator(new GLEFilterRecordIterator(records, varList, settings));
		double[] init = GLEModelFitter.initialValues(settings, designMatrix, prep.getFreqCount(), prep.getTargetSum(),
				prep.getTargetSumSq(), prep.getTargetDistCount().getDistCounts());
		if (settings.getDistributionType() == DistributionType.NOMINAL) {
			// ADMM's order: the categories of one parameter together
			int p = designMatrix.getNFixedParameters();
			int c = designMatrix.getDepVarsCategories()[0] - 1;
			double[] ordered = new double[init.length];
			for (int i = 0; i < p; i++) {
				for (int k = 0; k < c; k++) {
					// With p = 3 and c = 2, init[3] (category 1, parameter 0) moves to ordered[1].
					ordered[i * c + k] = init[k * p + i];
				}
			}
			init = ordered;
		}
		// Every flag is set, over exactly as many positions as there are starting values.
		CCBitSet redun = new CCBitSet(init.length);
		for (int i = 0; i < init.length; i++) {
			redun.set(i, true);
		}
		return new Tuple2<double[], CCBitSet>(init, redun);
	}
}
