/*
 * Runs a parametric survival regression as a chain of distributed jobs, one per value of mrJob.
 * Each stage follows the same cycle: getExecutionPlan builds the plan for the current stage, then
 * processReducerResults and consumeReducerResults read the results, update the cached fields and
 * move mrJob to the next stage. The usual order is DATA_PREP_SUMMARY (only with a subject field),
 * DATA_PREP, INITVALUE, INITVALUESCALE (non-exponential only), ESTIMATION, COMP_REPORTLL,
 * COMP_RLTAFT (only with a subject field), COMP_HESS, MODEL_EVAL_BIN and MODEL_EVAL_SURVIVE.
 * Stages may be skipped depending on settings, and setOutput ends the run with state Finished.
 * Because each stage reads fields written by the stages before it, the calls must alternate and
 * follow this order.
 */
package com.qualara.ac.paramregresmodel.mr;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acbase.tuple.Tuple3;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acjson.admm.ADMMOptimHistory;
import com.qualara.ac.aclifetime.dp.DPController;
import com.qualara.ac.aclifetime.dp.DPFinalStatistics;
import com.qualara.ac.aclifetime.dp.DPSharedData;
import com.qualara.ac.aclifetime.dp.enums.RecurrentDataStatus;
import com.qualara.ac.aclifetime.dp.mr.prm.PRMRecurTimePointsCollector;
import com.qualara.ac.aclifetime.dp.mr.prm.PRMTimePointsCollector;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.paramregresmodel.base.DistInfo;
import com.qualara.ac.paramregresmodel.base.MapperSharedData;
import com.qualara.ac.paramregresmodel.base.ModelParamsCache;
import com.qualara.ac.paramregresmodel.base.PRMMessageService;
import com.qualara.ac.paramregresmodel.base.PRMUtility;
import com.qualara.ac.paramregresmodel.base.enums.AFTRLTType;
import com.qualara.ac.paramregresmodel.base.enums.Crit4DistSel;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;
import com.qualara.ac.paramregresmodel.base.enums.MapReduceJob;
import com.qualara.ac.paramregresmodel.comphess.HessianResult;
import com.qualara.ac.paramregresmodel.estimation.ADMMDirectorHelper;
import com.qualara.ac.paramregresmodel.estimation.ADMMResult;
import com.qualara.ac.paramregresmodel.goodness.MEFinalizer;
import com.qualara.ac.paramregresmodel.goodness.MESurResult;
import com.qualara.ac.paramregresmodel.i18n.Messages;
import com.qualara.ac.paramregresmodel.initparam.InitParamResults;
import com.qualara.ac.paramregresmodel.initparam.Residual;
import com.qualara.ac.paramregresmodel.output.ActiveRegModelOutput;
import com.qualara.ac.paramregresmodel.output.InactiveRegModelOutput;
import com.qualara.ac.paramregresmodel.output.Inference;
import com.qualara.ac.paramregresmodel.output.InformationCriteria;
import com.qualara.ac.paramregresmodel.output.PRMOutputStats;
import com.qualara.ac.paramregresmodel.repLL.DistParamComb;
import com.qualara.ac.paramregresmodel.repLL.DistParamCombList;
import com.qualara.ac.paramregresmodel.repLL.RepLLPlan;
import com.qualara.ac.paramregresmodel.repLL.RepLLResultList;
import com.qualara.ac.paramregresmodel.repLL.RepLLShareData;
import com.qualara.ac.paramregresmodel.settings.PRMSettings;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.DistributionFunctions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class is used to control the data flow for parametric regression model. It contains:
 * a) getExecutionPlan()
 * returns the execution plan for the current job
 * b) consumeReducerResults()
 * consumes the results of the current job and moves on to the next job
 */

public class PRMController
{
	/**
	 * Shared parameter set handed to every plan; the controller writes jobName, distribution,
	 * _AFTRLTTTYPE, _stratum, predictorFields and featureSelFinished into it as the stages
	 * advance.
	 */
	private MutableParameters parameters;

	/**
	 * Settings may be changed during the run: the distribution type after automatic selection, and
	 * the predictor indexes after feature selection.
	 */
	private PRMSettings settings;

	/**
	 * Rebuilt in postChoose when feature selection keeps fewer effects than the model had.
	 */
	private LiteDesignMatrix designMatrix;

	/**
	 * Current stage; the constructor moves it to DATA_PREP_SUMMARY when a subject field is set.
	 */
	private MapReduceJob mrJob = MapReduceJob.DATA_PREP;

	private static final Logger log = Logger.getLogger(PRMController.class);

	/**
	 * Becomes Failed when a stage returns no result and Finished once setOutput has run;
	 * processReducerResults returns it to the caller.
	 */
	private ACConstants.State state = ACConstants.State.Initialized;

	// cached sub-job objects
	private DPController dpController = null;
	/**
	 * Metadata used for the design matrix, stratum information, predictor remapping and survival
	 * curves.
	 */
	private VarList varList = null;

	/**
	 * Finalizer result of data preparation, holding the weights, counts, stratum map and
	 * time-point collector that later stages read.
	 */
	private DPSharedData dpSharedData = null;

	/**
	 * Collects the active and inactive model outputs that setOutput fills in.
	 */
	private PRMOutputStats outputStats = null;

	// params used for cache
	// initVal
	private List<Double> initParam = null;

	/**
	 * Raw initial estimates from INITVALUE, without scale terms; they are sent to the
	 * INITVALUESCALE mappers.
	 */
	private double[] initParamWithoutScale = null;

	/**
	 * One bit per parameter: a set bit marks a parameter that is estimated, a clear bit marks a
	 * redundant one (such parameters get 0.0 in INITVALUE). postChoose replaces it with the chosen
	 * distribution's selected bits.
	 */
	private CCBitSet initRedun = null;
	
	/**
	 * Copy of initRedun that is resized to the Hessian order and used for the inverse, inference
	 * and model evaluation.
	 */
	private CCBitSet finalRedun = null;

	/**
	 * Number of design-matrix parameters, excluding scale terms and extra stratum intercepts.
	 */
	private int nParam = -1;

	/**
	 * True when the parameter count reaches the configured threshold; it then replaces
	 * non-intercept initial values with zeros and skips the Hessian stage. addStratumInformation
	 * recomputes it.
	 */
	private boolean isLargeP = false;

	/**
	 * Set to the number of parallel estimation plans and counted down in processReducerResults
	 * during ESTIMATION.
	 */
	private int numberOfWorkerPlans = 0;

	// estparam used for model final output & hessian & model evaluation
	private double[] estParam = null;

	// scale param used for hess
	private List<Double> scaleParam = new ArrayList<Double>();
	
	// stores theta, used only in recurrent cases
	private List<Double> scaleParamTheta = new ArrayList<Double>();

	// hessian result, used for final output
	private DenseSymMatrix minusHess = null;

	/**
	 * Inverse of the negated Hessian from COMP_HESS; it stays null on paths that skip that stage.
	 */
	private DenseSymMatrix HessianMatrixInv = null;

	// model eval bin result used for model eval
	private ACSerializable modelEvalResult = null;

	// optim history, used for final output
	private double ll = Double.NaN;

	// all following settings are used mainly for optim run
	private List<Double> estParamList = null;
	
	/**
	 * Initial values reported together with the iteration history of the chosen model.
	 */
	private double[] finalInitParam = null;

	/**
	 * Convergence flag of the chosen distribution's optimisation.
	 */
	private boolean isConv = false;

	/**
	 * Optimisation history of the chosen distribution, used for the iteration-history output.
	 */
	private ADMMOptimHistory hist = null;

	/**
	 * Log-likelihood from the COMP_RLTAFT job, stored negated like ll.
	 */
	private double llRECAFT = Double.NaN;
	
	private List<Double> estParamListRECAFT = null;
	
	private double[] finalInitParamRECAFT = null;

	private boolean isConvRECAFT = false;

	private ADMMOptimHistory histRECAFT = null;

	/**
	 * Starts as AFT; chooseModelForRLT overwrites it. It decides how scale terms are marked and
	 * how the output is typed.
	 */
	private AFTRLTType aftRLTType = AFTRLTType.AFT;

	/**
	 * Likelihood-ratio statistic and significance from chooseModelForRLT; both stay NaN when that
	 * test does not run.
	 */
	private double llRatioTestChiSqaure = Double.NaN;

	private double llRatioTestSig = Double.NaN;

	/**
	 * Sends warnings such as non-convergence or the use of the limited-memory optimiser.
	 */
	private PRMMessageService messageServ = PRMMessageService.getInstance();
	
	/**
	 * String values (LLValue, isConvergence, criteria) for each distribution that was fitted but
	 * not chosen; setOutput turns each entry into an inactive output.
	 */
	ModelParamsCache inactiveCache = new ModelParamsCache();

	/**
	 * Same kind of values for the chosen distribution. COMP_RLTAFT adds its log-likelihood here.
	 */
	ModelParamsCache activeCache = new ModelParamsCache();
	
	// number of survival distributions determined by stratification
	private int stratumSize = 1; 
	
	/**
	 * One entry per estimation result, holding the distribution, model type, history and selected
	 * parameters; model selection and postChoose read it.
	 */
	private List<DistInfo> allDistInfo = new ArrayList<DistInfo>();

	/**
	 * Distribution and estimate pairs sent to the COMP_REPORTLL plan so that reported
	 * log-likelihoods can be computed.
	 */
	private ArrayList<DistParamComb> distParamList = null;

	public PRMController(PRMSettings settings, VarList varList,
			MutableParameters parameters, MessageService messageService)
	{
		// The design matrix and data-prep controller are built right away, because nParam and the
		// active output below depend on them.
		this.parameters = parameters;
		this.varList = varList;
		this.settings = settings;
		designMatrix = PRMUtility.createDesignMatrix(varList, settings);
		dpController = new DPController(settings, varList, parameters, messageService);

		nParam = designMatrix.getNParameters();
		// First estimate of isLargeP, without stratum intercepts; addStratumInformation refines it
		// after data preparation.
		isLargeP = nParam >= settings.getThreshold4PredictorNum();
		
		outputStats = new PRMOutputStats();
		distParamList = new ArrayList<DistParamComb>();
		// create active model output 
		outputStats.createActiveModelOutput(settings, settings.getDistType(), varList, designMatrix);
		// Recurrent data (subject field present) needs a summary pass over subjects before the
		// regular data preparation.
		if(this.settings.getSubjectFieldIndex()!=-1)
		{
			mrJob = MapReduceJob.DATA_PREP_SUMMARY;
		}
	}

	public ExecutionPlan getExecutionPlan()
	{
		// Workers read jobName to know which stage they run.
		parameters.setParameter(Parameter.makeStringParam("jobName", mrJob.name()));
		// isOrigData is false only for recurrent data after both data-prep stages; every other
		// plan gets true.
		boolean isOrigData = true;
		if (mrJob != MapReduceJob.DATA_PREP && mrJob != MapReduceJob.DATA_PREP_SUMMARY && settings.getSubjectFieldIndex() != -1)
		{
			isOrigData = false;
		}

		ExecutionPlan plan = null;
		// Reset on every call, so only ESTIMATION reports more than one worker plan.
		numberOfWorkerPlans = 1;

		if (mrJob == MapReduceJob.ESTIMATION)
		{
			List<DistributionType> distNames = new ArrayList<DistributionType>();
			// AUTO fits four candidate distributions in parallel and picks one later in
			// modelSelect; otherwise only the configured one is fitted.
			if (settings.getDistType().equals(DistributionType.AUTO))
			{
				distNames.add(DistributionType.EXPONENTIAL);
				distNames.add(DistributionType.WEIBULL);
				distNames.add(DistributionType.LOGLOGISTIC);
				distNames.add(DistributionType.LOGNORMAL);
			}
			else
			{
				// fill in the chosen distribution
				distNames.add(settings.getDistType());
			}
			
			// check for largeP
			if (initParam.size() >= settings.getThreshold4PredictorNum())
			{
				// Warns when the initial vector reaches the large-predictor threshold.
				messageServ.sendWarningMessage(Messages.LBFGS_USED,settings.getThreshold4PredictorNum());
			}
			
			// One parameter set is generated from the shared initial values, redundancy bits and
			// stratum count for each candidate; each becomes its own worker plan.
			List<MutableParameters> params = ADMMDirectorHelper.generateMulParam(
					parameters, initParam, initRedun, stratumSize, distNames, designMatrix);
			plan = ADMMDirectorHelper.getMulParalEstimatePlan(params, isOrigData);
			// Stored so that processReducerResults knows how many result calls to count before it
			// extracts the estimates.
			numberOfWorkerPlans = params.size();
		}
		else if (mrJob == MapReduceJob.COMP_REPORTLL)
		{
			// create plan for getting the repeat measure cases results
			plan = new RepLLPlan(isOrigData, settings, parameters, getMapSharedData(mrJob), new DistParamCombList(distParamList));
		}
		else
		{
			// All other stages use a PRMPlan whose shared data comes from getMapSharedData and
			// getRedSharedData for the same stage.
			plan = new PRMPlan(isOrigData, mrJob, varList, settings, parameters,
					getMapSharedData(mrJob), getRedSharedData(mrJob));
		}

		return plan;
	}

	public ACConstants.State processReducerResults(DirectorExecutionResults previousResults)
	{
		// Estimation results are not read record by record; this branch counts calls and then
		// collects every container at once.
		if (mrJob == MapReduceJob.ESTIMATION)
		{
			// The counter starts at the number of worker plans and extraction happens when it
			// drops below zero. With four plans, calls one to four take it to 3, 2, 1 and 0, and
			// the fifth call reaches -1 and collects the results.
			numberOfWorkerPlans--;
			if (numberOfWorkerPlans == -1)
			{
				List<Tuple2<String, ADMMOptimHistory>> admmResults = ADMMDirectorHelper
						.extractResultFromADMM(previousResults);
				consumeADMMResults(admmResults);
				// Parameters are selected before the stage changes, so COMP_REPORTLL and
				// modelSelect see the selected vectors and bits.
				selectVariables();
				mrJob = MapReduceJob.COMP_REPORTLL;
			}
		}
		else
		{
			RecordIterator jobResult = null;
			Iterator<DirectorExecutionResults.Result> it = previousResults.iterator();
			// An empty result set marks the run as Failed before the exception is raised, so
			// getState reports the failure.
			if (!it.hasNext())
			{
				state = ACConstants.State.Failed;
				throw new ACException("no reducer result in postAnalyze()",
						ACMessages.RECORD_CHANNEL_ERROR);
			}
			DirectorExecutionResults.Result result = it.next();
			log.debug("result: " + result.getLocation());
			
			try
			{
				// Non-recurrent results and all recurrent stages except DATA_PREP are filtered
				// from multi-chunk custom records; recurrent DATA_PREP is read unfiltered.
				if (this.settings.getSubjectFieldIndex() == -1)
				{
					jobResult = RecordChannelHelper
							.filterOutCustomRecordIteratorMultiChunks(result
									.asRecordChannel().getRecordIterator());
				}
				else
				{
					if (mrJob != MapReduceJob.DATA_PREP)
					{
						jobResult = RecordChannelHelper
								.filterOutCustomRecordIteratorMultiChunks(result
										.asRecordChannel().getRecordIterator());
					}
					else
					{
						jobResult = result.asRecordChannel()
								.getRecordIterator();
					}
				}
			}
			catch (Exception e)
			{
				// A failure while opening the channel is not rethrown; the null iterator is passed
				// on to consumeReducerResults.
				jobResult = null;
			}
			consumeReducerResults(jobResult);
		}

		return state;
	}

	/**
	 * Reads the result records of the current stage, updates the cached fields and sets the next
	 * stage (or Finished). ESTIMATION results are not handled here but in processReducerResults.
	 */
	public void consumeReducerResults(RecordIterator iterator)
	{
		log.debug("consumeReducerResults start");
		switch (mrJob)
		{
			case DATA_PREP_SUMMARY:
			{
				// The data-prep controller merges the summary; its finalizer result becomes
				// dpSharedData and is later sent to the recurrent DATA_PREP plan as shared data.
				dpController.consumeReducerResults(iterator);
				dpSharedData = (DPSharedData) dpController.getFinalizer()
						.getFinalizerResult();
				// check the status of recurrent data
				if (dpSharedData.getRecurrentDataStatus() == RecurrentDataStatus.INVALIDSTATUS)
				{
					throw new ACException(Messages.INVALID_STATUS_FOUND,
							dpSharedData.getIncorStaSubjectID());
				}
				if (dpSharedData.getRecurrentDataStatus() == RecurrentDataStatus.OVERlIMITATION)
				{
					throw new ACException(Messages.RECORDS_OUT_OF_NUMBER,
							dpSharedData.getIncorStaSubjectID(),
							settings.getMaxRecurrentTimePoints());
				}
				// check the num of valid subject. at last, there should be non-dropped one
				if (dpSharedData.getTotalSubCount() == dpSharedData.getDroppedSubCount())
				{
					// Raised when every subject was dropped.
					throw new ACException(Messages.NO_VALID_SUBJECT);
				}
				// get the statistic count for factor combination and output the result
				IIPair totalPairKey = new IIPair(-1, -1);
				// The key (-1, -1) selects the overall statistics entry, whose predictor counts
				// become the factor counts of the output.
				DPFinalStatistics statistics = dpSharedData
						.getStatisticTimepoints().get(totalPairKey);
				outputStats.getActiveModelOutput().setFactorCounts(statistics.getPredictors());
				mrJob = MapReduceJob.DATA_PREP;
				break;
			}
			case DATA_PREP:
				// no-recurrent
				if (this.settings.getSubjectFieldIndex() == -1)
				{
					// Only non-recurrent data is merged at this point. For recurrent data the
					// DATA_PREP result is not read, and dpSharedData stays as the summary pass
					// left it.
					dpController.consumeReducerResults(iterator);
					dpSharedData = (DPSharedData) dpController.getFinalizer()
							.getFinalizerResult();
					// check valid num of cases
					// must be more than one row
					if (dpSharedData.getTotalUnWeight() == 1L)
					{
						// A single unweighted record is rejected, and so is an empty input in the
						// next check.
						throw new ACException(Messages.ONE_RECORD_CANNOT_BUILD);
					}
					// at least one record
					if (dpSharedData.getTotalUnWeight() == 0L)
					{
						throw new ACException(Messages.NO_VALID_RECORD);
					}
					
					// Must run before the initial-value length check below, because the expected
					// length depends on stratumSize.
					addStratumInformation();
					outputStats.getActiveModelOutput().setFactorCounts(dpSharedData.getFactorCounts());
				}

				// put user defined init value into init param cache, instead of continue initvalue calculation
				if (settings.getInitialValues() != null)
				{
					// User-supplied initial values replace the INITVALUE and INITVALUESCALE
					// stages; the run goes straight to ESTIMATION.
					ArrayList<Double> ip = settings.getInitialValues();
					// verify the init value
					int expectedSize = 0;
					int actualSize = ip.size();
					// expected length: model parameters plus scale parameters
					if(settings.getSubjectFieldIndex()==-1)
					{
						if(settings.getDistType()!=DistributionType.EXPONENTIAL)
						{
							// Non-recurrent, non-exponential: one intercept per stratum
							// (stratumSize-1 extra) plus one sigma per stratum. With 4 parameters
							// and 3 strata this gives 4+6-1 = 9.
							expectedSize = designMatrix.getNParameters()+2*stratumSize-1;
						}
						else
						{
							// Exponential has no sigma, so only the extra intercepts are added: 4
							// parameters and 3 strata give 6.
							expectedSize = designMatrix.getNParameters()+stratumSize-1;
						}							
					}
					else
					{
						if(settings.getDistType()!=DistributionType.EXPONENTIAL)
						{
							// Recurrent data has no strata here; it adds sigma and theta, or theta
							// alone for exponential.
							expectedSize = designMatrix.getNParameters()+2;
						}
						else
						{
							expectedSize = designMatrix.getNParameters()+1;
						}							
					}
					// A length mismatch reports both the expected and the actual count.
					if (expectedSize != actualSize)
					{
						throw new ACException(Messages.INVALID_INITVALUE_LENGTH,
								expectedSize, actualSize);
					}
					else
					{
							verifyInitValue(settings, ip);
							initParam = ip;
							// All bits are set, so every supplied value is treated as estimated,
							// and finalRedun starts as the same set.
							initRedun = new CCBitSet(initParam.size());
							initRedun.negate();
							finalRedun = initRedun.clone();
							mrJob = MapReduceJob.ESTIMATION;
					}
				}
				else
				{
					// Without user values, initial estimates are computed by the next job.
					mrJob = MapReduceJob.INITVALUE;
				}
				break;
			case INITVALUE:
			{
				// Each result record yields one InitParamResults. If several records arrive, the
				// last one decides initParam and initRedun.
				while (iterator.hasNext())
				{
					final Record keyedRecord = iterator.next();
					ACSerializable obj = ACSerializationUtils.readObject(
							InitParamResults.class, keyedRecord);
					final InitParamResults initValueResults = (InitParamResults) obj;
					// Kept unscaled so INITVALUESCALE can compute residuals from it.
					initParamWithoutScale = initValueResults.getParam();
					initParam = new ArrayList<Double>();
					// Normal case: values whose bit is set are copied and redundant positions
					// become 0.0, so the vector keeps the design-matrix length.
					if (!isLargeP)
					{
						CCBitSet redun = initValueResults.getRedun();
						for (int i = 0; i < initParamWithoutScale.length; i++)
						{
							if (redun.isIn(i))
							{
								initParam.add((Double) initParamWithoutScale[i]);
							}
							else
							{
								initParam.add(0.0);
							}
						}
						initRedun = new CCBitSet(redun);
						
					}
					else
					{
						// Large-P case: only the first value (intercept) is kept, followed by
						// nParam-1 zeros, and every bit is set.
						initParam.add((Double) initParamWithoutScale[0]);
						for (int i = 0; i < nParam-1; i++)
						{
							initParam.add(0.0);
						}
						initRedun = new CCBitSet(initParam.size());
						initRedun.negate();						
					}

					// if all values besides the intercept are zero or redundant, errors
					if (settings.getSubjectFieldIndex() != -1 && !isLargeP)
					{
						// Recurrent fits need at least one non-intercept value that is nonzero and
						// one that is not redundant. A vector holding only the intercept leaves
						// both flags true and is rejected.
						boolean allPZero = true;
						boolean allPRedun = true;
						for (int i = 1; i < initParam.size(); i++)
						{
							if (initParam.get(i) != 0)
							{
								if (allPZero)
								{
									allPZero = false;
								}
							}
							if (initRedun.get(i))
							{
								if (allPRedun)
								{
									allPRedun = false;
								}
							}
						}
						if (allPZero || allPRedun)
						{
							throw new ACException(Messages.INVALID_INIT_PARAMS);
						}
					}
					
					// if not exponential, append sigma and compute it in the scale job,
					// otherwise append theta for recurrent cases and go on to estimation
					if (settings.getDistType() != DistributionType.EXPONENTIAL)
					{
						// The 0.0 is a placeholder that INITVALUESCALE overwrites with the
						// residual-based sigma.
						initParam.add(0.0); // sigma
						initRedun.append(true); // the scale is estimated (counts in the information criteria)
						mrJob = MapReduceJob.INITVALUESCALE;
					}
					else
					{
						// Recurrent exponential fits get theta here, because no scale job runs.
						// The default setting picks 0.1, 1.0 or 0.01.
						if (settings.getSubjectFieldIndex() != -1)
						{
							if (settings.getDefaultTheta().equals("tenPercent"))
							{
								initParam.add(0.1); // theta
							}
							else if (settings.getDefaultTheta().equals("hundredPercent"))
							{
								initParam.add(1.0); // theta
							}
							else if (settings.getDefaultTheta().equals("onePercent"))
							{
								initParam.add(0.01);
							}
							initRedun.append(true);							
						}
						// Exponential fits skip INITVALUESCALE, so the final bits are fixed now.
						finalRedun = initRedun.clone();
						mrJob = MapReduceJob.ESTIMATION;
					}
					
					// with stratification, repeat the intercept per stratum and
					// remap the redundancy of the predictors accordingly
					if (settings.getSubjectFieldIndex() == -1)
					{
						// Stratification copies the intercept to the front stratumSize-1 times.
						// With 3 strata, [b0, b1, b2, sigma] becomes [b0, b0, b0, b1, b2, sigma].
						if (stratumSize > 1)
						{
							int count = stratumSize - 1;
							while (count-- > 0)
							{
								initParam.add(0,initParam.get(0));
							}
							
							// The new bit set starts all set, and each predictor bit moves from
							// position i to i+stratumSize-1, so the copied intercepts and trailing
							// scale terms count as estimated.
							CCBitSet tmpBitSet = new CCBitSet(initParam.size());
							tmpBitSet.negate();
							int predictorSize = settings.getPredictorFieldIndexes().length,i;
							for (i = 1; i <= predictorSize; i++)
							{
								tmpBitSet.set(i + stratumSize - 1, initRedun.get(i));
							}
							initRedun = tmpBitSet;
						}
					}
				}
			}
				break;
			case INITVALUESCALE:
			{
				// The Residual record supplies a sum of squared residuals for the unscaled initial
				// fit.
				while (iterator.hasNext())
				{
					final Record keyedRecord = iterator.next();
					ACSerializable obj = ACSerializationUtils.readObject(
							Residual.class, keyedRecord);
					final Residual residual = (Residual) obj;
					// sigma = sqrt(residual / (N - 1)), where N is the total weight without a
					// subject field and the unweighted count with one. For example, residual 18
					// and N = 10 give sqrt(2), about 1.414.
					double var = Math.sqrt(residual.getResidual()
								/ ((this.settings.getSubjectFieldIndex() == -1 ? dpSharedData.getTotalWeight() : dpSharedData.getTotalUnWeight()) - 1)); 
					// A zero spread would leave the scale term undefined.
					if (var == 0.0)
					{
						throw new ACException(Messages.INITVAL_STDERR_ISZERO);
					}
					else
					{
						if (settings.isDefaultSigma())
						{
							// The default setting stores sigma itself in the placeholder appended
							// in INITVALUE.
							initParam.set(initParam.size() - 1, var);
						}
						else
						{
							// Otherwise the reciprocal is stored: 1/1.414, about 0.707, in the
							// example above.
							initParam.set(initParam.size() - 1, 1 / var);
						}
					}
				}
				
				// Recurrent fits append theta after sigma, using the same three defaults as the
				// exponential path.
				if (this.settings.getSubjectFieldIndex() != -1)
				{
					if (settings.getDefaultTheta().equals("tenPercent"))
					{
						initParam.add(0.1); // theta
					}
					else if (settings.getDefaultTheta().equals("hundredPercent"))
					{
						initParam.add(1.0); // theta
					}
					else if (settings.getDefaultTheta().equals("onePercent"))
					{
						initParam.add(0.01); 
					}
					initRedun.append(true);
				}
				else
				// no-recurrent
				{
					// Stratified fits repeat the sigma at the end, so there is one per stratum.
					// With 3 strata, a single sigma s becomes s, s, s.
					if (stratumSize > 1)
					{
						int count = stratumSize - 1;
						while (count-- > 0)
						{
							initParam.add(initParam.get(initParam.size()-1));
						}
						
						// The predictor bits are remapped again with the same shift as in
						// INITVALUE.
						CCBitSet tmpBitSet = new CCBitSet(initParam.size());
						tmpBitSet.negate();
						int predictorSize = settings.getPredictorFieldIndexes().length,i;
						for (i = 1; i <= predictorSize; i++)
						{
							tmpBitSet.set(i + stratumSize - 1, initRedun.get(i));
						}
						initRedun = tmpBitSet;
					}
				}
				
				// finalRedun starts as a copy of the complete bit set before estimation.
				finalRedun = initRedun.clone();
				mrJob = MapReduceJob.ESTIMATION;
			}
				break;
			case COMP_REPORTLL:
				// Each record carries a reported log-likelihood for each fitted distribution.
				while (iterator.hasNext())
				{
					final Record keyedRecord = iterator.next();
					ACSerializable obj = ACSerializationUtils.readObject(
							RepLLResultList.class, keyedRecord);
					final RepLLResultList repLLResults = (RepLLResultList) obj;

					// Fails only if every candidate returned NaN; one finite value is enough to go
					// on.
					boolean allInvalid = true;
					for (Tuple2<DistributionType, Double> tuple : repLLResults
							.getRepLLResultList())
					{
						if (!Double.isNaN(tuple.second))
						{
							allInvalid = false;
							break;
						}
					}

					if (allInvalid)
					{
						throw new ACException(Messages.INVALID_LOGLIKEHOOD);
					}
					else
					{
						DistributionType chosen = settings.getDistType();
						// get the loglikehood value for report
						for (Tuple2<DistributionType, Double> tuple2 : repLLResults
								.getRepLLResultList())
						{
							// The reported value replaces the objective in the matching history.
							// modelSelect and postChoose read it through getObjFun, so selection
							// and ll rest on these reported values.
							for (DistInfo tuple3 : allDistInfo)
							{
								if (tuple2.first.equals(tuple3.getDistType()))
								{
									tuple3.getHist().setObjFun(tuple2.second);
									break;
								}
							}
						}
						// do model select, and get final chosen
						// model and param list
						chosen = modelSelect(settings.getCrit4DistSel());
						// With several candidates (AUTO), the chosen name is written back to the
						// parameters and settings, so later stages and the output use it.
						if(repLLResults.getRepLLResultList().size()>1)
						{
							parameters.removeParameter("distribution");
							switch(chosen)
							{
							case WEIBULL:
								parameters.setParameter(new Parameter("distribution",new StringParamValue("Weibull")));
								break;
							case EXPONENTIAL:
								parameters.setParameter(new Parameter("distribution",new StringParamValue("Exponential")));
								break;
							case LOGLOGISTIC:
								parameters.setParameter(new Parameter("distribution",new StringParamValue("LogLogistic")));
								break;
							case LOGNORMAL:
								parameters.setParameter(new Parameter("distribution",new StringParamValue("LogNormal")));
								break;
							default:
								break;
							}
							settings.setDistType(chosen);
						}					
						// postChoose must run after settings.setDistType, because it reads the
						// distribution type to parse the scale terms.
						postChoose(chosen);

						// if repeat measure cases, then going on comp RLTAFT,
						// otherwise finish regular step
						if (this.settings.getSubjectFieldIndex() == -1)
						{
							// Large-P fits skip the Hessian. They finish here unless goodness of
							// fit is requested, in which case model evaluation follows.
							if (isLargeP)
							{
								mrJob = MapReduceJob.MODEL_EVAL_BIN;
								// make the previous output
								if (!settings.isApplyGoodnessOfFit())
								{
									setOutput();
									state = ACConstants.State.Finished;
								}
							}
							else
							{
								// comp hessian
								mrJob = MapReduceJob.COMP_HESS;
							}
						}
						else
						{
							// comp RLTAFT
							// change the settings to RLTAFT
							parameters.removeParameter("_AFTRLTTTYPE");
							// The next job is told to fit the alternative model type for the
							// likelihood-ratio test against the current fit.
							parameters.setParameter(new Parameter(
									"_AFTRLTTTYPE", new StringParamValue(
											"RLTAFT")));
							mrJob = MapReduceJob.COMP_RLTAFT;
						}
					}
				}

				break;
			case COMP_RLTAFT:
				// Each record holds the fit of the alternative model; only its log-likelihood is
				// used.
				while (iterator.hasNext())
				{
					final Record keyedRecord = iterator.next();
					ACSerializable obj = ACSerializationUtils.readObject(
							HessianResult.class, keyedRecord);
					final HessianResult hessianResults = (HessianResult) obj;
					// Negated to match ll, which postChoose also took as the negated objective.
					llRECAFT = -hessianResults.getLL();
					if (log.isDebugEnabled())
					{
						log.debug("The RLT_AFT LogLikehood value is "
								+ llRECAFT);
					}
					// The test compares llRECAFT with ll as set by postChoose, because COMP_HESS
					// has not run yet.
					aftRLTType = chooseModelForRLT();
					activeCache.putAFTValue(settings.getDistType(), "LLValue", String.valueOf(llRECAFT));
					if (aftRLTType.equals(AFTRLTType.RLTAFT))
					{
						// Warns only when the test result is RLTAFT.
						messageServ.sendWarningMessage(Messages.AFT_RECOMMENDED);
					}
					// Later jobs run with the RLT type.
					parameters.removeParameter("_AFTRLTTTYPE");
					parameters.setParameter(new Parameter("_AFTRLTTTYPE",
							new StringParamValue("RLT")));
					// Large-P recurrent fits end here without a Hessian, so HessianMatrixInv stays
					// null in the inference.
					if (isLargeP)
					{
						// make the previous output
						setOutput();
						state = ACConstants.State.Finished;
					}
					else
					{
						// comp Hessian
						mrJob = MapReduceJob.COMP_HESS;
					}
				}
				break;
			case COMP_HESS:
				// Each record holds the negated Hessian and the log-likelihood terms at the chosen
				// estimates.
				while (iterator.hasNext())
				{
					final Record keyedRecord = iterator.next();
					ACSerializable obj = ACSerializationUtils.readObject(
							HessianResult.class, keyedRecord);
					final HessianResult hessianResults = (HessianResult) obj;
					// ll is rebuilt as the negated getLL minus getReportedLL; this overwrites the
					// value postChoose stored.
					ll = -hessianResults.getLL()
							- hessianResults.getReportedLL();
					// create dense sym Matrix
					minusHess = hessianResults.getHessian();
					// invert the matrix
					HessianMatrixInv = new DenseSymMatrix(
							minusHess.getNRows());
					// The bit set must match the Hessian order before the inversion uses it.
					finalRedun.resize(minusHess.getNRows());
					double[] diag = new double[minusHess.getNRows()];
					// Fills diag with the Hessian diagonal, checked against the comparison
					// tolerance, as input to the inversion.
					minusHess.getNCheckDiagonal(diag,
							settings.getOptimSettings()
									.getCompTol());
					// The Cholesky-based inversion gets the diagonal, the tolerance, the target
					// matrix and finalRedun together.
					int ret = minusHess.cholInverse(diag,
							settings.getOptimSettings()
									.getCompTol(), HessianMatrixInv,
							finalRedun);
					// -1 is the failure code from the inversion and aborts the run.
					if (ret == -1)
					{
						throw new ACException(
								"Fail to compute hessian inverse",
								ACMessages.INTERNAL_ERROR);
					}
					
					// After the inversion, the intercept positions are forced back to set: one per
					// stratum when strata exist, otherwise position 0.
					if(outputStats.getIndex2Stratum() != null)
					{
						int alpah0Num = outputStats.getIndex2Stratum().size();
						int i = 0;
						while(i<alpah0Num)
						{
							finalRedun.set(i,true);
							i++;
						}
					}
					else
					{
						finalRedun.set(0, true);
					}
					// set parameters and create model output
					if (isAFTOutput())
					{
						// AFT output marks the trailing scale terms as set: one per stratum when
						// strata exist, otherwise the last position.
						if (settings.getDistType() != DistributionType.EXPONENTIAL)
						{
							if(outputStats.getIndex2Stratum() != null)
							{
								int alpah0Num = outputStats.getIndex2Stratum().size();
								int i = 0;
								while(i<alpah0Num)
								{
									finalRedun.set(finalRedun.size()-i-1,true);
									i++;
								}
							}
							else
							{
								// set the sigma redundant
								finalRedun.set(finalRedun.size() - 1, true);
							}
						}
					}
					else
					{
						// For non-AFT output, sigma sits second to last and theta last; theta is
						// always marked and sigma only for non-exponential fits.
						if (settings.getDistType() != DistributionType.EXPONENTIAL)
						{
							// set the sigma redundant
							finalRedun.set(finalRedun.size() - 2, true);
						}
						finalRedun.set(finalRedun.size() - 1, true); // theta
					}
				}
				// Non-recurrent fits go on to model evaluation only when goodness of fit is
				// requested; recurrent fits always finish here.
				if (this.settings.getSubjectFieldIndex() == -1)
				{
					mrJob = MapReduceJob.MODEL_EVAL_BIN;
					if (!settings.isApplyGoodnessOfFit())
					{
						setOutput();
						state = ACConstants.State.Finished;
					}
				}
				else
				{
					// repeat
					setOutput();
					state = ACConstants.State.Finished;
				}
				break;
			case MODEL_EVAL_BIN:
			{
				// Only the first record is read; it becomes the shared data for the
				// MODEL_EVAL_SURVIVE plan.
				if (iterator.hasNext())
				{
					final Record keyedRecord = iterator.next();
					ACSerializable obj = ACSerializationUtils.readObject(
							MESurResult.class, keyedRecord);
					modelEvalResult = obj;
				}
			}
				// Set even when no record arrived, which leaves modelEvalResult unchanged.
				mrJob = MapReduceJob.MODEL_EVAL_SURVIVE;
				break;
			case MODEL_EVAL_SURVIVE:
			{
				// MEFinalizer merges all survival records into one MESurResult.
				MEFinalizer finalizer = new MEFinalizer();
				finalizer.mergeReducerResults(iterator);
				modelEvalResult = (ACSerializable) finalizer
						.getFinalizerResult();

				MESurResult meResult = (MESurResult) modelEvalResult;
				int length = meResult.getSurvivalDistribution().size();
				List<Double> negLogSur = new ArrayList<Double>();
				double[] tmpPoints = meResult.getBinning().getPoints();
				// Without bin points no Cox–Snell data is produced, but the output is still
				// finalised.
				if (tmpPoints != null && tmpPoints.length > 0)
				{
					// a ratio of 1 maps to 0, non-positive ratios would give an
					// infinite value and are skipped
					for (double  sRatio : meResult.getSurvivalDistribution())
					{
						// Each survival ratio becomes -log S; for example S = 0.5 gives 0.693.
						// Skipped ratios make negLogSur shorter than the survival list.
						if (sRatio == 1)
						{
							negLogSur.add(0.0);
						}
						else if (sRatio > 0)
						{
							negLogSur.add(-Math.log(sRatio));
						}
					}
					
					double[] cutPoints = null;
					
					// if tmpPoints include 0
					if (tmpPoints[0] == 0.0)
					{
						// Cut points must start at 0. If the first bin point is not 0, a 0 is put
						// in front.
						cutPoints = tmpPoints;
					}
					else
					{
						// put 0 at first for calculation
						cutPoints = new double[tmpPoints.length + 1];
						cutPoints[0] = 0.0;
						System.arraycopy(tmpPoints, 0, cutPoints, 1,
								tmpPoints.length);
					}
					
					// make the cut points match the number of -log(S) values
					int expectedLength = negLogSur.size();
					// Too many cut points are truncated to the number of -log S values.
					if (cutPoints.length > expectedLength)
					{
						double[] temp = new double[expectedLength];
						System.arraycopy(cutPoints, 0, temp, 0, expectedLength);
						cutPoints = temp;
					}
					else if ((cutPoints.length == expectedLength - 1 && expectedLength > 0))
					{
						// Exactly one cut point short: the upper limit is appended. For example,
						// [0, 2, 5] with four values becomes [0, 2, 5, upper].
						double[] temp = new double[expectedLength];
						if (cutPoints.length > 0)
						{
							ArrayUtils.copy(temp, cutPoints);
						}
						// the last point is the upper limit
						temp[expectedLength - 1] = meResult.getUpperLimit();
						cutPoints = temp;
					}

					outputStats.getActiveModelOutput().setCoxSnellData(
							cutPoints, ACUtils.toDArray(negLogSur));
				}
				// setOutput runs on every path through this stage, then the case falls through to
				// default, which only breaks.
				setOutput();
				state = ACConstants.State.Finished;
			}
			default:
				break;
		}
	}

	private void addStratumInformation()
	{
		// Missing or empty stratum maps leave stratumSize at 1 and change nothing.
		Map<ArrayList<DataVal>, Integer> stratumMap = dpSharedData.getStratum2Index();
		if(stratumMap==null||stratumMap.isEmpty()) // no stratification
		{
			return;
		}
		else
		{
			stratumSize = stratumMap.size();
			// Counts the extra stratum intercepts toward the threshold. For example, 98
			// parameters, 3 strata and a threshold of 100 give 100 ≥ 100, so the fit becomes
			// large-P.
			isLargeP = nParam + stratumSize - 1 >= settings.getThreshold4PredictorNum();
			outputStats.setIndex2Strata(settings, varList, stratumMap);
			// Workers receive the stratum definitions through the _stratum parameter.
			parameters.setParameter(new Parameter("_stratum",new ListParamValue(
							PRMUtility.toStratumInfo(stratumMap,varList, settings))));
		}
	}

	/**
	 * Turns the estimation containers into one DistInfo and one DistParamComb per distribution,
	 * after adjustParam has transformed the scale terms in each history's vector.
	 */
	public void consumeADMMResults(List<Tuple2<String, ADMMOptimHistory>> admmResults)
	{
		List<Tuple3<String, String, ADMMOptimHistory>> list = processADMMResults(admmResults);
		for (Tuple3<String,String,ADMMOptimHistory> tuple3 : list)
		{
			adjustParam(tuple3);
			allDistInfo.add(new DistInfo(DistributionType.valueOf(tuple3.first),AFTRLTType.valueOf(tuple3.second), tuple3.third));
			distParamList.add(new DistParamComb(DistributionType.valueOf(tuple3.first),ACUtils.toDArray(tuple3.third.getGlobalVar())));
		}
	}

	/**
	 * this method generates Tuple3<"distName","AFTorRLT",ADMMOptimHistory> from pairs of container name and ADMMOptimHistory.
	 * the container name is in the form "prefix_distName_AFTorRLT.ext"
	 */
	private List<Tuple3<String, String,ADMMOptimHistory>> processADMMResults(
			List<Tuple2<String, ADMMOptimHistory>> admmResults)
	{
		List<Tuple3<String, String,ADMMOptimHistory>> list = new ArrayList<Tuple3<String, String,ADMMOptimHistory>>();
		for (Tuple2<String, ADMMOptimHistory> tuple2 : admmResults)
		{
			// The container name is split on underscores and dots. For example,
			// "est_WEIBULL_AFT.bin" gives "WEIBULL" and "AFT", so the prefix must not contain an
			// underscore.
			String containerName = tuple2.first;
			ADMMOptimHistory hist = tuple2.second;
			// split the container name
			String[] splits = containerName.split("_");
			// add to result tuple
			list.add(new Tuple3<String, String, ADMMOptimHistory>(splits[1], splits[2].split("\\.")[0], hist));
		}
		return list;
	}

	/**
	 * Returns RLT when the alternative log-likelihood is NaN or infinite. Otherwise it runs a
	 * likelihood-ratio test with one degree of freedom and stores the statistic and significance
	 * for the output.
	 */
	private AFTRLTType chooseModelForRLT()
	{
		if (Double.isNaN(llRECAFT) || Double.isInfinite(llRECAFT))
		{
			return AFTRLTType.RLT;
		}
		else
		{
			AFTRLTType res = AFTRLTType.AFT;
			// Example: ll = -100 and llRECAFT = -102.7 give chi = 5.4. The upper tail is about
			// 0.020, halved to 0.010, which is below a level of 0.05, so RLT is chosen.
			llRatioTestChiSqaure = 2 * (ll - llRECAFT);
			llRatioTestSig = (1 - DistributionFunctions
					.cdfChi(llRatioTestChiSqaure, 1)) / 2;

			// Significant results keep RLT; otherwise RLTAFT is returned, which triggers the
			// recommendation warning.
			if (llRatioTestSig < settings.getSigLevel4LLRatioTest())
			{
				res = AFTRLTType.RLT;
			}
			else
			{
				res = AFTRLTType.RLTAFT;
			}
			return res;
		}
	}

	/**
	 * Copies counts, convergence, log-likelihood, inference, information criteria, survival curves
	 * and iteration history into the outputs. The stored fields must already hold the chosen
	 * model's values.
	 */
	private void setOutput()
	{
		// The internal type switch is removed from the parameters before the output is built.
		parameters.removeParameter("_AFTRLTTTYPE");
		ActiveRegModelOutput activeModelOutput = outputStats
				.getActiveModelOutput();
		activeModelOutput.setDistType(settings.getDistType());
		if (this.settings.getSubjectFieldIndex() == -1)
		{
			activeModelOutput.setTotalCasesCount(dpSharedData
					.getTotalUnWeight());
			activeModelOutput.setTotalFreqWeight(dpSharedData.getTotalWeight());
			activeModelOutput.setDropCaseCount(dpSharedData.getExcludedUW());
			activeModelOutput.setDropFreqWeight(dpSharedData.getExcludedW());
			activeModelOutput.setConvergence(isConv);
			// Non-recurrent output is always typed AFT and warns when the fit did not converge.
			activeModelOutput.setAFTRLTType(AFTRLTType.AFT);
			if(isConv==false)
			{
				messageServ.sendWarningMessage(Messages.MODEL_NOT_CONVERGENT);
			}
		}
		else
		{
			activeModelOutput.setTotalCasesCount(dpSharedData
					.getTotalUnWeight());
			activeModelOutput.setTotalFreqWeight(dpSharedData.getTotalWeight());
			activeModelOutput.setDropCaseCount(dpSharedData
					.getExcludedUW());
			activeModelOutput.setDropFreqWeight(dpSharedData.getExcludedW());
			activeModelOutput.setConvergence(isConv);
			activeModelOutput.setCache(activeCache);
			// For recurrent data the model type decides whether subject counts are reported and
			// whether the test result is attached.
			if (isAFTOutput())
			{
				activeModelOutput.setAFTRLTType(AFTRLTType.AFT);
				if (aftRLTType.equals(AFTRLTType.RLTAFT))
				{
					activeModelOutput.setResult4SFMTest(llRatioTestChiSqaure,
							llRatioTestSig);
				}
			}
			else
			{
				activeModelOutput.setAFTRLTType(AFTRLTType.RLT);
				activeModelOutput.setTotalSubCount(dpSharedData
						.getTotalSubCount());
				activeModelOutput.setDropSubCount(dpSharedData
						.getDroppedSubCount());
				activeModelOutput.setResult4SFMTest(llRatioTestChiSqaure,
						llRatioTestSig);
			}
		}
		activeModelOutput.setLogLikliehood(ll);
		// set the correlation matrix & coefficients matrix
		Inference inference = new Inference(this.settings, this.designMatrix, HessianMatrixInv,
			this.estParam, ACUtils.toDArray(scaleParam), ACUtils.toDArray(scaleParamTheta),this.isLargeP, this.finalRedun,
			this.isAFTOutput(), outputStats.getIndex2Stratum());
		// The inference gets HessianMatrixInv, which is null when COMP_HESS did not run, together
		// with isLargeP and the final bits.
		activeModelOutput.setInference(inference);

		// get the active model
		Iterator<String> it = activeCache.iterator();
		// The active cache holds only the chosen distribution, so the criterion of its first key
		// is taken.
		if(it.hasNext())
		{
			String key = it.next();
			activeModelOutput.setCriteriaValue(Double.parseDouble(activeCache.getValue(key).get("criteria")));
		}

		// inactive models
		it = inactiveCache.iterator();
		// Each distribution in the inactive cache gets its own output, with values parsed from the
		// cached strings.
		while (it.hasNext()) 
		{
			String key = it.next();
			InactiveRegModelOutput inactiveRegModelOutput = outputStats.createInactiveModelOputput(settings,inactiveCache.getDistType(key));
			inactiveRegModelOutput.setAFTRLTType(inactiveCache.getAFTRLTType(key));
			inactiveRegModelOutput.setLogLikliehood(Double.parseDouble(inactiveCache.getValue(key).get("LLValue")));
			inactiveRegModelOutput.setConvergence(Boolean.parseBoolean(inactiveCache.getValue(key).get("isConvergence")));
			inactiveRegModelOutput.setCriteriaValue(Double.parseDouble(inactiveCache.getValue(key).get("criteria")));
		}
		if (settings.getExportSurvivalCurves())
		{
			double minT =0,maxT = 0;
			// Curve range: non-recurrent data uses the observed minimum and maximum times;
			// recurrent data starts at 0 and ends at the maximum time point.
			if(settings.getSubjectFieldIndex() == -1)
			{
				PRMTimePointsCollector collector = (PRMTimePointsCollector)dpSharedData.getTimePointsCollector();
				minT = collector.getMinTimePoint();
				maxT = collector.getMaxTimePoint();
			}
			else 
			{
				PRMRecurTimePointsCollector collector = (PRMRecurTimePointsCollector)dpSharedData.getTimePointsCollector();
				minT = 0;
				maxT = collector.getMaxTimePoint();
			}
			// compute the curve points
			activeModelOutput.compuateCurvePoint(minT, maxT);
		}
		if(settings.getDisplayIterationHistory())
		{
			// hist and finalInitParam come from postChoose.
			activeModelOutput.setIterationHistory(hist.getOptimHistory());
			activeModelOutput.setFinalInitParam(finalInitParam);
		}
	}

	/**
	 * Returns the mapper payload for each stage: the data-prep summary for recurrent DATA_PREP,
	 * unscaled initial estimates, redundancy bits, estimates or the binned evaluation result.
	 * Stages not listed get null.
	 */
	private ACSerializable getMapSharedData(MapReduceJob mrJob)
	{

		ACSerializable ret = null;

		switch (mrJob)
		{
			case DATA_PREP:
				if(this.settings.getSubjectFieldIndex() != -1)
				{
					ret = dpController.getFinalizer().getFinalizerResult();					
				}
				break;
			case INITVALUE:
				ret = null;
				break;
			case INITVALUESCALE:
			{
				InitParamResults sharedData = new InitParamResults();
				sharedData.setParam(initParamWithoutScale);
				ret = (ACSerializable) sharedData;
			}
				break;
			case COMP_REPORTLL:
			{
				ret = (ACSerializable) new RepLLShareData(initRedun);
			}
				break;
			case COMP_RLTAFT:
			{
				// COMP_RLTAFT and COMP_HESS send the same estimates and initRedun and differ only
				// in the integer argument.
				ret = (ACSerializable) new ADMMResult(estParam,
						0, initRedun);
			}
				break;
			case COMP_HESS:
			{
				ret = (ACSerializable) new ADMMResult(estParam,
						3, initRedun);
			}
				break;
			case MODEL_EVAL_BIN:
			{
				// Model evaluation uses finalRedun rather than initRedun, so it sees the bits
				// adjusted after the Hessian inversion.
				MapperSharedData sharedData = new MapperSharedData();
				sharedData.setEstParams(estParam);
				sharedData.setCcbit(finalRedun);
				ret = (ACSerializable) sharedData;
			}
				break;
			case MODEL_EVAL_SURVIVE:
				ret = modelEvalResult;
				break;
			default:
				break;
		}
		
		return ret;
	}

	/**
	 * Only recurrent DATA_PREP has reducer shared data, the summary finalizer result; every other
	 * stage gets null.
	 */
	private ACSerializable getRedSharedData(MapReduceJob mrJob)
	{
		ACSerializable ret = null;
		
		switch (mrJob)
		{
			case DATA_PREP:
				if(this.settings.getSubjectFieldIndex() != -1)
				{
					ret = dpController.getFinalizer().getFinalizerResult();					
				}
				break;
			case INITVALUE:
				ret = null;
				break;
			default:
				break;
		}
		return ret;
	}

	public ACConstants.State getState()
	{
		return state;
	}

	public PRMOutputStats getOutputStats()
	{
		return outputStats;
	}

	/**
	 * True only while aftRLTType is AFT, which holds until chooseModelForRLT changes it.
	 */
	private boolean isAFTOutput()
	{
		if (aftRLTType.equals(AFTRLTType.AFT))
		{
			return true;
		}
		return false;
	}

	/*
	 * Without feature selection all estimated parameters are kept and the
	 * redundancy is taken from initRedun.
	 */
	private void selectVariables()
	{
		// The redundancy bits are the first n bits of initRedun, where n is the length of the
		// global vector.
		if (! settings.getFeatureSel())
		{
			for (DistInfo distInfo : allDistInfo)
			{
				distInfo.setSelectedParam((ArrayList<Double>) distInfo.getHist().getGlobalVar());
				CCBitSet redun = new CCBitSet();
				for (int i = 0; i < distInfo.getSlecetedParam().size(); i++)
				{
					redun.append(initRedun.get(i));
				}
				distInfo.setSelectedRedun(redun);
			}
		}
		else
		{
			for (DistInfo distInfo : allDistInfo)
			{
				int scaleParamSize = 0;
				// Scale-term count at the end of the vector: stratumSize for non-recurrent
				// non-exponential fits, otherwise 0. Recurrent fits infer it from the length:
				// nParameters+1 gives 1 (theta) and +2 gives 2 (sigma and theta).
				if (this.settings.getSubjectFieldIndex() == -1)
				{
					if (distInfo.getDistType() != DistributionType.EXPONENTIAL)
					{
						scaleParamSize = stratumSize;
					}
				}
				else
				{
					if(distInfo.getHist().getGlobalVar().size() == (designMatrix.getNParameters() + 1))
					{
						scaleParamSize = 1;
					}
					else if (distInfo.getHist().getGlobalVar().size() == (designMatrix.getNParameters() + 2))
					{
						scaleParamSize = 2;
					}
				}
				// Returns the kept effects, their values and their original indices; the history's
				// vector is replaced by the selected values.
				Tuple3<ArrayList<ModelEffect>, ArrayList<Double>, ArrayList<Integer>> selected = ADMMDirectorHelper
						.generateOutputEffects(designMatrix,
								distInfo.getHist().getGlobalVar(), stratumSize, scaleParamSize);
				distInfo.setMe(selected.first);
				distInfo.setSelectedParam(selected.second);
				distInfo.getHist().setGlobalVar(selected.second);
				CCBitSet redun = new CCBitSet();
				for (int i = 0; i < selected.second.size(); i++)
				{
					// Bits are looked up at the original indices, so they stay aligned with the
					// selected values.
					redun.append(initRedun.get(selected.third.get(i)));
				}
				distInfo.setSelectedRedun(redun);
			}
		}
	}

	/**
	 * Scores each distribution with the chosen criterion, using -objFun as the log-likelihood, the
	 * total weight and its selected bits. It returns the lowest score.
	 */
	private DistributionType modelSelect(Crit4DistSel crit)
	{
		InformationCriteria infoCriteria = null;
		List<Double> distSelResults = new ArrayList<Double>();
		int index = 0;
		// Despite its name this holds the running minimum; it starts at MAX_VALUE so the first
		// real score replaces it.
		double maxCrit = Double.MAX_VALUE;
		// choose the best distribution
		for (DistInfo tuple : allDistInfo)
		{

			infoCriteria = new InformationCriteria(
					-tuple.getHist().getObjFun(),
					dpSharedData.getTotalWeight(), tuple.getSelectedRedun()
							.inRange(0, tuple.getSelectedRedun().size() - 1));
			double critInfo = Double.NaN;
			switch (crit)
			{
			case AIC:
				critInfo = infoCriteria.getAICValue();
				break;
			case AICC:
				critInfo = infoCriteria.getAICCValue();
				// AICC can be undefined for small samples; that case stops the run.
				if (Double.isNaN(critInfo))
				{
					throw new ACException(
							Messages.AICC_INVALID_IN_MODEL_SELECT);
				}
				critInfo = infoCriteria.getAICCValue();
				break;
			case BIC:
				critInfo = infoCriteria.getBICValue();
				break;
			default:
				break;
			}
			distSelResults.add(critInfo);
			tuple.setCrit4DistSel(critInfo);
		}

		// A strict comparison keeps the first of equal scores, and NaN never wins. For example,
		// scores [210.4, 205.1, 207.9, NaN] pick the second entry.
		for (int i = 0; i < distSelResults.size(); i++)
		{
			if (maxCrit > distSelResults.get(i))
			{
				maxCrit = distSelResults.get(i);
				index = i;
			}
		}
		return allDistInfo.get(index).getDistType();
	}

	/**
	 * Transforms the scale terms of one estimate vector in place before it is stored: without a
	 * subject field, each of the last stratumSize terms is squared for non-exponential fits. With
	 * a subject field, sigma (second to last) and theta (last) are exponentiated.
	 */
	private void adjustParam(Tuple3<String, String, ADMMOptimHistory> tuple3)
	{
		List<Double> estParams = tuple3.third.getGlobalVar();
		if (this.settings.getSubjectFieldIndex() == -1)
		{
			// square the scale params
			if (!tuple3.first.equals(DistributionType.EXPONENTIAL.name()))
			{
				// Example: a last value of 0.8 becomes 0.64; with 2 strata the last two values are
				// squared.
				for (int count = stratumSize; count > 0; count--)
				{
					int index = estParams.size() - count;
					double tau = estParams.get(index);
					double tau_sqr = tau*tau;
					estParams.set(index,tau_sqr);
				}
			}
		}
		else
		{
			// Example: a stored 0.5 becomes exp(0.5), about 1.649. Theta is transformed even for
			// exponential fits.
			if (!tuple3.first.equals(DistributionType.EXPONENTIAL.name()))
			{
				// exp(sigma)
				double tau = estParams.get(estParams.size() - 2);
				estParams.set(estParams.size() - 2, Math.exp(tau));
			}
			// else no sigma
			double omega = estParams.get(estParams.size() - 1);
			estParams.set(estParams.size() - 1, Math.exp(omega));
		}
	}

	/*
	 * Stores the results of the chosen distribution and caches the others as inactive models.
	 */
	private void postChoose(DistributionType chosen)
	{
		for (DistInfo tuple3 : allDistInfo)
		{
			// The chosen distribution fills the active fields; all others go to the inactive
			// cache.
			if (tuple3.getDistType().equals(chosen))
			{
				// estParam for ModelEval & OutputAFT
				estParamList = tuple3.getSlecetedParam();
				estParam = ACUtils.toDArray(estParamList);
				ll = -tuple3.getHist().getObjFun();
				isConv = tuple3.getHist().getIsConverged();
				hist = tuple3.getHist();
				// initRedun now holds the chosen model's selected bits, which getMapSharedData
				// sends to COMP_RLTAFT and COMP_HESS.
				initRedun = tuple3.getSelectedRedun();
				
				// all variables generated from these will be used for
				// iteration history resp.
				if (chosen.equals(DistributionType.EXPONENTIAL) && allDistInfo.size() > 1)
				{
					// An exponential fit chosen among several drops the sigma placeholder from the
					// initial values: the second-to-last entry with a subject field (sigma
					// precedes theta), otherwise the last entry.
					finalInitParam = new double[initParam.size() - 1];
					if(this.settings.getSubjectFieldIndex() != -1)
					{
						initParam.remove(initParam.size() - 2);
					}
					else
					{
						initParam.remove(initParam.size() - 1);						
					}
				}

				finalInitParam = ACUtils.toDArray(initParam);

				if (!isConv)
				{
					messageServ.sendWarningMessage(Messages.MAX_ITER_REACHED_PARAM_EST);
				}

				// Cached as strings; setOutput parses them back.
				activeCache.putAFTValue(tuple3.getDistType(), "LLValue", String.valueOf(-tuple3.getHist().getObjFun()));
				activeCache.putAFTValue(tuple3.getDistType(), "isConvergence", String.valueOf(tuple3.getHist().getIsConverged()));
				activeCache.putAFTValue(tuple3.getDistType(), "criteria", String.valueOf(tuple3.getCrit4DistSel()));

				// parse the scale params for model output
				if (this.settings.getSubjectFieldIndex() == -1)
				{
					// no sigma for exponential
					if (settings.getDistType() != DistributionType.EXPONENTIAL)
					{
						// Copies the last stratumSize entries, already squared in adjustParam, as
						// the scale terms for output.
						for (int count = stratumSize; count > 0; count--)
						{
							int index = estParamList.size() - count;
							double tau = estParamList.get(index);
							scaleParam.add(tau);
						}
					}
				}
				else
				{
					if (settings.getDistType() != DistributionType.EXPONENTIAL)
					{
						// Recurrent fits take sigma from second to last and theta from the last
						// position.
						scaleParam.add(estParamList.get(estParamList.size() - 2));
					}

					double omega = estParamList.get(estParamList.size() - 1);
					// theta=exp(omega), taken in adjustParam
					scaleParamTheta.add(omega);
				}
				
				if(settings.getFeatureSel())
				{
					// Feature selection that keeps no effect stops the run.
					if (tuple3.getMe().size() == 0)
					{
						throw new ACException(Messages.NO_PRED_SELECTED);
					}
					// Only when effects were dropped is the model rebuilt: the predictor list is
					// rewritten from the first factor or covariate of each kept effect, and the
					// design matrix, parameters and output are replaced to match.
					if (tuple3.getMe().size() + 1 < designMatrix.getModelEffects()
							.size())
					{
						int[] predictorFieldIndexes = new int[tuple3.getMe().size()];
						int index = 0;
						for (ModelEffect me : tuple3.getMe())
						{
							if (me.getFactors() != null)
							{
								predictorFieldIndexes[index++] = (int) (me
										.getFactors().get(0));
							}
							else if (me.getCovariates() != null)
							{
								predictorFieldIndexes[index++] = (int) (me
										.getCovariates().get(0));
							}
						}
						parameters.removeParameter("predictorFields");
						this.settings.setPredictorFieldIndexes(predictorFieldIndexes);
						this.designMatrix = PRMUtility.createDesignMatrix(
								this.varList, this.settings);
						parameters.setParameter(PRMUtility.parsePredictorToParam(
								settings, varList));
						outputStats.getActiveModelOutput().setDesignMatrix(
								designMatrix);
						
						// mark feature selection as finished
						parameters.setParameter(new Parameter("featureSelFinished",new BoolParamValue(true)));
					}
				}
			}
			else
			{
				// Inactive entries are keyed by distribution for AFT and by distribution plus
				// frailty distribution for RLT.
				if (tuple3.getRltaftType().equals(AFTRLTType.AFT))
				{
					inactiveCache.putAFTValue(tuple3.getDistType(), "LLValue", String.valueOf(-tuple3.getHist().getObjFun()));
					inactiveCache.putAFTValue(tuple3.getDistType(), "isConvergence", String.valueOf(tuple3.getHist().getIsConverged()));
					inactiveCache.putAFTValue(tuple3.getDistType(), "criteria", String.valueOf(tuple3.getCrit4DistSel()));
				}
				else if (tuple3.getRltaftType().equals(AFTRLTType.RLT))
				{
					inactiveCache.putRLTValue(tuple3.getDistType(), settings.getFrailtyDist(),"LLValue", String.valueOf(-tuple3.getHist().getObjFun()));
					inactiveCache.putRLTValue(tuple3.getDistType(), settings.getFrailtyDist(),"isConvergence", String.valueOf(tuple3.getHist().getIsConverged()));
					inactiveCache.putRLTValue(tuple3.getDistType(), settings.getFrailtyDist(),"criteria", String.valueOf(tuple3.getCrit4DistSel()));
				}
			}
		}
	}
	
	/**
	 * Checks supplied initial values: the first (intercept) must be nonzero. Without a subject
	 * field, non-exponential fits need a positive last value (sigma). With one, theta (last) and
	 * sigma (second to last) must be positive.
	 */
	private static void verifyInitValue(PRMSettings settings, List<Double> initValues)
	{
		// the first should be intercept
		if (initValues.get(0) == 0)
		{
			throw new ACException(Messages.INTERCEPT_IS_ZERO);
		}
		// the scale params are at the end: sigma, and theta for recurrent cases
		if (settings.getSubjectFieldIndex() == -1)
		{
			if (!settings.getDistType().equals(DistributionType.EXPONENTIAL)
					&& initValues.get(initValues.size() - 1) <= 0)
			{
				throw new ACException(Messages.SIGMA_SMALLER_ZERO);
			}
		}
		else
		{
			if (initValues.get(initValues.size() - 1) <= 0)
			{
				throw new ACException(Messages.THETA_SMALLER_ZERO);
			}
			if (!settings.getDistType().equals(DistributionType.EXPONENTIAL)
					&& initValues.get(initValues.size() - 2) <= 0)
			{
				throw new ACException(Messages.SIGMA_SMALLER_ZERO);
			}
		}
	}

	public MapReduceJob getMrJob()
	{
		return mrJob;
	}

	/**
	 * During ESTIMATION this is the countdown value, which can be lower than the number of plans
	 * created.
	 */
	public int getNumberOfWorkerPlans()
	{
		return numberOfWorkerPlans;
	}
}
