/*
 * Runs parametric distribution fitting as a chain of map/reduce jobs. Each getExecutionPlan builds
 * a plan for the current mrJob, and consumeReducerResults folds that job's reducer output into
 * outputStats, then either picks the next job or sets state to Finished. Data prep always runs
 * first. If its time-point collector is over its limit, a big-data path follows: init values,
 * estimation, goodness and group comparison, driven by BigDataOptimizerManager. Otherwise one
 * estimation job runs, with an optional post-estimation group comparison. The code expects
 * getExecutionPlan and consumeReducerResults to alternate while getState is not Finished, and
 * export to come after.
 */
package com.qualara.ac.paramdistfit.mr;

import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.DDPair;
import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.aclifetime.dp.DPController;
import com.qualara.ac.aclifetime.dp.DPFinalStatistics;
import com.qualara.ac.aclifetime.dp.DPSharedData;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.base.SingletonMessageService;
import com.qualara.ac.aclifetime.dp.enums.AlgorithmType;
import com.qualara.ac.aclifetime.dp.enums.ComponentType;
import com.qualara.ac.aclifetime.dp.mr.pdf.PDFTimePointsCollector;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.modeltests.ModelTestStats;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.paramdistfit.enums.DistributionType;
import com.qualara.ac.paramdistfit.enums.ModelSelectionCriterion;
import com.qualara.ac.paramdistfit.enums.ParamEstimationMethod;
import com.qualara.ac.paramdistfit.i18n.Messages;
import com.qualara.ac.paramdistfit.mle.BigDataOptimizerManager;
import com.qualara.ac.paramdistfit.model.PDFGroupComparisonStats;
import com.qualara.ac.paramdistfit.model.PDFGroupResult;
import com.qualara.ac.paramdistfit.model.PDFOutputStats;
import com.qualara.ac.paramdistfit.output.PDFPMMLExporter;
import com.qualara.ac.paramdistfit.output.PDFStatXMLExporter;
import com.qualara.ac.paramdistfit.settings.PDFSettings;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.CCBitSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;

/**
 * The PDF component execution flow control. All execution components(DataPrep,
 * Estimation, etc) are controlled by this class.
 */
public class PDFController extends DPController
{
	private static final Logger log = Logger.getLogger(PDFController.class);

	/**
	 * Warnings go through this singleton rather than the MessageService handed to the constructor.
	 */
	private SingletonMessageService messgeServ = SingletonMessageService.getInstance();
	
	/** Allow output containers to be added by the controller in the export stage */
	ContainerService containerService;

	/** List of output containers */
	List<ReadableContainer> outputContainers = null;

	/** Application metadata */
	ApplicationInfo appInfo = null;
	
	private final DataModel dataModel;
	
	/** Object to hold PDF output stats */
	private PDFOutputStats outputStats = null;
	
	/**
	 * Set together with outputStats.setBigData(true) when the data prep collector reports it is
	 * over its limit.
	 */
	private boolean isBigData = false;
	
	/** Map/Reduce job type,using the Enum instead. */
	private MapReduceJob mrJob = MapReduceJob.DATA_PREP;
	
	/**
	 * Stays Initialized until a branch of consumeReducerResults decides no further job is needed.
	 */
	private State state = State.Initialized;
	
	/** Data prep aggregate results */
	DPSharedData dpSharedData = null;
	
	/** PDF settings */
	private PDFSettings pdfSetting;
		
	/** index to group Map<index, group values as array of data values> */
	private Map<Integer, ArrayList<DataVal>> indexToGroup = null;
	
	/**
	 * Per distribution, the unordered group index pairs to fit jointly, filled by
	 * collectGroupCompare or collectGroupCompareBigData.
	 */
	private Map<DistributionType, List<IIPair>> compareGroups;
	
	/**
	 * Optimizer index to a copy of its estimated parameters after BIG_DATA_ESTIMATION, used to
	 * seed the goodness-stage optimizers.
	 */
	private Map<Integer, double[]> modelsFinalParams;
	
	/** Holds data prep results and information to be shared with map/reduce jobs */
	private PDFSharedData pdfSharedData = null;
	
	/** Merged result of bigData init and estimation */
	BigDataOptimizerManager manager = null;
	
	/** Model converge analysis based on init and estimation merged results, this along with several 
	 * other outputs will be passed by PDFSharedDataBigData, to be used by goodness estimation
	 */
	private CCBitSet bigDataModelConverge = null;
	
	/**
	 * True only from the data prep result that found the collector over its limit until the first
	 * BIG_DATA_INIT_VALUES or BIG_DATA_ESTIMATION reduce, so only the first big-data job's shared
	 * data carries true.
	 */
	private boolean collectDataInfo = false;
	
	/**
	 * The inherited settings, varList and parameters are assigned again after super, and the
	 * settings are also kept as pdfSetting so later code needs no casts.
	 */
	public PDFController(ContainerService containerService,
			MessageService messageService, List<ReadableContainer> outputContainers,
			ApplicationInfo appInfo, DataModel dataModel, PDFSettings theSettings, VarList theVarList,
			MutableParameters theParameters) 
	{
		super(theSettings, theVarList, theParameters, messageService);
		this.containerService = containerService;
		this.outputContainers = outputContainers;
		this.appInfo = appInfo;
		this.dataModel = dataModel;
		settings = theSettings;
		varList = theVarList;
		parameters = theParameters;
		pdfSetting = theSettings;
		outputStats = new PDFOutputStats(theSettings, theVarList);
	}

	/** 
	 * Get execution plan
	 * @return ExecutionPlan
	 */
	public ExecutionPlan getExecutionPlan() 
	{	
		// jobType is set on every call so the map and reduce side learn the current job. The
		// DATA_PREP-only parameters are removed again in export.
		parameters.setParameter(Parameter.makeStringParam("jobType", mrJob.name()));
		if (this.mrJob == MapReduceJob.DATA_PREP)
		{			
			// Map function expects algorithm and componentType parameters to be set
			parameters.setParameter(Parameter.makeStringParam("algorithm", AlgorithmType.INTERVALCENSORED.name()));
			parameters.setParameter(Parameter.makeStringParam("componentType", ComponentType.PDF.name()));
		} 
		// Shared data is computed here, so it reflects the controller state left by the last
		// consumeReducerResults call.
		ExecutionPlan result = new PDFPlan(this.mrJob, parameters, getMapSharedData(mrJob), getRedSharedData(mrJob));
		return result;
	}
	
	public VarList getVarList() 
	{
		return varList;
	}

	public Parameters getParameters() 
	{
		return parameters;
	}

	/**
	 * If at least 2 records with one data in the same group, it means, the PDF estimation can be made; 
	 * else,this distribution for this group can't be built. Generate some common warning logs.
	 * @param dpSharedData
	 * @param indexToGroup
	 * @param varList
	 */
	private void checkDPStatistics(DPSharedData dpSharedData, Map<Integer, ArrayList<DataVal>> indexToGroup, VarList varList)
	{
		// sanity check for un-weighted count
		dpSharedData.getTimePointsCollector();
		// Each key's second value is the group index, and the key (-1,-1) stands for the ungrouped
		// case.
		if (dpSharedData.getStatisticTimepoints() != null)
		{
			for (Entry<IIPair, DPFinalStatistics> entry : dpSharedData.getStatisticTimepoints().entrySet())
			{
				IIPair key = entry.getKey();
				DPFinalStatistics stats = entry.getValue();
				// Only uncensored, interval-censored and left-censored unweighted records count
				// here, while totalCounts covers every unweighted record. For example, 0+0+0 with
				// a total of 5 hits the zero branch.
				long counts = stats.getUnwUncensored() + stats.getUnwIntervalcensored() + stats.getUnwLeftcensored();
				long totalCounts = stats.getTotalUnWeight();
				int group = key.second;
				String groupStr;
				// if there is no data at all, this error should be thrown
				if (key.equals(new IIPair(-1, -1)))
				{
					// The ungrouped key aborts the run only when it is the sole entry: ACException
					// if no such records exist, or if fewer than two records exist in total.
					// Grouped keys below only warn, so other groups still proceed.
					if (dpSharedData.getStatisticTimepoints().size() == 1)
					{
						if (counts == 0)
							throw new ACException(Messages.ERROR_FAILURE_ZERO_PDF);
						else if (totalCounts < 2)
							throw new ACException(Messages.ERROR_FAILURE_ONE_PDF);
					}
				}
				else
				{
					ArrayList<DataVal> groupVal = indexToGroup.get(group);
					groupStr = PDFUtils.group2String(varList, settings.getGroupFieldIndexes(), groupVal);
					if (counts == 0)
					{
						messgeServ.sendWarningMessage(Messages.WARNING_FAILURE_ZERO_PDF, groupStr);
					}
					else
						if (totalCounts < 2)
						{
							messgeServ.sendWarningMessage(Messages.WARNING_FAILURE_ONE_PDF,groupStr);
						}
				}
			}
		}		
	}
	
	/** PDF data preparation overrides base reducer output processing method */
	@Override
	public PDFOutputStats consumeReducerResults(RecordIterator iterator) 
	{
		log.debug("consumeReducerResults start");
		
		// Each case handles the reducer output of the job that just ran, then either moves mrJob
		// on (keeping pdfSharedData's job type in step) or sets state to Finished.
		switch (this.mrJob)
		{
		case DATA_PREP:			
			// do contract reduce results from data prep job and set up the pdf shared data for map/reduce jobs
			super.consumeReducerResults(iterator);
			// super.consumeReducerResults feeds the finalizer, whose result for data prep is the
			// aggregated DPSharedData.
			dpSharedData = (DPSharedData) finalizer.getFinalizerResult();
			addInfo2OutputStats(dpSharedData);
			PDFTimePointsCollector collector = (PDFTimePointsCollector)dpSharedData.getTimePointsCollector();
			// MRR cannot take the big-data path, so an over-limit collector aborts the run
			// instead.
			if (this.pdfSetting.getParamEstimationMethod() == ParamEstimationMethod.MRR && collector.isOverLimitation()) {
				throw new ACException(Messages.TOO_MANY_OBS_TIME);
			}
			// initial group index map
			indexToGroup = DPUtils.swapKeyAndValue(dpSharedData.getGroup2Index());
			// check the total counts of obs in each group
			checkDPStatistics(dpSharedData, indexToGroup, varList);
			// Fresh shared data whose default next job is ESTIMATION, overridden below for big
			// data.
			pdfSharedData = new PDFSharedData();
			// synchronize data prep results and configuration settings for the pdf
			pdfSharedData.setDPSharedData(dpSharedData);
			pdfSharedData.setVarList(varList);
			pdfSharedData.setMrJobType(MapReduceJob.ESTIMATION);
			this.mrJob = MapReduceJob.ESTIMATION;
			
			// Over the limit, the big-data path starts with BIG_DATA_INIT_VALUES. A fixed
			// distribution with user initial values skips straight to BIG_DATA_ESTIMATION.
			if (collector.isOverLimitation()){
				this.collectDataInfo = true;
				isBigData = true;
				outputStats.setBigData(true);
				this.mrJob = MapReduceJob.BIG_DATA_INIT_VALUES;
				pdfSharedData.setMrJobType(MapReduceJob.BIG_DATA_INIT_VALUES);
				PDFSettings set = (PDFSettings)this.settings;
				
				// This first-stage manager has no converge flags. A second manager with the flags
				// and true is built for the goodness stage.
				manager = new BigDataOptimizerManager(set, outputStats, varList, indexToGroup, null, false);
				if (pdfSetting.getDistributionType() != DistributionType.AUTO && set.getInitialValues() != null ){
					manager.setInitialValues(set.getInitialValues());
					this.mrJob = MapReduceJob.BIG_DATA_ESTIMATION;
					pdfSharedData.setMrJobType(MapReduceJob.BIG_DATA_ESTIMATION);
				}
			}
			
			break;

		case ESTIMATION:
			// Group comparison follows only when MLE, goodness-of-fit export and group comparison
			// are all enabled; otherwise estimation ends the run.
			mergeReducerResults(iterator);		
			if (this.pdfSetting.getParamEstimationMethod() == ParamEstimationMethod.MLE
					&& this.pdfSetting.getFlagOfExportGoodnessOfFit() && this.pdfSetting.getFlagCompareGroups()){	
				if (this.compareGroups == null)
				{
					this.compareGroups = new HashMap<DistributionType, List<IIPair>>();
				}
				collectGroupCompare(this.pdfSetting, this.compareGroups, this.outputStats);
				// At least one pair moves on to POST_ESTIMATION. An empty map means no
				// distribution had two to max groups, so a warning is sent and the run ends.
				if (this.compareGroups != null && this.compareGroups.size() > 0){
					this.mrJob = MapReduceJob.POST_ESTIMATION;
					pdfSharedData.setCompareGroups(this.compareGroups);
				}
				else{
					messgeServ.sendWarningMessage(Messages.GROUP_COMPARE_INVALID);	
					this.state = State.Finished;
				}
			}
			else
			{		
					this.state = State.Finished;
			}
			break;

		case POST_ESTIMATION:
			// Last job of the non-big-data path.
			computeGroupCompareStatistics(iterator);
			this.state = State.Finished;
			// Terminate DP execution
			break;
		case BIG_DATA_INIT_VALUES:
			// False from processInitValResults ends the run without estimation.
			boolean isGood = manager.processInitValResults(iterator);
			if (this.collectDataInfo)
			{
				// Cleared after the first big-data reduce, so later shared data tells mappers not
				// to collect data info again.
				this.collectDataInfo = false;
			}
			if (isGood)
			{
				this.mrJob = MapReduceJob.BIG_DATA_ESTIMATION;
				pdfSharedData.setMrJobType(MapReduceJob.BIG_DATA_ESTIMATION);
			}else
			{
				this.state = State.Finished;
			}
			break;
		case BIG_DATA_ESTIMATION:	
			// processAccumStats returns true while more iterations are needed. The same job then
			// repeats, with getMapSharedData sending the updated estimates.
			boolean notDone = manager.processAccumStats(iterator);
			if (this.collectDataInfo)
			{
				this.collectDataInfo = false;
			}
			if (!notDone)
			{
				// The goodness stage runs when goodness export or AUTO asks for it and at least
				// one model converged.
				if ((this.pdfSetting.getFlagOfExportGoodnessOfFit() || this.pdfSetting.getDistributionType() == DistributionType.AUTO)
						&& manager.getNConverged() > 0)
				{//Here check nconverged is for the situation when DIST type is not auto and bad model occur, so no goodness estimation
					this.bigDataModelConverge = manager.getConvergeFlag();
					if (this.modelsFinalParams == null)
					{
						this.modelsFinalParams = new HashMap<Integer, double[]>();
					}
					this.modelsFinalParams.clear();
					// Parameters are copied per optimizer before the manager is replaced, since
					// the new manager seeds from them.
					for (int i = 0; i < manager.getOptims().length; i++)
					{
						this.modelsFinalParams.put(i, manager.getOptims()[i].getEstParams().clone());
					}
					manager = new BigDataOptimizerManager(this.pdfSetting, this.outputStats, 
							varList, this.indexToGroup, this.bigDataModelConverge, true);
					
					// LOGLOGISTIC skips goodness init and seeds every optimizer from its estimate.
					// Other types run goodness init first, and under AUTO only indexes with i % 4
					// == 3 are seeded, e.g. 3 and 7 of 8 optimizers.
					if (((PDFSettings)settings).getDistributionType() != DistributionType.LOGLOGISTIC)
					{
						this.mrJob = MapReduceJob.BIG_DATA_GOODNESS_INIT;
						pdfSharedData.setMrJobType(MapReduceJob.BIG_DATA_GOODNESS_INIT);
						
						if (((PDFSettings)settings).getDistributionType() == DistributionType.AUTO)
						{
							for (int i = 0; i < this.modelsFinalParams.size(); i++)
							{
								if (i % 4 == 3)												
								{
									double[] initParams = generateInitValuesForGenLogLog(this.modelsFinalParams.get(i));
									manager.setInitialValuesForOptimizer(initParams, i);
								}
							}	
						}
					}
					else
					{
						this.mrJob = MapReduceJob.BIG_DATA_GOODNESS_ESTIMATION;
						pdfSharedData.setMrJobType(MapReduceJob.BIG_DATA_GOODNESS_ESTIMATION);
						
						for (int i = 0; i < this.modelsFinalParams.size(); i++)
						{
							double[] initParams = generateInitValuesForGenLogLog(this.modelsFinalParams.get(i));
							manager.setInitialValuesForOptimizer(initParams, i);
						}
					}
				}
				else{
					this.state = State.Finished;
				}
				
			}
			break;
		case BIG_DATA_GOODNESS_INIT:
			// False from processInitValResults ends the run before goodness estimation.
			boolean initGood = manager.processInitValResults(iterator);
			if (initGood){
				this.mrJob = MapReduceJob.BIG_DATA_GOODNESS_ESTIMATION;
				pdfSharedData.setMrJobType(MapReduceJob.BIG_DATA_GOODNESS_ESTIMATION);
			}else
			{
				this.state = State.Finished;
			}
			break;
		case BIG_DATA_GOODNESS_ESTIMATION:
			boolean done = !manager.processAccumStats(iterator);
			if (done)
			{
				//should select models
				selectModelsForBigData();	
				if (this.pdfSetting.getFlagCompareGroups())
				{
					if (this.compareGroups == null)
					{
						this.compareGroups = new HashMap<DistributionType, List<IIPair>>();
					}
					// Cleared so pairs from an earlier pass cannot carry into this comparison.
					this.compareGroups.clear();
					
					//Compare models across all groups
					collectGroupCompareBigData(this.pdfSetting, this.compareGroups, this.outputStats);
					
					if (this.compareGroups != null && this.compareGroups.size() > 0)
					{
						//re-initialize manager status
						manager = new BigDataOptimizerManager(this.pdfSetting, this.outputStats, 
								varList, this.indexToGroup, this.compareGroups);
						
						this.mrJob = MapReduceJob.BIG_DATA_GROUP_COMP_INIT;
						pdfSharedData.setCompareGroups(this.compareGroups);
						pdfSharedData.setMrJobType(MapReduceJob.BIG_DATA_GROUP_COMP_INIT);
					}
					else
					{
						messgeServ.sendWarningMessage(Messages.GROUP_COMPARE_INVALID);	
						this.state = State.Finished;
					}
				}
				else
				{		
					this.state = State.Finished;
				}
			}
			break;

		case BIG_DATA_GROUP_COMP_INIT:
			// Process initial values for compare group
			boolean compareGood = manager.processInitValResults(iterator);
			if (compareGood)
			{
				this.mrJob = MapReduceJob.BIG_DATA_GROUP_COMP_ESTIMATION;
				pdfSharedData.setMrJobType(MapReduceJob.BIG_DATA_GROUP_COMP_ESTIMATION);
			}
			else
			{
				this.state = State.Finished;
			}
			break;
		case BIG_DATA_GROUP_COMP_ESTIMATION:
			// Repeats this job until processAccumStats reports no further iteration, then
			// finishes.
			boolean compareDone = !manager.processAccumStats(iterator);
			if (compareDone){
				this.state = State.Finished;
			}
			break;
		}
		
		// The same outputStats object is returned every time, accumulating across jobs.
		return outputStats;
	}

	/**
	 * Compute group comparison statistics from reducer outputs
	 */
	public void computeGroupCompareStatistics(RecordIterator reducerResults)
	{
		// Accumulate job details from PDFReduceResults
		List<PDFGroupComparisonStats> groupComparisonStats = outputStats
				.getGroupComparisonStats();
			// Each record is one group pair's joint fit. It is kept if the model was built or its
			// log likelihood is present, paired with each group's own log likelihood from the
			// estimation stage. Both groups must already be in getGroupDistributions.
			while (reducerResults.hasNext()) 
			{
				if (groupComparisonStats == null)
				{
					groupComparisonStats = new ArrayList<PDFGroupComparisonStats>();
					outputStats.setGroupComparisonStats(groupComparisonStats);
				}			
				PDFReduceResult result = PDFMapReduceFactory.createReduceResultObject(
						MapReduceJob.POST_ESTIMATION, reducerResults, (PDFSettings)this.settings);
				IIPair groupPair = result.getCompareGroups();
				if (result.isModelBuilt())
				{
					// set log likelihood diff and test p value
					PDFReduceResult firstResult = outputStats.getGroupDistributions().get(groupPair.first);
					PDFReduceResult secondResult = outputStats.getGroupDistributions().get(groupPair.second);
					double fl = firstResult.getLogLikelihood();
					double sl = secondResult.getLogLikelihood();
					double l = result.getLogLikelihood();
					PDFGroupComparisonStats stats = new PDFGroupComparisonStats(groupPair, new DDPair(fl, sl), l, result.getDistribution());
					groupComparisonStats.add(stats);
					if(this.pdfSetting.isDebug()) log.info(stats.toString());
				}
				else if(!MissingValue.isMissing(result.getLogLikelihood()))//keep valid log likelihood even if model not converged
				{
					PDFReduceResult firstResult = outputStats.getGroupDistributions().get(groupPair.first);
					PDFReduceResult secondResult = outputStats.getGroupDistributions().get(groupPair.second);
					double fl = firstResult.getLogLikelihood();
					double sl = secondResult.getLogLikelihood();
					double l = result.getLogLikelihood();
					PDFGroupComparisonStats stats = new PDFGroupComparisonStats(groupPair, new DDPair(fl, sl), l, result.getDistribution());
					groupComparisonStats.add(stats);
					if(this.pdfSetting.isDebug()) log.info(stats.toString());
				}
			}
		log.info("Final comparison pairs count:" + groupComparisonStats.size());
	 }
		
	/**
	 * Merge reducer outputs into the output stats
	 */
	public void mergeReducerResults(RecordIterator reducerResults)
	{
		
		// Accumulate job details from PDFReduceResults
		while (reducerResults.hasNext()) 
		{
			// Each record is one group's fit, stored under its group index and replacing any
			// earlier entry for that index.
			PDFReduceResult result = PDFMapReduceFactory.createReduceResultObject(
					MapReduceJob.ESTIMATION, reducerResults, (PDFSettings)this.settings);
			int group = result.getGroup();
			outputStats.getGroupDistributions().put(new Integer(group), result);
			// Built models only raise the good model count. Every other result falls through to
			// the warnings below.
			if (result.isModelBuilt())
			{
				// accumulate number of good models
				outputStats.setnGoodModels(outputStats.getnGoodModels() + 1);
				continue;
			}
				// log errors for no model cases
				if ((pdfSetting.getGroupFieldIndexes() != null) && (pdfSetting.getGroupFieldIndexes().length > 0))
				{
					// With grouping fields set, a result for group -1 sends no warning.
					if (group != -1)
					{
						ArrayList<DataVal> groupVal = indexToGroup.get(group);
						String groupStr = PDFUtils.group2String(varList,
								pdfSetting.getGroupFieldIndexes(), groupVal);
						if (pdfSetting.getDistributionType() == DistributionType.AUTO)
							messgeServ.sendWarningMessage(Messages.NO_DIST_SELECT_GROUP,groupStr);
						else
							messgeServ.sendWarningMessage(Messages.MLE_FAILED_MRR_FAILED_GROUP,groupStr);
					}
				}
				else if (pdfSetting.getDistributionType() == DistributionType.AUTO)
					messgeServ.sendWarningMessage(Messages.NO_DIST_SELECT);
				else
					messgeServ.sendWarningMessage(Messages.MLE_FAILED_MRR_FAILED);
		}
		if (((PDFSettings)this.settings).getFlagCompareGroups()){
			ModelTestStats tests = computeTests();
			outputStats.setTestStats(tests);
		}
	}

	/**
	 * Groups with a built, selected model are bucketed by distribution. A bucket of 2 to max
	 * groups yields every unordered pair, e.g. groups 1,4,7 give (1,4),(1,7),(4,7), which is
	 * n(n-1)/2 pairs. Larger buckets get the overlimit warning and one-group buckets the
	 * no-compare warning. Pairs are written into the map the caller passes.
	 */
	public void collectGroupCompare(PDFSettings pdfSetting,
			Map<DistributionType, List<IIPair>> compareGroups,
			PDFOutputStats outputStats)
	{  //find out which groups need to condut a pair compare
		if (pdfSetting.getFlagCompareGroups()){
			//Only by the same distribution , and we need select the compared group
			Map<DistributionType,List<Integer>> distResult = new HashMap<DistributionType,List<Integer>>();			
			Map<Integer,PDFReduceResult> groupDists = outputStats.getGroupDistributions();
			for (Entry<Integer,PDFReduceResult> entry: groupDists.entrySet())
			{
				Integer groupID = entry.getKey();
				PDFReduceResult result = entry.getValue();
				// A result without a group result counts as not selected.
				if (result.isModelBuilt() && result.getGroupRes() != null && result.getGroupRes().isModelSelected())
				{
					DistributionType distType = result.getDistribution();
					List<Integer> grps = distResult.get(distType);
					if (grps == null){
						grps = new ArrayList<Integer>();
						grps.add(groupID);
						distResult.put(distType, grps);
					}
					else{
						grps.add(groupID);						
					}
				}			
			}
			
			for (Entry<DistributionType,List<Integer>> entry:distResult.entrySet())
			{
				DistributionType dist = entry.getKey();
				List<Integer> grps = entry.getValue();
				if (grps.size() >= 2 && grps.size() <= pdfSetting.getMaxGroupsForComparison()){
					if (compareGroups == null){
						compareGroups = new HashMap<DistributionType, List<IIPair>>();
					}
					List<IIPair> grpPairs= new ArrayList<IIPair>();
					for (int i = 0; i < grps.size(); i ++){
						for (int j = i + 1; j < grps.size(); j ++){
							IIPair grp = new IIPair(grps.get(i),grps.get(j));
							grpPairs.add(grp);
						}
					}
					compareGroups.put(dist, grpPairs);
				}else if (grps.size() > pdfSetting.getMaxGroupsForComparison()){	
					messgeServ.sendWarningMessage(Messages.ALG_GROUPCOMPARE_OVERLIMIT_INDIST,dist.name());				
				}else if (grps.size() < 2 && grps.size() > 0){
					messgeServ.sendWarningMessage(Messages.ALG_NOCOMPAREGROUP_INDIST,dist.name());
				}
			}
		}
	}
	
	/**
	 * Same bucketing over big-data results. The group index is read from each result because
	 * several results can share one group, as selectModelsForBigData shows.
	 */
	public void collectGroupCompareBigData(PDFSettings pdfSetting,
			Map<DistributionType, List<IIPair>> compareGroups,
			PDFOutputStats outputStats)
	{  //find out which groups need to condut a pair compare
		if (pdfSetting.getFlagCompareGroups()){
			//Only by the same distribution , and we need select the compared group
			Map<DistributionType,List<Integer>> distResult = new HashMap<DistributionType,List<Integer>>();			
			Map<Integer,PDFGroupResult> groupDists = outputStats.getGroupBigDataResults();
			for (Entry<Integer,PDFGroupResult> entry: groupDists.entrySet())
			{
				Integer groupID = entry.getValue().getGroup();
				PDFGroupResult result = entry.getValue();
				// Only the model marked by selectModelsForBigData for each group takes part.
				if (result.isModelBuilt() && result.isModelSelected())
				{
					DistributionType distType = result.getDistribution();
					List<Integer> grps = distResult.get(distType);
					if (grps == null){
						grps = new ArrayList<Integer>();
						grps.add(groupID);
						distResult.put(distType, grps);
					}
					else{
						grps.add(groupID);						
					}
				}			
			}
			
			for (Entry<DistributionType,List<Integer>> entry:distResult.entrySet())
			{
				DistributionType dist = entry.getKey();
				List<Integer> grps = entry.getValue();
				if (grps.size() >= 2 && grps.size() <= pdfSetting.getMaxGroupsForComparison()){
					if (compareGroups == null){
						compareGroups = new HashMap<DistributionType, List<IIPair>>();
					}
					List<IIPair> grpPairs= new ArrayList<IIPair>();
					for (int i = 0; i < grps.size(); i ++){
						for (int j = i + 1; j < grps.size(); j ++){
							IIPair grp = new IIPair(grps.get(i),grps.get(j));
							grpPairs.add(grp);
						}
					}
					compareGroups.put(dist, grpPairs);
				}else if (grps.size() > pdfSetting.getMaxGroupsForComparison()){	
					messgeServ.sendWarningMessage(Messages.ALG_GROUPCOMPARE_OVERLIMIT_INDIST,dist.name());				
				}else if (grps.size() < 2 && grps.size() > 0){
					messgeServ.sendWarningMessage(Messages.ALG_NOCOMPAREGROUP_INDIST,dist.name());
				}
			}
		}
	}

	private ModelTestStats computeTests() {
		return null;
	}

	/**
	 * Rebuilds outputStats if absent, then gives it the index-to-group map for labelling groups in
	 * output.
	 */
	private void addInfo2OutputStats(DPSharedData dpSharedData) {
		if (outputStats == null)
		{
			outputStats = new PDFOutputStats((PDFSettings)settings, varList);
		}
		outputStats.setIndex2Group(DPUtils.swapKeyAndValue(dpSharedData.getGroup2Index()));
	}


	//To select by AIC or BIC, then send warnings
	private Map<Integer, List<PDFGroupResult>> selectModelsForBigData() {
		//Choose models with best model selection scores(AIC or BIC)
		int successModels = 0;
		// Big-data results are first grouped by their own group index into lists of candidate
		// models.
		Map<Integer,PDFGroupResult> groupDists = outputStats.getGroupBigDataResults();
		Map<Integer,List<PDFGroupResult>> groupDistsFilter = new HashMap<Integer,List<PDFGroupResult>>();
		for (Entry<Integer,PDFGroupResult> entry:groupDists.entrySet())
		{
			Integer groupID = entry.getValue().getGroup();
			PDFGroupResult result = entry.getValue();
			List<PDFGroupResult> groups = groupDistsFilter.get(groupID);
			if (groups == null){
				groups = new ArrayList<PDFGroupResult>();
			}
			groups.add(result);
			groupDistsFilter.put(groupID, groups);	
		}
		
		for (Entry<Integer,List<PDFGroupResult>> entry:groupDistsFilter.entrySet())
		{
			List<PDFGroupResult> results = entry.getValue();
			int group = entry.getKey().intValue();
			// Per group, the lowest AIC (or BIC when that criterion is set) wins among results
			// whose goodness p-value is present and above the significance level. With level 0.05,
			// p=0.2/AIC 100 beats p=0.01/AIC 90, because the second fails the test.
			double minAICorBIC = Double.MAX_VALUE;			
			int selectIndex = -1;
			for (int i= 0; i < results.size(); i++)
			{
				PDFGroupResult result = results.get(i);
				// Every candidate is reset first, so at most one result per group ends up
				// selected.
				result.setModelSelected(false);
				if (MissingValue.isMissing(result.getGoodnessPValue()) || !(result.getGoodnessPValue() > pdfSetting.getSigLevel4Goodness()))
					continue;
				double pV = result.getAic();
				if (pdfSetting.getModelSelectionCriterion()== ModelSelectionCriterion.BIC)
					pV = result.getBic();
				if (pV < minAICorBIC){
					selectIndex = i;
					minAICorBIC = pV;
				}		
			}
			if (selectIndex >= 0)
			{
				results.get(selectIndex).setModelSelected(true);
				successModels++;
			}
			else if (pdfSetting.getDistributionType() == DistributionType.AUTO)
			{
				
				if (group != -1)
				{
					ArrayList<DataVal> groupVal = indexToGroup.get(group);
					String groupStr = PDFUtils.group2String(varList, pdfSetting.getGroupFieldIndexes(), groupVal);
					messgeServ.sendWarningMessage(Messages.NO_DIST_SELECT_GROUP,groupStr);
				}
				else
					messgeServ.sendWarningMessage(Messages.NO_DIST_SELECT);
			}
		}
		
		// Only AUTO overwrites the good model count with the number of groups that got a
		// selection.
		if (pdfSetting.getDistributionType() == DistributionType.AUTO)
		{
			outputStats.setnGoodModels(successModels);
		}
		
		// The grouped lists are returned, while the selection flags live on the shared result
		// objects.
		return groupDistsFilter;

	}
	
	/**
	 * Export PDFstatXML and PMML results to output containers
	 */
	public void export() throws IOException
	{
		//export statXML to output container.
		parameters.removeParameter("algorithm");
		// The DATA_PREP-only parameters are dropped before parameters go to the StatXML exporter.
		parameters.removeParameter("componentType");
		PDFStatXMLExporter exporter = new PDFStatXMLExporter(dataModel, varList,
				parameters, (PDFSettings)settings, outputStats);
		outputContainers.add(XMLHelper.writeStatXML2Container(containerService,	exporter));

		// export PMML to output container
		//If there is no goodmodel, do not export PMML
		if (outputStats.getnGoodModels() > 0)
		{
			// PMML is written only when at least one good model exists. Otherwise a log error and
			// a warning are issued, and only StatXML is exported.
			PDFPMMLExporter pmmlExporter = new PDFPMMLExporter(appInfo, varList,(PDFSettings)settings, outputStats);
			outputContainers.add(XMLHelper.writePMML2Container(containerService, pmmlExporter));				
		}
		else 
		{
			log.error("No good models built in PDF, failed to export PMML");
			messgeServ.sendWarningMessage(Messages.ALL_GROUPS_ESTIMATION_FAILED);
		}
	}

	/**
	 * Builds what mappers receive for a job. DATA_PREP gets nothing, and later jobs get
	 * pdfSharedData with job-specific fields refreshed.
	 */
	public ACSerializable getMapSharedData(MapReduceJob mrJob)
	{
		log.info("getMapSharedData mrJob:"+mrJob.name());		
		ACSerializable ret = null;
		switch(mrJob)
		{
			case DATA_PREP:
				break;
			case ESTIMATION:
				ret = pdfSharedData;
				break;
			case POST_ESTIMATION:
				// The job type is set here because pdfSharedData may still carry ESTIMATION from
				// data prep.
				pdfSharedData.setMrJobType(MapReduceJob.POST_ESTIMATION);
				ret =  pdfSharedData;
				break;
			case BIG_DATA_INIT_VALUES:
				pdfSharedData.setMrJobType(mrJob);
				pdfSharedData.setCollectDataInfo(this.collectDataInfo);
				ret = pdfSharedData;
				break;
			case BIG_DATA_ESTIMATION:
			case BIG_DATA_GOODNESS_ESTIMATION:
				// On first use pdfSharedData is replaced by a PDFSharedDataBigData copying its DP
				// data and varList. Each pass then refreshes the manager's estimates, init
				// coefficients, indicator, changes and converge flags.
				PDFSharedDataBigData shared;
				if (!(pdfSharedData instanceof PDFSharedDataBigData))
				{
					shared = new PDFSharedDataBigData();
					shared.setMrJobType(mrJob);
					shared.setDPSharedData(pdfSharedData.getDPSharedData());
					shared.setVarList(pdfSharedData.getVarList());
					pdfSharedData = shared;
				}else 
				{
					shared = (PDFSharedDataBigData)pdfSharedData;
				}	
				shared.setEstParams(manager.getEstimates());
				shared.setInitCoef(manager.getInitCoef());
				shared.setAccumStatsIndicator(manager.getAccumStatsIndicator());
				shared.setEstChanges(manager.getEstChanges());
				shared.setModelConverge(bigDataModelConverge);
				// -1.0 when the optimizer minimizes the objective, 1.0 otherwise.
				shared.setCoef(this.pdfSetting.getOptSettings().getMinimizeObjFun()?-1.0:1.0);
				shared.setCollectDataInfo(this.collectDataInfo);
				ret = shared;
				break;
			case BIG_DATA_GOODNESS_INIT:
				// Parameters per group for goodness init. A single result is keyed -1 when there
				// are no groups, or its own group otherwise. Several results keep their map keys.
				Map<Integer, double[]> groupParams = new HashMap<Integer, double[]>();
				Map<Integer, PDFGroupResult> results = this.outputStats.getGroupBigDataResults();
				if (results.size() == 1)
				{
					PDFGroupResult rs = results.values().iterator().next();
					if (this.indexToGroup == null || this.indexToGroup.size() == 0)
						groupParams.put(-1, rs.getParams());
					else
						groupParams.put(rs.getGroup(), rs.getParams());
				}else
				{
					for (Entry<Integer, PDFGroupResult> entry: results.entrySet())
					{
						groupParams.put(entry.getKey(), entry.getValue().getParams());
					}
				}
				
				PDFSharedDataBigData pshared;
				if (!(pdfSharedData instanceof PDFSharedDataBigData))
				{
					pshared = new PDFSharedDataBigData();
					pshared.setMrJobType(mrJob);
					pshared.setDPSharedData(pdfSharedData.getDPSharedData());
					pshared.setVarList(pdfSharedData.getVarList());
					pdfSharedData = pshared;
				}else 
				{
					pshared = (PDFSharedDataBigData)pdfSharedData;
				}
				pshared.setEstParams(groupParams);
				pshared.setCollectDataInfo(this.collectDataInfo);
				pshared.setModelConverge(this.bigDataModelConverge);
				ret = pshared;
				break;
			case BIG_DATA_GROUP_COMP_INIT:
				// Mappers of the compare init job are given the POST_ESTIMATION job type.
				pdfSharedData.setMrJobType(MapReduceJob.POST_ESTIMATION);
				pdfSharedData.setCollectDataInfo(this.collectDataInfo);				
				ret = pdfSharedData;
				break;
			case BIG_DATA_GROUP_COMP_ESTIMATION:
				// The cast holds because this job is reached only after
				// BIG_DATA_GOODNESS_ESTIMATION, whose plan already upgraded pdfSharedData.
				PDFSharedDataBigData bigShared = (PDFSharedDataBigData)pdfSharedData;
				bigShared.setOptimCompareGroups(manager.getCompareOptims());
				bigShared.setEstParams(manager.getEstimates());
				bigShared.setAccumStatsIndicator(manager.getAccumStatsIndicator());
				bigShared.setEstChanges(manager.getEstChanges());
				bigShared.setCoef(this.pdfSetting.getOptSettings().getMinimizeObjFun()?-1.0:1.0);
				ret = bigShared;
				break;				
			default:
				if (this.pdfSharedData != null)
					ret = this.pdfSharedData;
				break;
		}
		return ret;
	}

	/**
	 * Reducers get varList for data prep and pdfSharedData otherwise. getExecutionPlan calls this
	 * after getMapSharedData, and both can return the same object, so the job type set here is the
	 * one it keeps.
	 */
	public ACSerializable getRedSharedData(MapReduceJob mrJob)
	{
		ACSerializable ret = null;
		switch(mrJob)
		{
			case DATA_PREP:
				ret = varList;
				break;
			default:
				if (this.pdfSharedData != null){
					this.pdfSharedData.setMrJobType(mrJob);
					ret = this.pdfSharedData;
				}				
				break;
		}
		return ret;
	}

	public MapReduceJob getMrJob() {
		return mrJob;
	}

	/**
	 * Replaces the job that getExecutionPlan builds next, bypassing the transitions in
	 * consumeReducerResults.
	 */
	public void setMrJob(MapReduceJob mrJob) 
	{
		this.mrJob = mrJob;
	}

	@Override
	public Finalizer getFinalizer() {
		return finalizer;
	}

	public State getState() {
		return this.state;
	}

	/**
	 * Setting Finished stops the job chain.
	 */
	public void setState(State state){
		this.state = state;
	}
	/**
	 * Needs at least two input parameters. It copies the first, squares the second and adds a
	 * third fixed at 1, e.g. [2.0, 0.5] gives [2.0, 0.25, 1.0].
	 */
	private double[] generateInitValuesForGenLogLog(double[] inputParam)
	{
		double[] initParams = new double[3];
		initParams[0] = inputParam[0];
		initParams[1] = inputParam[1] * inputParam[1];
		initParams[2] = 1;

		return initParams;
	}
	
}
