package com.qualara.ac.paramdistfit.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.LTDataStoreImpl;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.base.SingletonMessageService;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmath.optimizer.BaseOptAccumStats;
import com.qualara.ac.acmath.optimizer.ConverCrit;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.paramdistfit.enums.DistributionType;
import com.qualara.ac.paramdistfit.enums.ModelSelectionCriterion;
import com.qualara.ac.paramdistfit.enums.PDFDistributionType;
import com.qualara.ac.paramdistfit.enums.ParamEstimationMethod;
import com.qualara.ac.paramdistfit.i18n.Messages;
import com.qualara.ac.paramdistfit.mle.GeneralizedGammaInitValues;
import com.qualara.ac.paramdistfit.mle.GzLogisticInitValues;
import com.qualara.ac.paramdistfit.mle.LBFGSLocalOptimizerHelper;
import com.qualara.ac.paramdistfit.mle.PDFAccumStatsFactory;
import com.qualara.ac.paramdistfit.mle.PDFEstimatorHelper;
import com.qualara.ac.paramdistfit.mle.PDFInitValues;
import com.qualara.ac.paramdistfit.model.PDFGroupResult;
import com.qualara.ac.paramdistfit.settings.PDFParameterParser;
import com.qualara.ac.paramdistfit.settings.PDFSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Reduces mapper results one group at a time. For each group it merges the partial results, caches
 * the data, fits the distribution by MRR or MLE and stores a PDFReduceResult in resMap. In
 * post-estimation jobs the unit is a pair of compare groups instead of a single group.
 */
public class PDFReducer implements Reducer {

	/** Logging. */
	private static final Logger log = Logger.getLogger(PDFReducer.class);

	/** The singleton messages service. */
	private SingletonMessageService messgeServ = SingletonMessageService.getInstance();

	/** Mapper results needed to be processed. */
	protected PDFMapResult mapperResult = null;

	/** Parameters settings. */
	protected PDFSettings settings = null;

	/**
	 * Result map where reducer writes results that needs to be processed or
	 * merged by PostProcessService.
	 */
	protected Map<String, ACSerializable> resMap = new TreeMap<String, ACSerializable>();

	/** Current group; -1 when there is no split. */
	protected int group = -1;

	/** Current compare group key. */
	private String key = "";
	protected IIPair compareGroup;

	/** Cached data received from mapper. */
	private LTDataStoreImpl theData = null;

	/** Shared data. */
	private PDFSharedData pdfSharedData = null;

	/** Dictionary from names to index */
	private VarList varList = null;

	/**
	 * Map from group key to group category/group key map is categorical
	 * splitVar.
	 */
	private Map<Integer, ArrayList<DataVal>> indexToGroup;

	/** Flag for detecting post estimation reducer jobs. */
	private boolean postEstJob = false;

	@Override
	public void initReducer(Parameters parameters, VarList varList, DataInput sharedData) {
		log.debug("\nPDFReducer.initReducer");

		PDFParameterParser parser = new PDFParameterParser();
		settings = new PDFSettings();

		pdfSharedData = new PDFSharedData();
		try {
			pdfSharedData.readObject(sharedData);
			// indexToGroup stays null when the shared data carries no group-to-index map.
			if (pdfSharedData.getDPSharedData().getGroup2Index() != null) {
				indexToGroup = DPUtils.swapKeyAndValue(pdfSharedData.getDPSharedData().getGroup2Index());
			}
			// The variable list comes from the shared data, so the shared data must be read before
			// the parser runs.
			this.varList = pdfSharedData.getVarList();
			parser.parsePDF(settings, parameters, this.varList);

			// This flag decides the resMap key format and where the distribution type comes from
			// in processGroup.
			postEstJob = (pdfSharedData.getMrJobType() == MapReduceJob.POST_ESTIMATION);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void mergeMapperResults(RecordIterator iterator) {
		log.debug("PDFReducer: mergeMapperResult start");

		/**
		 * Reducer get mapper result and if results are for the same group --
		 * merge. For new one create new instance
		 */
		while (iterator.hasNext()) {
			PDFMapResult res = createMapResultObject(iterator);

			// Records for one group must arrive consecutively. If a group reappears later, it is
			// processed again and replaces its earlier resMap entry.
			if (mapperResult == null) {
				mapperResult = res;
				key = String.valueOf(mapperResult.getGroup());
				group = mapperResult.getGroup();

				if (postEstJob) {
					compareGroup = res.getCompareGroups();
					// The pair key is "first_second". For example, compare groups (1, 3) give
					// "1_3".
					key = String.valueOf(compareGroup.first) + "_" + String.valueOf(compareGroup.second);
				}
			} else if ((postEstJob && !getKey(res.getCompareGroups()).equals(key))
					|| (!postEstJob && res.getGroup() != group)) {
				processGroup();
				mapperResult = res;
				key = String.valueOf(mapperResult.getGroup());
				group = mapperResult.getGroup();

				if (postEstJob) {
					compareGroup = mapperResult.getCompareGroups();
					key = String.valueOf(compareGroup.first) + "_" + String.valueOf(compareGroup.second);
				}
			} else {
				// Merge results
				mapperResult.merge(res);
			}
		}

		// Process the last group
		processGroup();

		log.debug("PDFReducer: mergeMapperResult end");
	}

	private String getKey(IIPair grp) {
		return String.valueOf(grp.first) + "_" + String.valueOf(grp.second);
	}

	@Override
	public Map<String, ACSerializable> getReduceResults() {
		log.debug("[PDFReducer] getReduceResults()");
		return resMap;
	}

	public LTDataStoreImpl getTheData() {
		return theData;
	}

	/**
	 * Process results for current group. Add group result to result map.
	 */
	void processGroup() {
		// Returns without storing anything when the iterator was empty.
		if (null == mapperResult) {
			return;
		}

		// Without a split the key is "-1".
		String key = Integer.toString(group);

		PDFReduceResult result = new PDFReduceResult();
		result.merge(mapperResult);
		result.setGroup(group);

		result.setDistribution(mapperResult.getDistType());

		if (postEstJob) {
			key = getKey(mapperResult.getCompareGroups());
		}
		// Save current result
		resMap.put(key, result);
		// The result is stored before the weight check, so an empty group still has an entry in
		// resMap, just without a model.
		result.computeWTotal();
		if (result.getTotalWCount() == 0) {
			log.debug("Result is empty for group " + group);
			return;
		}

		log.debug("Result for group " + group + " has N=" + result.getTotalWCount());

		// A post-estimation job refits the distribution recorded by the mapper, not the one in the
		// settings.
		DistributionType dist = settings.getDistributionType();
		if (postEstJob) {
			dist = result.getDistribution();
		}

		result.setDistribution(dist);

		// Accumulate all incoming data
		cacheData(result);

		// MRR needs at least two failures. Otherwise estimation falls back to MLE, and the
		// fallback warning is sent only in ESTIMATION jobs.
		if (settings.getParamEstimationMethod() == ParamEstimationMethod.MRR && result.has2Failures()) {
			// Do MRR estimation
			estimateMRR(result, dist);
		} else {
			MapReduceJob type = pdfSharedData.getMrJobType();

			if (type == MapReduceJob.ESTIMATION) {
				// Warn that MRR falls back to MLE
				int grp = result.getGroup();
				String groupStr = "";
				if (grp != -1) {
					groupStr = PDFUtils.group2String(varList, settings.getGroupFieldIndexes(), indexToGroup.get(grp));
				}

				if (settings.getParamEstimationMethod() == ParamEstimationMethod.MRR) {
					if (grp == -1) {
						SingletonMessageService.getInstance().sendWarningMessage(Messages.FAILURE_POINTS_MRR_TO_MLE);
					} else {
						SingletonMessageService.getInstance().sendWarningMessage(Messages.FAILURE_POINTS_MRR_TO_MLE_GROUP,
								groupStr);
					}
				}
			}

			// Do regular MLE
			result.setEstMethod(ParamEstimationMethod.MLE);
			// Initial values are checked here; confidence intervals are skipped in post-estimation
			// jobs.
			estimateMLE(result, dist, true, !postEstJob);

			// Total weight, AIC and BIC
			result.getGroupRes().setTotalW(result.getTotalWCount());
			// The total weight is set first so the AIC/BIC computation works on this group's
			// weight.
			PDFUtils.computeAICandBIC(result.getGroupRes());

			// Now lets compute goodness of fit only if that is required
			// and
			// Job is Not Post Estimation also make sure result is built
			if (result.isModelBuilt() && !postEstJob && (settings.getFlagOfExportGoodnessOfFit()
					|| settings.getDistributionType() == DistributionType.AUTO)) {
				// The goodness-of-fit test runs only for a built model, never in post-estimation,
				// and only when export is requested or the distribution is AUTO.
				estimateGoodnessOfFit(result, result.getGroupRes());
			}
		}
	}

	/**
	 * Compute and store log-likelihood, AIC and BIC for a model estimated by
	 * MRR, which has no built-in loglikelihood calculation.
	 */
	void computeLLAfterMRR(PDFGroupResult result) {
		double[] pars = result.getParams();

		boolean useAB = false;
		boolean useMu = false;

		// transformParams works in place, so a copy is transformed and the stored parameters keep
		// their own scale.
		double[] params = pars.clone();
		DistributionType dt = result.getDistribution();

		PDFUtils.transformParams(params, PDFDistributionType.fromDistType(dt, useAB));

		// Create accumulating statistics for current distribution, basic
		// initialization
		BaseOptAccumStats accumStats = PDFAccumStatsFactory.createAccumStats(dt, params, 0, useAB, false, useMu);

		// Traverse over data
		Traversable<double[]> iter = theData.getIterator();
		while (iter.hasNext()) {
			double[] data = iter.next();
			accumStats.update(data);
		}

		// Compute LL, W, AIC, BIC
		double ll = accumStats.getObjFun();
		result.setLogLikelihood(ll);
		result.setTotalW(accumStats.getAccumWeight());
		PDFUtils.computeAICandBIC(result);

		// Special treatment for log-logistic
		if (dt == DistributionType.LOGLOGISTIC) {
			// Convert and store Mu,Sigma parameters from log-loglogistic
			this.convertMuSigma2AB4LogLog(result.getParams());
		}
	}

	/**
	 * Converts from Mu, Sigma scale parameters of log-logistic to A,B scale.
	 */
	void convertMuSigma2AB4LogLog(double[] pars) {
		if (settings.isDebug()) {
			System.out.print("\nCalled convertMuSigma2AB4LogLog with pars=" + Arrays.toString(pars));
		}
		// Works in place: pars[0] = mu becomes alpha = exp(mu), and pars[1] = sigma becomes beta =
		// 1 / sigma. For example, mu = 0, sigma = 0.5 give alpha = 1, beta = 2.
		double alpha = Math.exp(pars[0]);
		double beta = 1.0 / pars[1];
		pars[0] = alpha;
		pars[1] = beta;
	}

	/**
	 * Estimate goodness of fit of the resulted model against the generalized
	 * gamma distribution (Weibull, lognormal), the generalized logistic
	 * distribution (log-logistic) or the Weibull distribution (exponential).
	 */
	private double estimateGoodnessOfFit(PDFReduceResult result, PDFGroupResult grRes) {
		// Likelihood-ratio style test against a wider model that contains the fitted one. Returns
		// the wider model's log-likelihood, or missing when it could not be obtained.
		if (grRes == null) {
			grRes = result.getGroupRes();
		}
		DistributionType dist = grRes.getDistribution();
		System.out.print("\nStart estimating goodness of fit for " + dist.toString());
		double origLL = grRes.getLogLikelihood();
		double generalizedLL = MissingValue.getMissing();
		if (dist == DistributionType.EXPONENTIAL) {
			if (dist == DistributionType.EXPONENTIAL) {
				// Build exponential as if as weibull and then run the
				// goodness of fit for Weibull
				PDFGroupResult expRes = result.getGroupRes();
				// Weibull is fitted into a throwaway group result so the exponential result is not
				// overwritten. The exponential result is restored right after.
				PDFGroupResult tmpRes = new PDFGroupResult();
				tmpRes.setDistribution(DistributionType.WEIBULL);
				result.setGroupRes(tmpRes);
				estimateMLE(result, DistributionType.WEIBULL, false, false);
				generalizedLL = result.getLogLikelihood();
				result.setGroupRes(expRes);
				result.setEstMethod(ParamEstimationMethod.MLE);
			}

		} else {
			// Weibull, lognormal, log-logistic

			PDFInitValues starter = null;
			switch (dist) {
				case WEIBULL:
					// The fitted Weibull parameters seed the generalized gamma search. Lognormal
					// uses default seeding, and log-logistic seeds from its mu/sigma values.
					starter = new GeneralizedGammaInitValues(result.getParams());
					break;
				case LOGNORMAL:
					starter = new GeneralizedGammaInitValues();
					break;
				case LOGLOGISTIC:
					starter = new GzLogisticInitValues(result.getLogLogMuSigma());
					break;
				default:
					break;
			}
			// For log logistic do not cache data again
			if (dist != DistributionType.LOGLOGISTIC) {
				Traversable<double[]> iter = theData.getIterator();
				while (iter.hasNext()) {
					double[] data = iter.next();
					starter.updateForRecord(data);
				}
			}
			boolean ok = starter.computeInitValues();
			if (!ok) {
				if (settings.isDebug()) {
					if (settings.isPrintScreen()) {
						System.out.print("\nGeneralized Gamma initial values not computed, group=" + group + "\n");
					}
					log.info("Generalized Gamma initial values not computed, group=" + group + "\n");
				}

				System.out.print("Failed to compute initial values for Gen.Gamma");
				// On this early return the selected flag of the group result is left unchanged.
				return MissingValue.getMissing();
			}

			double[] params = starter.getInitValues();
			if (settings.isDebug()) {
				if (settings.isPrintScreen()) {
					System.out.print("\nGeneralized distribution initial values computed: " + params[0] + ", "
							+ params[1] + ", " + params[2] + ", group=" + group + "\n");
				}

				log.info("\nGeneralized distribution initial values computed: " + params[0] + ", " + params[1] + ", "
						+ params[2] + ", group=" + group + "\n");
			}
			LBFGSLocalOptimizerHelper helper = new LBFGSLocalOptimizerHelper(settings, group);
			helper.setTheData(theData);

			// Transform generalized distribution parameters
			PDFUtils.transformParams(params, PDFDistributionType.fromDistType(dist, true));

			ConverCrit stopReason = helper.runOptimizer(result.getTruncationTimes(), params, dist);
			if (settings.isDebug() && settings.isPrintScreen()) {
				System.out.print("\nGeneralized distribution stop reason = " + stopReason);
			}
			System.out.print("\nGen. distr. stop reason=" + stopReason);
			boolean converged = PDFUtils.hasConverged(stopReason);
			if (converged) {
				// The optimizer minimizes the negative log-likelihood, so the result is negated.
				generalizedLL = -helper.getOptimizer().getObjFunFinal();
				if (settings.isDebug() && settings.isPrintScreen()) {
					System.out.print("\nGeneralized distr. loglikelihood = " + generalizedLL);
				}
				System.out.print("\nGeneralized distr. LogLik = " + generalizedLL);
			}
			// Weibull is nested in the generalized gamma, so a lower generalized LL than the
			// Weibull LL points to a poor local optimum. The search is then restarted from the
			// Weibull fit.
			if ((!converged || generalizedLL < origLL) && dist == DistributionType.WEIBULL) {
				// Converging to a local n maximum, let's try the weibull initial
				// values
				double[] ggPar = new double[3];
				double[] weibPars = result.getParams();
				// Convert weibull to log weibull
				double mu = Math.log(weibPars[0]);
				double sigma = 1 / weibPars[1];
				ggPar[0] = mu;
				ggPar[1] = Math.log(sigma);
				ggPar[2] = 0.0;

				System.out.print("\nNow trying init values: [" + mu + ", " + sigma + ", " + 1.0 + "]");
				stopReason = helper.runOptimizer(result.getTruncationTimes(), ggPar, dist);
				if (settings.isDebug() && settings.isPrintScreen()) {
					System.out.print("\nGeneralized Gamma stop reason after Weibull init values= " + stopReason);
				}
				System.out.print("\nGen. Gamma stop reason=" + stopReason);
				converged = PDFUtils.hasConverged(stopReason);
				if (converged) {
					generalizedLL = -helper.getOptimizer().getObjFunFinal();
					System.out.print("\nGeneralized Gamma LL = " + generalizedLL);
				}
			}

		}

		// The model is kept only when the p-value exceeds the significance level, meaning the
		// wider model fits no significantly better.
		if (!MissingValue.isMissing(generalizedLL)) {
			// If the gen. LL is bigger it means better model fit
			PDFUtils.computeGoodnessTest(origLL, generalizedLL, result.getGroupRes(), settings.isDebug(), log);

			// Based on the p value of the goodness fit, select or reject
			// model
			if (result.getGroupRes().getGoodnessPValue() > settings.getSigLevel4Goodness()) {
				result.getGroupRes().setModelSelected(true);
			} else {
				result.getGroupRes().setModelSelected(false);
			}
		} else {
			result.getGroupRes().setModelSelected(false);
		}

		return generalizedLL;
	}

	/**
	 * Perform maximum likelihood estimation of distribution parameters
	 */
	void estimateMLE(PDFReduceResult result, DistributionType dist, boolean checkInitValues, boolean computeCI) {
		// Estimates into result's current group result. AUTO triggers model selection outside
		// post-estimation; AUTO inside post-estimation estimates nothing.
		PDFEstimatorHelper helper = new PDFEstimatorHelper(settings, group);
		helper.setTheData(theData);

		String groupStr = null;
		// Group label only when not comparing groups
		if (result.getCompareGroups() == null) {
			if (indexToGroup != null && indexToGroup.size() > 0) {
				groupStr = PDFUtils.group2String(varList, settings.getGroupFieldIndexes(),
						indexToGroup.get(result.getGroup()));
			}
		}

		if (dist == DistributionType.AUTO && !postEstJob) {
			// Select distribution
			selectDistributionMLE(helper, result, groupStr);
		} else {
			if (dist != DistributionType.AUTO) {
				helper.estimateMLE(result, result.getGroupRes(), dist, groupStr, checkInitValues, computeCI);
			}
		}

		// When the method is already MRR, the log-likelihood and AIC/BIC must be computed by hand.
		if (result.getEstMethod() == ParamEstimationMethod.MRR) {
			// However, in MRR special case we must compute
			// AIC/BICs and LL by hand
			computeLLAfterMRR(result.getGroupRes());
		}
	}

	/**
	 * MLE estimate several models and select one passing the goodness of fit
	 * test with the lowest AIC/BIC
	 */
	private void selectDistributionMLE(PDFEstimatorHelper helper, PDFReduceResult result,
			String groupStr) {
		/*
		 * First estimate all four models: weibull, exponential, lognormal and
		 * LogLogistic, then perform goodness of fit tests and select, among the
		 * models passing the test, the one with the lowest AIC or BIC.
		 */
		ArrayList<PDFGroupResult> successModels = new ArrayList<PDFGroupResult>();

		double totalW = result.getTotalWCount();
		DistributionType dist;
		double genGammaLL;
		// First, process Weibull, General Gamma
		dist = DistributionType.WEIBULL;
		PDFGroupResult wRes = new PDFGroupResult();
		wRes.setDistribution(DistributionType.WEIBULL);
		wRes.setGroup(group);
		wRes.setTotalW(totalW);
		wRes.setModelSelected(false);
		// Each candidate is installed as result's group result before estimating, because the
		// helper and the goodness test read and write through it.
		result.setGroupRes(wRes);
		helper.estimateMLE(result, wRes, dist, groupStr, false, true);
		double weibullLL = wRes.getLogLikelihood();

		// Compute AIC, BIC for Weibull
		if (wRes.isModelBuilt()) {
			// Add Generalized Gamma
			genGammaLL = estimateGoodnessOfFit(result, wRes);
			double bfactor = wRes.getGoodnessPValue();
			PDFUtils.computeAICandBIC(wRes);

			successModels.add(wRes);
		} else {
			genGammaLL = MissingValue.getMissing();
		}

		// Now do Exponential
		dist = DistributionType.EXPONENTIAL;
		PDFGroupResult expRes = new PDFGroupResult();
		expRes.setDistribution(DistributionType.EXPONENTIAL);
		expRes.setGroup(group);
		expRes.setTotalW(totalW);
		expRes.setModelSelected(false);
		result.setGroupRes(expRes);
		// This function runs MLE
		helper.estimateMLE(result, expRes, dist, groupStr, false, true);
		if (expRes.isModelBuilt()) {
			// Goodness of fit against Weibull
			PDFUtils.computeGoodnessTest(expRes.getLogLikelihood(), weibullLL, expRes, settings.isDebug(), log);

			PDFUtils.computeAICandBIC(expRes);
			successModels.add(expRes);
		}

		// Now do Lognormal
		dist = DistributionType.LOGNORMAL;
		PDFGroupResult lnRes = new PDFGroupResult();
		lnRes.setDistribution(DistributionType.LOGNORMAL);
		lnRes.setGroup(group);
		lnRes.setTotalW(totalW);
		lnRes.setModelSelected(false);
		result.setGroupRes(lnRes);
		helper.estimateMLE(result, lnRes, dist, groupStr, false, true);
		if (lnRes.isModelBuilt()) {
			// Goodness fit
			PDFUtils.computeGoodnessTest(lnRes.getLogLikelihood(), genGammaLL, lnRes, settings.isDebug(), log);
			PDFUtils.computeAICandBIC(lnRes);
			successModels.add(lnRes);
		}

		// Now do LogLogistic
		dist = DistributionType.LOGLOGISTIC;
		PDFGroupResult llRes = new PDFGroupResult();
		llRes.setDistribution(DistributionType.LOGLOGISTIC);
		llRes.setGroup(group);
		llRes.setTotalW(totalW);
		llRes.setModelSelected(false);
		result.setGroupRes(llRes);
		helper.estimateMLE(result, llRes, dist, groupStr, false, true);
		if (llRes.isModelBuilt()) {
			// Goodness fit
			estimateGoodnessOfFit(result, llRes);
			llRes.getGoodnessPValue();
			PDFUtils.computeAICandBIC(llRes);
			successModels.add(llRes);
		}

		// A single built model is selected even if it failed the goodness test. When no model is
		// built, nothing is selected and the log-logistic candidate stays as the group result.
		if (successModels.size() == 1) {
			successModels.get(0).setModelSelected(true);
			result.setGroupRes(successModels.get(0));
			result.setDistribution(successModels.get(0).getDistribution());
			result.setModelBuilt(true);
		} else if (successModels.size() > 1) {
			// Let's choose min (AIC/BIC) among
			// all the successful models passing the
			// goodness of fit test

			boolean resultSuccess = result.isModelBuilt();
			result.setModelBuilt(true);

			boolean useAic = settings.getModelSelectionCriterion() == ModelSelectionCriterion.AIC ? true : false;
			double minCrit = Double.MAX_VALUE;
			double crit;
			int minIndex = -1;
			for (int i = 0; i < successModels.size(); i++) {
				// Only models passing the goodness test compete. The comparison is strict, so on a
				// tie the earlier one in Weibull, exponential, lognormal, log-logistic order wins.
				if (successModels.get(i).getGoodnessPValue() > settings.getSigLevel4Goodness()) {
					if (useAic) {
						crit = successModels.get(i).getAic();
					} else {
						crit = successModels.get(i).getBic();
					}
					if (crit < minCrit) {
						minCrit = crit;
						minIndex = i;
					}
				}
			}

			if (minIndex >= 0) {
				result.setGroupRes(successModels.get(minIndex));
				result.setDistribution(successModels.get(minIndex).getDistribution());
				result.getGroupRes().setModelSelected(true);
				// The winner is removed, so otherModels holds only the losing models.
				successModels.remove(minIndex);
				result.setOtherModels(successModels);

			} else {
				// No model fits
				result.setModelBuilt(false);
				result.getGroupRes().setModelBuilt(resultSuccess);
				result.setOtherModels(successModels);
			}
		}
	}

	/**
	 * Do MRR estimation.
	 */
	void estimateMRR(PDFReduceResult result, DistributionType dist) {
		PDFEstimatorHelper helper = new PDFEstimatorHelper(settings, group);
		helper.setTheData(theData);

		if (dist == DistributionType.AUTO) {
			selectDistributionMRR(helper, result);
		} else {
			helper.estimateMRR(result, null, dist, false);
		}
		// In MRR LL must be computed by hand
		// For AUTO and for non AUTO
		if (result.isModelBuilt()) {
			computeLLAfterMRR(result.getGroupRes());
			// In AUTO the losing models also get their log-likelihood, AIC and BIC.
			if (dist == DistributionType.AUTO && result.getOtherModels() != null) {
				for (PDFGroupResult res : result.getOtherModels()) {
					computeLLAfterMRR(res);
				}
			}
		}
		result.setEstMethod(ParamEstimationMethod.MRR);
	}

	/**
	 * Fits the four models by MRR and selects the highest R-squared without a goodness test. On a
	 * tie the earlier one in exponential, Weibull, lognormal, log-logistic order wins.
	 */
	private void selectDistributionMRR(PDFEstimatorHelper helper, PDFReduceResult result) {
		ArrayList<PDFGroupResult> successModels = new ArrayList<PDFGroupResult>();

		double totalW = result.getTotalWCount();
		DistributionType dist;

		// First Exponential
		dist = DistributionType.EXPONENTIAL;
		PDFGroupResult expRes = new PDFGroupResult();
		expRes.setDistribution(DistributionType.EXPONENTIAL);
		expRes.setGroup(group);
		expRes.setTotalW(totalW);
		expRes.setModelSelected(false);
		result.setGroupRes(expRes);
		helper.estimateMRR(result, expRes, dist, false);
		if (expRes.isModelBuilt()) {
			successModels.add(expRes);
		}

		// Now Weibull
		dist = DistributionType.WEIBULL;
		PDFGroupResult wRes = new PDFGroupResult();
		wRes.setDistribution(DistributionType.WEIBULL);
		wRes.setGroup(group);
		wRes.setTotalW(totalW);
		wRes.setModelSelected(false);
		result.setGroupRes(wRes);
		helper.estimateMRR(result, wRes, dist, false);
		if (wRes.isModelBuilt()) {
			successModels.add(wRes);
		}

		// Now do Lognormal
		dist = DistributionType.LOGNORMAL;
		PDFGroupResult lnRes = new PDFGroupResult();
		lnRes.setDistribution(DistributionType.LOGNORMAL);
		lnRes.setGroup(group);
		lnRes.setTotalW(totalW);
		lnRes.setModelSelected(false);
		result.setGroupRes(lnRes);
		helper.estimateMRR(result, lnRes, dist, false);
		if (lnRes.isModelBuilt()) {
			successModels.add(lnRes);
		}

		// Now do LogLogistic
		dist = DistributionType.LOGLOGISTIC;
		PDFGroupResult llRes = new PDFGroupResult();
		llRes.setDistribution(DistributionType.LOGLOGISTIC);
		llRes.setGroup(group);
		llRes.setTotalW(totalW);
		llRes.setModelSelected(false);
		result.setGroupRes(llRes);
		helper.estimateMRR(result, llRes, dist, false);
		if (llRes.isModelBuilt()) {
			successModels.add(llRes);
		}

		if (successModels.size() == 1) {
			successModels.get(0).setModelSelected(true);
			result.setGroupRes(successModels.get(0));
			result.setDistribution(successModels.get(0).getDistribution());
			result.setModelBuilt(true);
		} else if (successModels.size() > 1) {
			// Let's choose max (r2) among
			// all the successful models

			result.setModelBuilt(true);

			double r2 = successModels.get(0).getMrrInfo().getRSquared();
			int index = 0;

			for (int i = 1; i < successModels.size(); i++) {
				PDFGroupResult res = successModels.get(i);
				if (res.getMrrInfo().getRSquared() > r2) {
					index = i;
					r2 = res.getMrrInfo().getRSquared();
				}
			}

			successModels.get(index).setModelSelected(true);
			result.setGroupRes(successModels.get(index));
			result.setDistribution(successModels.get(index).getDistribution());
			successModels.remove(index);
			result.setOtherModels(successModels);
		}
	}

	private PDFMapResult createMapResultObject(RecordIterator iterator) {
		PDFMapResult mapRes = null;

		Record keyedRecord = iterator.next();

		// A null return means the record did not hold a serialized PDFMapResult; this is treated
		// as a serialization error.
		mapRes = ACSerializationUtils.readObject(PDFMapResult.class, keyedRecord);
		if (mapRes == null) {
			log.error("PDFReducer: record is not OPAQUE, can't create mapper result.");
			throw new ACException(ACMessages.SERIALIZATION_ERROR);
		}

		return mapRes;
	}

	/**
	 * Replaces theData with the current group's records. It must run before any estimation, since
	 * every helper and the goodness test read theData.
	 */
	void cacheData(PDFMapResult result) {
		PDFUtils utils = new PDFUtils();
		utils.cacheRecords(result.getUncensored(), result.getLeftCensored(), result.getRightCensored(),
				result.getIntervalCensored(), result.getTimePoints());

		theData = utils.getTheStore();
	}

}
