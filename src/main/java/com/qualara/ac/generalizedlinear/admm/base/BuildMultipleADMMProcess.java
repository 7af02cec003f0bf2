/*
 * Builds one ADMM estimation worker per candidate (each lambda, each lambda1/lambda2 pair, or each
 * distribution/link combination) and groups them in an ADMMParallelExecutionPlan. Each worker is
 * given an entry name of the form admmOutput_<i>.json, and the index is parsed back from result
 * container names to match outputs to candidates. generateASEValues reads each worker's global
 * variable vector, scores it by average squared error over the cached records, and keeps the index
 * with the lowest score. The shared settings object is rewritten per candidate both while plans
 * are built and while results are scored. generateASEValues reads distLinkFuncList, so
 * createModelEstPlanForDistLinkList must run before it.
 */
package com.qualara.ac.generalizedlinear.admm.base;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acjson.JsonReader;
import com.qualara.ac.acjson.admm.ADMMOptimHistory;
import com.qualara.ac.acjson.annotation.Persistence;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.record.FilterRecordIterator;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.ac.generalizedlinear.base.GLEFilterRecordIterator;
import com.qualara.ac.generalizedlinear.base.MapReduceJob;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncComb;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncList;
import com.qualara.ac.generalizedlinear.modelselection.variableselection.statistics.ASEStats;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.ac.generalizedlinear.settings.ScaleParaEstType;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;
import com.qualara.analyticframework.directorapi.plans.DelegateExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.utilities.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BuildMultipleADMMProcess{

	public String copyright() {
		return "Copyright Example Corp. 2011";
	}
	private static final Logger log = Logger.getLogger(BuildMultipleADMMProcess.class);
	
	private MutableParameters parameters = null;
	/**
	 * Set to the plan count by the create methods. generateASEValues counts it down and does its
	 * work only when it reaches -1.
	 */
	private int numberOfWorkerPlans = 0;
	private ADMMUtils utils = null;
	private ContainerService containerService = null;
	private ASEStats aseStats = null;
	private RecordChannel cachedData = null;
	
	private double minASE = Double.POSITIVE_INFINITY;
	/**
	 * Stays -1 until some candidate yields a non-missing ASE.
	 */
	private int minASEIndex = -1;
    /**
     * Set only for ADMM_AUTO_SELECTION jobs, and only to the best candidate's estimates.
     */
    private List<Double> optimEstParams = null;
	
	private boolean tgtIsCat = false;
	private boolean useSample = false;
	
	private DesignMatrix designMatrix = null;
	private int[] effectIndex = null;
	private double[] depFreqCount = null;
	private GLESettings settings = null;
	
	private VarList varList = null;
	private double totalFreq = 0;
	
	private DistLinkFuncList  distLinkFuncList = null;
	
	public BuildMultipleADMMProcess(MutableParameters parameters, GLESettings settings, ContainerService containerService, 
			RecordChannel cachedData, boolean tgtIsCat, boolean useSample, DesignMatrix designMatrix, int[] effectIndex, double[] depFreqCount, 
			VarList varList, double totalFreq) {
		this.parameters = parameters;
		this.settings = settings;
		this.utils = new ADMMUtils();
		this.containerService = containerService;
		this.cachedData = cachedData;
		this.tgtIsCat = tgtIsCat;
		this.useSample = useSample;
		this.designMatrix = designMatrix;
		this.effectIndex = effectIndex;
		this.depFreqCount = depFreqCount;
		this.varList = varList;
		this.totalFreq = totalFreq;
	}
	
	/**
	 * Makes one worker per lambda value and then one per (lambda1, lambda2) pair, each starting
	 * from the base parameters with its penalty values set. initParams must be non-null whenever
	 * either list has entries, because its length is read. Both groups number their entry names
	 * from 0. For example, 3 lambdas and 2 pairs give 5 plans named admmOutput_0 to admmOutput_2,
	 * followed by admmOutput_0 and admmOutput_1.
	 */
	public ExecutionPlan createModelEstPlanForLambdaList(double[] lambdaList, List<Tuple2<Double, Double>> lambda1Lambda2List, 
			ACSerializable mapperSharedData, double[] initParams, CCBitSet initRedun, boolean hasCaseCount) {
		
		List<ExecutionPlan> plans = new ArrayList<ExecutionPlan>();
		if(lambdaList != null) {
			for(int i = 0; i<lambdaList.length; i++) {
				MutableParameters mp = new MutableParameters(parameters);
				mp.setParameter(Parameter.makeRealParam("lambda", lambdaList[i]));
				plans.add(generateExecutionPlan(mp, mapperSharedData, "admmOutput_" + i + ".json", initParams.length, initParams, initRedun));
			}
		}
		
		if(lambda1Lambda2List != null) {
			for(int i = 0; i<lambda1Lambda2List.size();i++) {
				MutableParameters mp = new MutableParameters(parameters);
				mp.setParameter(Parameter.makeRealParam("lambda1", lambda1Lambda2List.get(i).first));
				mp.setParameter(Parameter.makeRealParam("lambda2", lambda1Lambda2List.get(i).second));
				plans.add(generateExecutionPlan(mp, mapperSharedData, "admmOutput_" + i + ".json", initParams.length, initParams, initRedun));
			}
		}
		
		// Recorded here for the countdown in generateASEValues.
		numberOfWorkerPlans = plans.size();
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("numberOfParallePlans: " + numberOfWorkerPlans);
		}
		return new ADMMParallelExecutionPlan(plans, tgtIsCat, useSample, hasCaseCount);
	}
	
	/**
	 * Makes one worker per distribution/link combination. Each combination is written both into
	 * that worker's parameters and into the shared settings. The list is kept because
	 * generateASEValues needs it.
	 */
	public ExecutionPlan createModelEstPlanForDistLinkList(DistLinkFuncList distLinkFuncList, ACSerializable mapperSharedData, double[] initParams, CCBitSet initRedun, boolean isLargeP, boolean hasCaseCount) 
	{
		List<ExecutionPlan> plans = new ArrayList<ExecutionPlan>();
		this.distLinkFuncList = distLinkFuncList;
		for(int i = 0; i < distLinkFuncList.getDistLinkFuncList().size(); i++)
		{
			DistLinkFuncComb distLink = distLinkFuncList.getDistLinkFuncList().get(i);
			MutableParameters mp = new MutableParameters(parameters);
			String distName = utils.getDistributionName(distLink.getDistributionType());
			mp.setParameter(Parameter.makeStringParam("distribution", distName));
			mp.setParameter(Parameter.makeStringParam("linkFunction", distLink.getLinkFunctionType().name()));
			// The distribution's extra parameter goes to negBinomAncFixedVal for a negative
			// binomial distribution and to tweedieParam for Tweedie. Other distributions set
			// neither.
			if(distLink.getDistributionType().equals(DistributionType.NEG_BINOMIAL))
				mp.setParameter(Parameter.makeRealParam("negBinomAncFixedVal", distLink.getDistParam()));
			else if(distLink.getDistributionType().equals(DistributionType.TWEEDIE))
				mp.setParameter(Parameter.makeRealParam("tweedieParam", distLink.getDistParam()));
			
			mp.setParameter(Parameter.makeRealParam("linkParam", distLink.getLinkParam()));
			// A negative binomial link also sets negBinomAncFixedVal, from the link parameter, and
			// this overwrites any value set by the distribution above.
			if(distLink.getLinkFunctionType() == LinkFunctionType.NEG_BINOMIAL)
				mp.setParameter(Parameter.makeRealParam("negBinomAncFixedVal", distLink.getLinkParam()));
			
			mp.setParameter(Parameter.makeStringParam("scaleParaEst", distLink.getScaleParaEstType().name()));
			mp.setParameter(Parameter.makeRealParam("scaleParaFixedValue", distLink.getFixedScaleParam()));
			mp.setParameter(Parameter.makeStringParam("negBinomAncParaEst", distLink.getNegBinomAncParaEst().name()));
			// Settings are switched to this combination first, so the starting values generated
			// below fit it.
			settings.setDistributionType(distLink.getDistributionType());
			settings.setDistParam(distLink.getDistParam());
			settings.setLinkFunctionType(distLink.getLinkFunctionType());
			settings.setLinkParam(distLink.getLinkParam());
			settings.setScaleParaEstType(distLink.getScaleParaEstType());
			settings.setScaleParaFixedValue(distLink.getFixedScaleParam());
			
			// Without caller-supplied starting values, each combination gets its own values from a
			// pass over the cached records.
			if(initParams == null) {
				Tuple2<double[], CCBitSet> initValues = utils.generateInitValuesForADMM(settings, designMatrix, varList,cachedData.getRecordIterator(), isLargeP);
				plans.add(generateExecutionPlan(mp, mapperSharedData, "admmOutput_" + i + ".json", initValues.first.length, initValues.first, initValues.second));
			} else
				plans.add(generateExecutionPlan(mp, mapperSharedData, "admmOutput_" + i + ".json", initParams.length, initParams, initRedun));
			
		}
		
		numberOfWorkerPlans = plans.size();
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("numberOfParallePlans: " + numberOfWorkerPlans);
		}
		return new ADMMParallelExecutionPlan(plans, tgtIsCat, useSample, hasCaseCount);
	}
	
	/**
	 * Every call decrements the counter, and results are processed only when it reaches -1. With n
	 * plans, the first n calls do nothing and call n+1 does the work. Each CONTAINER result's
	 * admmOutput.json entry is parsed, its global variable list is stored at the parsed index, and
	 * then every candidate is scored.
	 */
	public void generateASEValues(DirectorExecutionResults results) {
		numberOfWorkerPlans--;
		if(numberOfWorkerPlans == -1) {
			// Pre-filled with nulls so that set(index) works in any arrival order. Candidates with
			// no result stay null.
			ArrayList<List<Double>> multipleResults = new ArrayList<List<Double>>(distLinkFuncList.getDistLinkFuncList().size());
			for(int i = 0; i < distLinkFuncList.getDistLinkFuncList().size(); i++) {
				multipleResults.add(null);
			}
			
			Iterator<Result> it = results.iterator();
			if(it.hasNext()) {
				while(it.hasNext()) {
					Result result = it.next();
					if(result.getType() == Result.ResultType.CONTAINER) {
						ContainerIterator inContainerIterator = result.asContainerChannel().getContainerIterator();
						while(inContainerIterator.hasNext()) {
							ReadableContainer container = inContainerIterator.next();
							container.open();
							try {
								String containerName = container.getName();
								// For example, a container named admmOutput_3.json fills slot 3.
								int index = parseEntryName(containerName);
								ContainerReadEntry entry = container.getEntry("admmOutput.json");
								// A container without the entry aborts the whole step, while a
								// null stream only leaves that slot null.
								if (null == entry) {
									throw new ACException(ACMessages.JSON_NOT_EXISTING);
								}
								InputStream inputStream = entry.getData();
								if (null != inputStream) {
									try {
										JSONObject obj = JSONObject.parse(inputStream);
										ADMMOptimHistory hist = new JsonReader(Persistence.PersistenceProfile.storage).readJson(ADMMOptimHistory.class, obj);
										multipleResults.set(index, hist.getGlobalVar());
									} catch (IOException e) {
										throw new ACException(ACMessages.JSON_PARSE_ERROR);
									}
								}
							} finally {
								// The close sits in finally so a thrown ACException still closes
								// the container.
								IOUtils.close(container);
							}
						}
					}
				}
			}
			
			
			// The jobType parameter must hold a string value for this cast to succeed.
			String jobType = ((StringParamValue) parameters.getParameter("jobType").getValue()).getValue();
			for(int i =0; i < multipleResults.size(); i++)
			{
				// For selection jobs, settings are switched to candidate i so that the MLE checks
				// below and computeASE evaluate it under its own distribution and link. Other job
				// types keep whatever settings are current.
				if(jobType.equals(MapReduceJob.ADMM_DISTLINK_SELECTION.name())
				   || jobType.equals(MapReduceJob.ADMM_AUTO_SELECTION.name()))
				{
					DistLinkFuncComb distLinkComb = distLinkFuncList.getDistLinkFuncList().get(i);
					settings.setDistributionType(distLinkComb.getDistributionType());
					settings.setDistParam(distLinkComb.getDistParam());
					settings.setLinkFunctionType(distLinkComb.getLinkFunctionType());
					settings.setLinkParam(distLinkComb.getLinkParam());
					settings.setScaleParaFixedValue(distLinkComb.getFixedScaleParam());
					settings.setNegBinomAncParaEst(distLinkComb.getNegBinomAncParaEst());
					settings.setScaleParaEstType(distLinkComb.getScaleParaEstType());
					if(log.isDebugEnabled())
					{
						if(distLinkComb.getDistributionType() != null &&  log.isEnabledFor(Level.DEBUG))
							log.debug("Distrubtion:" + distLinkComb.getDistributionType().toString());
						if(distLinkComb.getLinkFunctionType() != null  && log.isEnabledFor(Level.DEBUG)) {
							log.debug("Link-function:" + distLinkComb.getLinkFunctionType().toString());
						}
					}
				}
				
				// When true, the last estimate is a log-scale dispersion or negative binomial
				// parameter. It is exponentiated in place, so a stored 0.0 becomes 1.0.
				boolean isPhiOrK = false;
				if(settings.getDistributionType() == DistributionType.NEG_BINOMIAL 
				   && settings.getNegBinomAncParaEst() == ScaleParaEstType.MLE)
					isPhiOrK = true;
				
				if(settings.getScaleParaEstType() == ScaleParaEstType.MLE 
				&& (settings.getDistributionType() == DistributionType.NORMAL
						|| settings.getDistributionType() == DistributionType.INVERSE_GAUSS
						|| settings.getDistributionType() == DistributionType.GAMMA
						|| settings.getDistributionType() == DistributionType.TWEEDIE 
				))
					isPhiOrK = true;
				
				List<Double> estParams = multipleResults.get(i);
				// A candidate without a result is never scored and cannot be chosen.
				if(estParams == null)
					continue;
				if(isPhiOrK) {
					int pos = estParams.size() - 1;
					double tau = estParams.get(pos);
					estParams.set(pos, Math.exp(tau));
				}
				double ase = computeASE(estParams);
                if(log.isDebugEnabled() &&  log.isEnabledFor(Level.DEBUG))
                    log.debug("ASE value:" + ase);
                
				// Strict less-than keeps the earlier of equal scores, and a missing ASE never
				// wins.
				if(!MissingValue.isMissing(ase) && ase < minASE) {
					minASE = ase;
					minASEIndex = i;
					if(jobType.equals(MapReduceJob.ADMM_AUTO_SELECTION.name()))
						optimEstParams = estParams;
				}
				
			}
			
		}
	}
	
	/**
	 * Returns the winning candidate's index into the plan order, or -1 if no candidate scored.
	 */
	public int getChoice() {
		return minASEIndex;
	}
	
	public double getMinASE() {
		return this.minASE;
	}
	
	/**
	 * Copies the estimates into an array. When the link is negative binomial with MLE estimation,
	 * the last coefficient is also passed as the link parameter. Each call builds a fresh ASEStats
	 * and a fresh filtered iterator over the cached records, replacing the aseStats field.
	 */
	private double computeASE(List<Double> estParams) {
		double[] beta = new double[estParams.size()];
		for(int i =0; i <estParams.size(); i++)
			beta[i] = estParams.get(i);
		
		double linkParam = 0.0;
		if(settings.getLinkFunctionType() == LinkFunctionType.NEG_BINOMIAL 
		   && settings.getNegBinomAncParaEst() == ScaleParaEstType.MLE)
			linkParam = beta[beta.length - 1];
		
		aseStats = new ASEStats(designMatrix, effectIndex, beta, linkParam, depFreqCount, settings);
		FilterRecordIterator filterIterator = new GLEFilterRecordIterator(cachedData.getRecordIterator(), 
				varList, settings, true, totalFreq, depFreqCount, false);
		aseStats.updateForIterator((Traversable) filterIterator);
		return aseStats.getASEStats();
	}
	
	
	/**
	 * Wraps one worker as a delegate plan for the admm module and director. Its parameters and
	 * inputs are built only when requested, and getParameters reads the shared settings at that
	 * moment rather than when the plan was created.
	 */
	private ExecutionPlan generateExecutionPlan(final MutableParameters parameter, final ACSerializable mapperSharedData,final String containerEntryName, final int numOfParams, final double[] initParam, final CCBitSet initRedun) {
		ExecutionPlan plan = new DelegateExecutionPlan() {

			@Override
			public String getModuleId() {
				return "admm";
			}

			@Override
			public String getDirectorId() {
				return "admm";
			}
			
			@Override
			public Parameters getParameters() {
				MutableParameters parameters= utils.generateEstimateParameters(settings, parameter, initParam.length, initParam, initRedun, containerEntryName);
				// Penalty parameters depend on the design matrix and on whether the target is
				// ordinal.
				utils.setParameters4Penalty(settings, parameters, designMatrix, varList.getTarget().isOrdinal());
				return parameters;
			}

			@Override
			public ContainerChannel getInputContainers() {
				return utils.generateEstimateSharedData(mapperSharedData, containerService);
			}
		};

		return plan;
	}
	
	/**
	 * Takes the text after the first underscore, up to the next underscore, from the part before
	 * the first dot: admmOutput_12.json gives 12. A name without an underscore throws
	 * ArrayIndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
	 */
	private int parseEntryName(String entryName) {
		String res = entryName.split("\\.")[0].split("_")[1];
		return Integer.parseInt(res);
	}

	/**
	 * Returns null unless an ADMM_AUTO_SELECTION run found a winner. The list is that candidate's
	 * estimates, including any exponentiated last value.
	 */
	public List<Double> getOptimEstimatedParams() {
		return optimEstParams;
	}
}
