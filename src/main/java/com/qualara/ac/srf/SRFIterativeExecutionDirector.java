/*
 * Trains a random forest as a series of map-reduce jobs, choosing each next job from the results
 * of the last one. The framework calls setDataModel, then init, and then alternates
 * getExecutionPlan and postAnalyze. A descriptives job (PREPARE) runs only if the data model's
 * statistics fail the check. An environment job (GETENV) then selects task-parallel
 * (SMARTTREEGROW) or data-parallel (TREEGROW) growth, and growth rounds repeat until no tree
 * remains to grow or evaluate. Trees move from a stack still to grow, to a list awaiting
 * evaluation, to the list accepted into the model, and an accuracy stop rule can cut the forest
 * short.
 */
package com.qualara.ac.srf;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.srf.base.CountStatistics;
import com.qualara.ac.srf.base.DataInformation;
import com.qualara.ac.srf.base.MapReduceJob;
import com.qualara.ac.srf.base.SRFInfo;
import com.qualara.ac.srf.base.SRFMessageService;
import com.qualara.ac.srf.base.SRFModelManager;
import com.qualara.ac.srf.extractstats.SRFStatisticsCollectionUtils;
import com.qualara.ac.srf.extractstats.StatsInfo;
import com.qualara.ac.srf.i18n.Messages;
import com.qualara.ac.srf.modelevaluation.MEResult;
import com.qualara.ac.srf.mr.env.GetEnvPlan;
import com.qualara.ac.srf.mr.treegrow.dataparallel.NormalTreeGrowPlan;
import com.qualara.ac.srf.mr.treegrow.dataparallel.NormalTreeGrowReducerResult;
import com.qualara.ac.srf.mr.treegrow.dataparallel.NormalTreeGrowSharedData;
import com.qualara.ac.srf.mr.treegrow.taskparallel.SmartTreeGrowMapperResult;
import com.qualara.ac.srf.mr.treegrow.taskparallel.SmartTreeGrowPlan;
import com.qualara.ac.srf.mr.treegrow.taskparallel.SmartTreeGrowSharedData;
import com.qualara.ac.srf.output.OutputStat;
import com.qualara.ac.srf.output.SRFOutputUtils;
import com.qualara.ac.srf.output.SRFPMMLExporter;
import com.qualara.ac.srf.output.SRFStatXMLExporter;
import com.qualara.ac.srf.rule.StopRule;
import com.qualara.ac.srf.sampling.MCRNGUCongruential;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.settings.SRFSupportedParameters;
import com.qualara.ac.srf.tree.RFTree;
import com.qualara.ac.srf.tree.node.RFTreeNode;
import com.qualara.ac.srf.tree.split.ClsSplitStatistics;
import com.qualara.ac.srf.tree.split.RegSplitStatistics;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.componenttype.NoPiggyback;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.DelegateExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SRFIterativeExecutionDirector implements IterativeExecutionDirector, ContainerProducerDirector, DataModelConsumer, ContainerConsumerDirector,
		NoPiggyback {

	private static final Logger log = Logger.getLogger(SRFIterativeExecutionDirector.class);

	/**
	 * Copy of the framework parameters that this director rewrites: jobType before each plan, and
	 * also filtered input and weight fields, weighted sampling, numberOfVariables and
	 * sizeOfDataForInMemoryBuilding.
	 */
	private MutableParameters parameters = null;
	private DirectorContext context = null;
	private DataModel dataModel = null;
	private VarList varList = null;
	/**
	 * Becomes Initialized at the end of init and Finished in postAnalyze; postAnalyze throws an
	 * internal error in any state other than Initialized.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;
	private SRFSettings settings = null;
	private ACSerializable mapperSharedData = null;
	/**
	 * Current phase; UpdateJobType and postAnalyze advance it, while getExecutionPlan and
	 * generateMapSharedData branch on it.
	 */
	private MapReduceJob jobType = MapReduceJob.UNKNOWN;
	/**
	 * Set after a stepwise evaluation round so that getContainerChannel exports an interim model;
	 * finished() clears it together with the exported containers.
	 */
	private boolean isIntermediate = false;

	private StatsInfo statsInfo;
	/**
	 * True only once checkStatisticsAndUpdateParameters passes; until then UpdateJobType keeps the
	 * PREPARE descriptives job in place.
	 */
	private boolean isStatisticsAvailable = false;
	/**
	 * Descriptives output, used as the fallback statistics source when the data model's own
	 * statistics fail the check.
	 */
	private ContainerChannel inputContainer = null;
	/**
	 * Containers returned by growth jobs and handed to the next growth plan; postAnalyze creates
	 * the list the first time it is needed.
	 */
	private List<ReadableContainer> mapperInputContainers = null;
	
	private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
	/**
	 * Containers from the descriptives job; after PREPARE they are wrapped into inputContainer.
	 */
	private List<ReadableContainer> descriptiveOutputContainers = new ArrayList<ReadableContainer>();

	private SRFMessageService warningServ = SRFMessageService.getIntance();
	private SRFModelManager manager = null;
	/**
	 * Trees still to grow. init pushes tree 1 first, so the highest ID sits on top and
	 * getGrowTrees pops it first.
	 */
	private Stack<RFTree> trees = new Stack<RFTree>();
	/**
	 * Trees accepted into the model; they are handed to the manager as its models after every
	 * committed evaluation.
	 */
	private List<RFTree> inModelTrees = new ArrayList<RFTree>();
	/**
	 * Trees that stopped growing and wait for evaluation; the list is re-sorted by ID after each
	 * update.
	 */
	private List<RFTree> newReachedTrees = new ArrayList<RFTree>();
	private DataInformation dataInfo;
	
	
	/**
	 * Node budget for one data-parallel job. init takes it from settings, and computeMaxGrowNodes
	 * replaces it when PREPARE shared data is built.
	 */
	private long maxAllowNodesInMapper = 1000;
	private int taskParallelThreshold = 128;
	/**
	 * Evaluation results from data-parallel rounds only; the task-parallel path does not push
	 * here.
	 */
	private Stack<MEResult> evaluationResults = new Stack<MEResult>();
	/**
	 * Shared across rounds; checkStopRule6 runs it, and the callers then read the cut-off position
	 * from getAccTreeIndex.
	 */
	private StopRule stopRule = new StopRule();
	/**
	 * Trees sent in the current data-parallel job, keyed by tree ID, so that reducer results can
	 * be matched back to them.
	 */
	private Map<Integer, RFTree> inProcessTrees;
	
	/**
	 * Passed to GetEnvPlan and read in the GETENV branch of postAnalyze to choose the growth mode.
	 */
	private List<Integer> maxReducerCap  = new ArrayList<Integer>();
	private long totalByte = 0;
	
	/**
	 * Both fields are filled as side effects of maxMemoryForOneNodeStatistics.
	 */
	private int targetCatNum = 0;
	private int maxBins = 0;

	/**
	 * Becomes true once the stop rule fires. Later evaluation results then bypass the rule and are
	 * committed with the flag true.
	 */
	private boolean meOnlyJob = false;

	/*
	 * (non-Javadoc)
	 * @see
	 * com.qualara.analyticframework.directorapi.AnalyticFrameworkDirector#getDescriptor()
	 */
	@Override
	public DirectorDescriptor getDescriptor() {

		if (log.isEnabledFor(Level.INFO)) {
			log.info("SRF director: Enter getDescriptor");
		}

		// Registers the director as srf and advertises the full supported parameter list.
		return new ACDirectorDescriptor("srf", "srf",
				"iterative director component of Scalable Random Forest",
				SRFSupportedParameters.getSupportedParameters());
	}

	/**
	 * Needs setDataModel first, because it reads dataModel and the statsInfo that setDataModel
	 * creates. It builds the variable list, settings and model manager, checks statistics, and
	 * seeds one single-root tree per base model. Any failure that is not an ACException is
	 * rethrown wrapped as an unknown-error ACException.
	 */
	@Override
	public void init(Parameters parameters, DirectorContext context) {

		if (log.isEnabledFor(Level.INFO)) {
			log.info("SRF director: Enter init");
		}

		this.parameters = new MutableParameters(parameters);
		this.context = context;
		SRFMessageService.getIntance().setMessageService(
				context.getMessageService());
		try {
			varList = VarListHelper
					.createVarList(this.dataModel, this.parameters);
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("SRF director: createVarList successfully");
			}

			jobType = MapReduceJob.PREPARE;

			// 1. parse settings
			settings = new SRFSettings(parameters, varList);
			this.taskParallelThreshold = settings.getTaskParallelThreshold();

			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("SRF director: Parse settings successfully");
			}
			
			// 2. create srf model manager
			this.manager = new SRFModelManager(settings, varList);
			this.manager.setJobType(MapReduceJob.PREPARE);
			SRFInfo info = new SRFInfo();
			this.manager.setSharedInfo(info);

			
			// Fills statsInfo from the data model; the check that follows decides whether a
			// descriptives job is still needed.
			SRFStatisticsCollectionUtils
			.getStatisticsFromDataModel(statsInfo, this.dataModel,this.varList, this.settings);
			
			// With false, statistics that fail while no descriptives container exists just return.
			// This leaves isStatisticsAvailable false, so the PREPARE job gets planned.
			this.checkStatisticsAndUpdateParameters(false);
			
				// One generator seeded from settings gives every tree its own seed, so the same
				// random seed reproduces the same set of tree seeds.
				MCRNGUCongruential rand = new MCRNGUCongruential(
						this.settings.getRandomSeed());
				int totalTrees = this.settings.getNumberOfBaseModels();
				for (int i = 0; i < totalTrees; i++) {
					RFTreeNode root = new RFTreeNode();
					int treeID = i + 1;
	
					root.setNodeID(1);
					root.setTreeID(treeID);
					
					// Scales the draw to an integer seed, e.g. 0.123456789 becomes 12345678.9 and
					// is floored to 12345678.
					Double seed = rand.nextDouble();
					seed = seed * 100000000;
					long rSeed = (long) Math.floor(seed);
	
					RFTree tree = new RFTree(treeID, rSeed, root);
	
					this.trees.push(tree);
					
				}
		
			// Initial node budget; it stays in force unless the PREPARE shared data is built.
			this.maxAllowNodesInMapper = this.settings.getNumberOfNodesToExpand();

			// 3. set state
			this.state = ACConstants.State.Initialized;
			this.jobType = MapReduceJob.PREPARE;

			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("SRF director: Return Init");
			}

			return;

		} catch (ACException e) {

			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Error occurred:" + e);
			}
			throw e;
		} catch (Exception e) {
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	/**
	 * Advances PREPARE to GETENV when statistics are ready, records the job type in the
	 * parameters, and builds the shared data (which for TREEGROW also picks the trees to grow). It
	 * then returns the plan for the current job, or null for any other job type.
	 */
	@Override
	public ExecutionPlan getExecutionPlan() {
		this.UpdateJobType();

		if (log.isEnabledFor(Level.INFO)) {
			log.info("SRF director: Enter ExecutionPlan");
		}

		if (log.isEnabledFor(Level.INFO)) {
			log.info("JobType:" + jobType.name());
		}
		
		parameters.setParameter(Parameter.makeStringParam("jobType", jobType.name()));

		if (this.settings.isDebug()) {
			
		}
		
		mapperSharedData = this.generateMapSharedData();
		
		if (jobType == MapReduceJob.PREPARE) {

			// Delegates to the descriptives module with the current input field names and no input
			// containers; postAnalyze gathers its container output.
			return new DelegateExecutionPlan() {
				public String getModuleId() {
					return "descriptives";
				}

				public String getDirectorId() {
					return "descriptives";
				}

				public Parameters getParameters() {

					List<String> inputs = new ArrayList<String>();
					for (int input : settings.getInputFieldsIndexes()) {
						inputs.add(varList.getVar(input).getName());
					}
					return SRFStatisticsCollectionUtils.generateDescriptiveParameters(parameters,inputs);
				}

				@Override
				public ContainerChannel getInputContainers() {
					return null;
				}
			};
		} else if (jobType == MapReduceJob.GETENV) {
			return new GetEnvPlan(this.parameters,this.maxReducerCap,this.taskParallelThreshold);
		} else if (jobType == MapReduceJob.SMARTTREEGROW) {
			
			// When only unbuilt trees remain and none await evaluation, the model and reached-tree
			// lists are sent as null; otherwise both lists go with the plan for evaluation.
			if (this.trees.size() > 0
					&& this.newReachedTrees.size() == 0) {

				return new SmartTreeGrowPlan(this.parameters,
						mapperSharedData, trees, null, null,
						mapperInputContainers,settings.isUseStopRuleForAccuracryTag(),
						this.settings.isStepwise(), this.settings.getStepSize() , 
						this.settings.getNumberOfBaseModels(),this.totalByte);
			} else {

				return new SmartTreeGrowPlan(this.parameters,
						mapperSharedData, trees, this.inModelTrees,
						this.newReachedTrees, mapperInputContainers,settings.isUseStopRuleForAccuracryTag(),
						this.settings.isStepwise(), this.settings.getStepSize() , 
						this.settings.getNumberOfBaseModels(),this.totalByte);
			}

		} else if (jobType == MapReduceJob.TREEGROW) {
			// The cast relies on generateMapSharedData always building NormalTreeGrowSharedData
			// for TREEGROW.
			return new NormalTreeGrowPlan(this.parameters,(NormalTreeGrowSharedData)mapperSharedData,
					maxReducerCap,mapperInputContainers);
		}

		return null;
	}

	/**
	 * Only PREPARE changes here; every other phase is advanced by postAnalyze.
	 */
	private void UpdateJobType() {
		if (this.jobType.equals(MapReduceJob.PREPARE)
				&& this.isStatisticsAvailable) {

			this.jobType = MapReduceJob.GETENV;
		}

	}

	/**
	 * Consumes one job's results. Data records are decoded according to the job type, containers
	 * are collected, and then the job type or state is advanced. resultCount counts results that
	 * carried anything, and a growth round that yields none ends the run.
	 */
	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {

		if (log.isEnabledFor(Level.INFO)) {
			log.info("SRF director: Enter postAnalyze");
		}

		if (this.settings.isRecordTime() && log.isEnabledFor(Level.INFO)) {
			log.info("SRF director: Enter postAnalyze");
		}

		if (state == ACConstants.State.Initialized) {
			
			Iterator<DirectorExecutionResults.Result> it = results.iterator();

			int resultCount = 0;

			// A task-parallel round needs a list ready to collect fed-back containers into.
			if (this.mapperInputContainers == null
					&& this.jobType.equals(MapReduceJob.SMARTTREEGROW)) {
				this.mapperInputContainers = new ArrayList<ReadableContainer>();
			}
			// Trees reported finished by task-parallel mappers; they are merged into
			// newReachedTrees only after all results are read.
			List<RFTree> nFinishTrees = new ArrayList<RFTree>();
			
			while (it.hasNext()) {
				DirectorExecutionResults.Result result = it.next();
				
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("SRF director: ResultType:" + result.getType().name());
				}

				if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {

					RecordChannel recordChannel = result.asRecordChannel();
					RecordIterator reducerResIter = recordChannel
							.getRecordIterator();

					switch (jobType) {
					case PREPARE:
						resultCount += 1;
						break;

					case SMARTTREEGROW:
						resultCount += this.postAnalyseSmartTreeGrow(
								reducerResIter, nFinishTrees);
						break;
					case TREEGROW:
						resultCount += this.postAnalyseNormalTreeGrow(reducerResIter);
					default:
						break;
					}

					// Marks the result as interim when the parsing above has just committed a
					// stepwise evaluation.
					if (this.isIntermediate) {
						result.setIntermediateResult(true);
					}

				} else if (result.getType() == DirectorExecutionResults.Result.ResultType.CONTAINER) {
					ContainerIterator reducerResIter = result
								.asContainerChannel().getContainerIterator();

					// Descriptives containers are kept for the statistics retry that runs after
					// the loop.
					if (this.jobType.equals(MapReduceJob.PREPARE)) {

						while (reducerResIter.hasNext()) {
							
							resultCount += 1;
							descriptiveOutputContainers.add(reducerResIter
									.next());

						}
					} else if (this.jobType
							.equals(MapReduceJob.SMARTTREEGROW)) {

						while (reducerResIter.hasNext()) {
							
							ReadableContainer con = reducerResIter.next();
							if (con != null) {
								mapperInputContainers.add(con);
								
							}
						}
					} else if (this.jobType.equals(MapReduceJob.TREEGROW)) {
						while (reducerResIter.hasNext()) {

							if (this.mapperInputContainers == null) {

								mapperInputContainers = new ArrayList<ReadableContainer>();
							}

							ReadableContainer con = reducerResIter.next();
							if (con != null) {
								mapperInputContainers.add(con);
							}
						}

					}
				}
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("SRF director: deserialize redresult successfully");
				}
			}
			
			// Re-sorting by ID matters because the stop-rule trimming takes reached trees by the
			// same index as the evaluation results.
			if (nFinishTrees.size() > 0) {
				this.newReachedTrees.addAll(nFinishTrees);
				this.SortWithID(this.newReachedTrees);
			}

			switch (jobType) {
			case PREPARE:

				// Wraps the collected descriptives so the check can fall back to them; true makes
				// a second failure throw instead of returning.
				inputContainer = SRFOutputUtils.getContainerChannel(this.descriptiveOutputContainers.iterator());
				checkStatisticsAndUpdateParameters(true);

				break;

			case SMARTTREEGROW:
				// Another round is planned while trees remain to grow or to evaluate, but a round
				// with no results finishes the run regardless.
				if (trees.size() > 0 || this.newReachedTrees.size() > 0) {
					jobType = MapReduceJob.SMARTTREEGROW;
				} else {
					if (log.isEnabledFor(Level.INFO)) {
						log.info("State: Finished");
					}
					this.state = ACConstants.State.Finished;
				}
				if (resultCount == 0) {
					this.state = ACConstants.State.Finished;
				}
				break;

			case TREEGROW:

				if (trees.size() > 0 || this.newReachedTrees.size() > 0) {
					jobType = MapReduceJob.TREEGROW;
				} else {
					this.state = ACConstants.State.Finished;
				}
				if (resultCount == 0) {
					this.state = ACConstants.State.Finished;
				}
				break;
			case GETENV:
				
				resultCount =  resultCount + 1;
				
				// The flag sits at index 3 when four values came back and at index 1 otherwise. A
				// value of 1 selects task-parallel growth, and any other value selects
				// data-parallel growth.
				if ((maxReducerCap.size()==4 && maxReducerCap.get(3) == 1) || (maxReducerCap.size() !=4 && maxReducerCap.get(1) == 1)) {

					this.jobType = MapReduceJob.SMARTTREEGROW;
			
					if(log.isEnabledFor(Level.INFO)){
						log.info("SMARTTREEGROW");
					}
				}else{
					this.jobType = MapReduceJob.TREEGROW;
					
					if(log.isEnabledFor(Level.INFO)){
						log.info("TREEGROW");
					}
				}

				break;
			default:
				break;
			}
			
			if (settings.isDebug() || settings.isRecordTime()) {
				

				if (log.isEnabledFor(Level.INFO)) {

					log.info("Tress count:" + trees.size() + " ;Finished trees count:" + (this.inModelTrees.size() + this.newReachedTrees.size()));
				}

				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("SRF director: End postAnalyze");

				}
			}
			if(log.isEnabledFor(Level.INFO)){
				log.info("SRF director: End postAnalyze");
			}

			return results;
		} else {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("state != Initialized");
			}
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
	}

	/**
	 * Must run before init, and a null model throws. statsInfo is created only when absent, so a
	 * second call keeps the statistics gathered so far.
	 */
	@Override
	public void setDataModel(DataModel dataModel) {

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("SRF director:  Enter setDataModel");
		}
		this.dataModel = dataModel;
		if (this.dataModel == null) {
			if(log.isEnabledFor(Level.ERROR)){
				log.error("Input datamodel object is null");
			}
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		if (this.statsInfo == null) {
			this.statsInfo = new StatsInfo();
		}

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("SRF director:  Return setDataModel");
		}

	}

	/**
	 * Returns null while training runs and no interim model is due. Otherwise it copies the case
	 * totals from dataInfo into the shared info, appends a statistics XML container and a PMML
	 * container to outputContainers, and returns every container in that list.
	 */
	@Override
	public ContainerChannel getContainerChannel() {

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("SRF director:  Enter getContainerChannel");
		}

		if (this.settings.isRecordTime() && log.isEnabledFor(Level.INFO)) {
			log.info("SRF director:  Enter getContainerChannel");
		}

		if (!isIntermediate && state != ACConstants.State.Finished) {
			return null;
		}

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("SRF Finished. Trying to export statXML file.");
		}
		// dataInfo is only built once statistics have passed, so an export depends on
		// checkStatisticsAndUpdateParameters having succeeded.
		this.manager.getSharedInfo().setTotalCount(this.dataInfo.getTotalCase());
		this.manager.getSharedInfo().setTotalFrequencyCount(this.dataInfo.getTotalFreq());
		// 1. creat statistics xml and write to container
		OutputStat outputStats = new OutputStat(manager.getSharedInfo(), manager.getModels());
		SRFStatXMLExporter exporter = new SRFStatXMLExporter(varList,
				settings, parameters, dataModel, outputStats);
		outputContainers.add(XMLHelper.writeStatXML2Container(
				context.getContainerService(), exporter));

		SRFPMMLExporter exporterPMML = new SRFPMMLExporter(outputStats, context.getApplicationInfo(), varList, settings);
		outputContainers.add(XMLHelper.writePMML2Container(
				context.getContainerService(), exporterPMML));

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("SRF director:  Return getContainerChannel");
		}

		return SRFOutputUtils.getContainerChannel(outputContainers
				.iterator());

	}

	/**
	 * Reports completion. After an interim export it also clears the flag and the exported
	 * containers, so the next export starts from an empty list.
	 */
	@Override
	public boolean finished() {
		boolean ret = false;
		if (this.state == ACConstants.State.Finished) {
			ret = true;
		}
		if (this.isIntermediate) {
			this.isIntermediate = false;
			this.outputContainers.clear();

		}
		return ret;
	}

	/**
	 * Upper-bound hint of one iteration per depth level per tree, e.g. depth 10 with 100 trees
	 * gives 1000.
	 */
	@Override
	public int getNumIterationsHint() {
		return settings.getMaxTreeDepth()
				* settings.getNumberOfBaseModels();

	}

	/* (non-Javadoc)
	 * @see com.qualara.analyticframework.directorapi.ContainerConsumerDirector#setContainers(com.qualara.analyticframework.api.pull.ContainerChannel)
	 */
	@Override
	public void setContainers(ContainerChannel inputContainer) {
		// Keeps the channel only when it yields at least one container, so an empty or null
		// channel leaves any earlier one in place.
		if (inputContainer != null) {
			ContainerIterator iter = inputContainer.getContainerIterator();

			if (iter != null && iter.hasNext()) {
				this.inputContainer = inputContainer;
			}
		}

	}

	/**
	 * Validates statistics for the input fields and adjusts parameters to match. On success it
	 * marks statistics available, removes filtered fields, hands the statistics to the manager and
	 * builds dataInfo. Date/time inputs are filtered in every case.
	 */
	private void checkStatisticsAndUpdateParameters(boolean isCheckingDescriptive) {

		List<String> inputFields = new ArrayList<String>();
		for (Integer integer : this.settings.getInputFieldsIndexes()) {
			int index = integer;
			inputFields.add(this.varList.getVar(index).getName());
		}
		boolean isSuccess;
		List<String> filteredVars = new ArrayList<String>();
		List<VarFilteredReason> reasons = new ArrayList<VarFilteredReason>();
		
		List<String> dateVars = new ArrayList<String>();
		dateVars.addAll(checkDateVar(inputFields)) ;
		for (int i = 0; i < dateVars.size(); i++) {
			filteredVars.add(dateVars.get(i));
			reasons.add(VarFilteredReason.DATE_TIME_VAR);
		}
		
		// The first attempt uses the data model's statistics only.
		isSuccess = this.statsInfo.checkStatistics(inputFields, varList,
				this.settings,filteredVars,reasons,false,false);
		if (!isSuccess) {
			
			// Without descriptives output, the pass from init returns quietly so that PREPARE can
			// compute them, while the pass after descriptives fails hard.
			if (this.inputContainer == null) {
				if(isCheckingDescriptive){
					throw new ACException(com.qualara.ac.srf.i18n.Messages.DE_INVALID_STATISTICS_INFORMATION);
				}
				return;
			}
			// this occurs when dm has no statistics
			// we will calculate some statistics by ourselves
			filteredVars.clear();
			// Rebuilt with only the date/time entries, so the retry starts from the same lists as
			// the first check did.
			reasons.clear();
			for(int i=0;i<dateVars.size();i++){
				filteredVars.add(dateVars.get(i));
				reasons.add(VarFilteredReason.DATE_TIME_VAR);
			}
			// Retries with the descriptives container as the statistics source.
			this.statsInfo.setContainer(this.inputContainer);
			isSuccess = this.statsInfo.checkStatistics(inputFields, varList,
					this.settings,filteredVars,reasons,true,true);

			if (!isSuccess) {
				throw new ACException(
						com.qualara.ac.srf.i18n.Messages.DE_INVALID_STATISTICS_INFORMATION);
			}

		} 

		Parameter param = parameters
				.getParameter("selectVariablesByWeightedSampling");
		if ( param != null) {
			BoolParamValue boolValue = (BoolParamValue) param.getValue();
			if (boolValue.getValue()) {

				// Counts inputs whose interestingness is missing or not positive. As soon as the
				// remaining inputs fall below numberOfVariables, weighted sampling is switched off
				// with a warning. E.g. with 10 inputs and numberOfVariables 8, the third bad value
				// leaves 7 and triggers it.
				Map<String, Double> intes = this.statsInfo
						.getAssociationInterestnessIndexes();
				boolean needChangeSetting = false;
				long count = 0;
				for (Map.Entry<String, Double> entry : intes.entrySet()) {
					if (entry.getValue() == null
							|| entry.getValue().doubleValue() <= 0) {
						count++;
						if ((intes.size() - count) < this.settings
								.getNumberOfVariables()) {
							needChangeSetting = true;
							break;
						}
					}
				}

				if (needChangeSetting) {
					this.closeWeightSampling();
					this.warningServ.sendWarningMessage(Messages.INVALID_INTERESTINGNESS_VALUE);
				}

			}
		}


		// if numberOfVariables == 0, let it set to the default number
		param = parameters.getParameter("numberOfVariables");
		if (param != null) {
			IntParamValue intValue = (IntParamValue) param.getValue();
			if (intValue.getValue() == 0) {

				int number = settings.getNumberOfVariables();
				parameters.removeParameter("numberOfVariables");
				parameters.setParameter(Parameter.makeIntParam(
						"numberOfVariables", number));
			}

		}

		this.isStatisticsAvailable = true;
		// updateParameters may rebuild varList and settings, and that has to happen before
		// DataInformation below reads them.
		if (filteredVars.size() > 0) {
			this.updateParameters(filteredVars, reasons);
		}
	
		this.manager.getSharedInfo().setDEStatsInfo(this.statsInfo);
		this.dataInfo = new DataInformation(this.statsInfo, this.varList, this.settings);
		this.dataInfo.parse();
	}
	
	/**
	 * Returns the names of inputs whose variable is date/time, in input order.
	 */
	private Collection<? extends String> checkDateVar(List<String> inputFields) {
		List<String> dateVars = new ArrayList<String>();
		for(String var:inputFields){
			if(this.varList.getVar(var).isDateTime()){
				dateVars.add(var);
			}
		}
		return dateVars;
	}

	/**
	 * Rewrites the parameter as false only if it is present; otherwise nothing changes.
	 */
	private void closeWeightSampling() {
		ParamParser parser = ParamParser.getParser(parameters);
		if (parser.hasParam("selectVariablesByWeightedSampling")) {
			parameters.removeParameter("selectVariablesByWeightedSampling");
			parameters
					.setParameter(Parameter.makeBoolParam(
							"selectVariablesByWeightedSampling", false));
		}
	}

	/**
	 * Removes filtered fields from inputFieldList and from the weight-field parameters, sending
	 * one warning per removed input. filteredVars and reasons are parallel lists matched by index.
	 * Any change rebuilds varList and settings and pushes both into the manager, and it throws
	 * when no input remains.
	 */
	private void updateParameters(List<String> filteredVars,
			List<VarFilteredReason> reasons) {

		boolean isUpdate = false;
		ParamParser parser = ParamParser.getParser(parameters);

		List<String> inputFieldList = parser.getStringList("inputFieldList");

		// Blank entries are dropped so they neither count as inputs nor hide an otherwise empty
		// list.
		for (Iterator<String> iter = inputFieldList.iterator(); iter.hasNext();) {
			String fieldName = iter.next();
			if (fieldName.trim().isEmpty()) {
				iter.remove();
			}

		}

		// An empty list means the inputs came from defaults, so the names are materialised from
		// settings to give the filter something to remove.
		if (inputFieldList.size() == 0) {
			List<Integer> inputs = this.settings.getInputFieldsIndexes();
			Variable var;
			for (int i : inputs) {
				var = this.varList.getVar(i);

				inputFieldList.add(var.getName());
			}

		}

		// index advances in step with filteredVars so that each warning quotes its own reason.
		int index = 0;
		for (String filter : filteredVars) {
			if (inputFieldList.contains(filter)) {
				inputFieldList.remove(filter);
				this.warningServ.sendWarningMessage(
						Messages.VAR_FILTERED,
						filter,
						reasons.get(index).toString());
				isUpdate = true;
			}
			index++;
		}

		if (isUpdate) {
			parameters.removeParameter("inputFieldList");

			StringParamValue[] paramIter = new StringParamValue[inputFieldList
					.size()];

			for (int i = 0; i < inputFieldList.size(); i++) {
				paramIter[i] = new StringParamValue(inputFieldList.get(i));
			}

			if (paramIter.length == 0) {
				throw new ACException(Messages.SRF_NO_INVALID_INPUT);
			}

			parameters.setParameter(new Parameter("inputFieldList",
					new ListParamValue(paramIter)));

		}

		// A filtered weight field is removed outright; an absent or unfiltered name leaves the
		// parameter alone.
		String frequencyWeightField = parser.getString("frequencyWeightField");
		if (filteredVars.contains(frequencyWeightField)) {
			isUpdate = true;
			parameters.removeParameter("frequencyWeightField");
		}

		String regressionWeightField = parser
				.getString("regressionWeightField");
		if (filteredVars.contains(regressionWeightField)) {
			isUpdate = true;
			parameters.removeParameter("regressionWeightField");
		}

		// Rebuilding keeps varList, settings and the manager consistent with the edited
		// parameters.
		if (isUpdate) {

			this.varList = VarListHelper.createVarList(this.dataModel,
					this.parameters);
			this.settings = new SRFSettings(this.parameters, this.varList);
			this.manager.setSettings(this.settings);
			this.manager.setVarList(this.varList);
		}

	}
	
	public StatsInfo getStatsInfo() {
		return this.statsInfo;
	}
	

	/*
	 * Reads the task parallel mapper results: evaluation results, count
	 * statistics and grown trees.
	 */
	private int postAnalyseSmartTreeGrow(RecordIterator iter,List<RFTree> nFinishTrees) {
		// Only records whose first field is opaque are decoded. The return value counts the parts
		// that carried evaluations or trees.
		int resultCount = 0;
		boolean isStop = false;
		while (iter.hasNext()) {
			Record record = iter.next();
			DataVal val = record.getField(0);
			if (DataVal.DataType.OPAQUE == val.getDataType()) {
				ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
				
				if(log.isEnabledFor(Level.INFO)){
					log.info("Buffer size of shared data in mapper: "+byteBuff.array().length);
				}
				
				ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
				DataInput input = new DataInputStream(inStream);
				SmartTreeGrowMapperResult result = new SmartTreeGrowMapperResult();
				try {
					result.readObject(input);
					List<RFTree> resultTrees = result.getTrees();
					
					List<MEResult> meResult =  result.getEvaluations();
					
					CountStatistics countStat = result.getCountStats();
					// An evaluation commits reached trees to the model. When the stop rule fires,
					// the first accTreeIndex reached trees join the model and the model size is
					// recorded. All remaining trees are then dropped, and the last accepted tree
					// goes back to the reached list for an evaluation-only round. E.g. with
					// accTreeIndex 3, trees 0 to 2 join and tree 2 returns. An index beyond the
					// results throws.
					if(meResult!=null && meResult.size()>0){
						
						resultCount+=1;
						isStop = this.checkStopRule6(meResult, this.newReachedTrees);
						if(this.meOnlyJob){
							isStop = false;
						}
						
						if(isStop){
							this.meOnlyJob = true;

							if(this.stopRule.getAccTreeIndex() < meResult.size()){
							this.manager.getSharedInfo().addMEResult(meResult.get(this.stopRule.getAccTreeIndex()),false);
							for(int i=0;i<this.stopRule.getAccTreeIndex();i++){
								this.inModelTrees.add(this.newReachedTrees.get(i));
							}
							manager.getSharedInfo().addModeSize(this.inModelTrees.size());
							this.newReachedTrees.clear();
							this.trees.clear();
							RFTree last = this.inModelTrees.remove(this.inModelTrees.size()-1);
							this.newReachedTrees.add(last);
							
							
							if(log.isEnabledFor(Level.INFO)){
								log.info("ME only task!");
							}
							//trees should be empty now.
							return resultCount;
						}
						else{
							throw new ACException(ACMessages.INTERNAL_ERROR);
						}
							
						}else{
							// After a stop, the next evaluation commits the pending tree with the
							// flag true and records no model size. Otherwise the newest result is
							// committed, the model size is recorded, and stepwise mode marks the
							// round as interim.
							if(this.meOnlyJob){
							this.manager.getSharedInfo().addMEResult(meResult.get(meResult.size()-1),true);
							this.inModelTrees.addAll(this.newReachedTrees);
							this.newReachedTrees.clear();
							}else{
							this.manager.getSharedInfo().addMEResult(meResult.get(meResult.size()-1),false);
							this.inModelTrees.addAll(this.newReachedTrees);
							manager.getSharedInfo().addModeSize(this.inModelTrees.size());
							this.newReachedTrees.clear();
							this.isIntermediate = this.settings.isStepwise();
							}
						}
						
						this.manager.setModels(this.inModelTrees);
					}
					
					if(countStat!=null){
						this.manager.getSharedInfo().setTotalCount(countStat.getTotalCount());
						this.manager.getSharedInfo().setTotalFrequencyCount(countStat.getTotalFreq());
						// Dropped figures are total minus valid, e.g. 1000 total cases with 950
						// valid gives 50 dropped.
						this.manager.getSharedInfo().setDroppedCount(countStat.getTotalCount() - countStat.getValidCount());
						this.manager.getSharedInfo().setDroppedFreq(countStat.getTotalFreq() - countStat.getValidFreq());
						this.manager.getSharedInfo().setBadWeightCount(countStat.getBadWeight());
					}
					
					// Finished trees are only collected here; postAnalyze merges and sorts them.
					if(resultTrees!=null && resultTrees.size() > 0){
						resultCount+=1;
						nFinishTrees.addAll(resultTrees);
					}
				
				} catch (IOException e) {
					throw new ACException(e, ACMessages.INTERNAL_ERROR);
				}

			}
		}
		return resultCount;
	}

	/**
	 * Decodes reducer results and commits evaluations as the task-parallel path does, also pushing
	 * them onto evaluationResults. It copies grown nodes into the matching in-process trees and
	 * then sorts those trees into reached or still-to-grow. Returns the number of parts that
	 * carried evaluations or nodes.
	 */
	private int postAnalyseNormalTreeGrow(RecordIterator iter) {
		iter = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(iter);
		boolean isStop = false;
		int resultCount = 0;
		
		while (iter.hasNext()) {
			 Record record = iter.next();
			 NormalTreeGrowReducerResult redResult = ACSerializationUtils.readObject(NormalTreeGrowReducerResult.class, record);
			 
			if(redResult.getCountStat()!=null){
				CountStatistics countStat = redResult.getCountStat();
				this.manager.getSharedInfo().setTotalCount(countStat.getTotalCount());
				this.manager.getSharedInfo().setTotalFrequencyCount(countStat.getTotalFreq());
				this.manager.getSharedInfo().setDroppedCount(countStat.getTotalCount() - countStat.getValidCount());
				this.manager.getSharedInfo().setDroppedFreq(countStat.getTotalFreq() - countStat.getValidFreq());
				this.manager.getSharedInfo().setBadWeightCount(countStat.getBadWeight());
			}
			if(redResult.getEvaluationResult()!=null && redResult.getEvaluationResult().size() > 0){
				resultCount+=1;
				if(log.isEnabledFor(Level.INFO)){
					log.info("MEResult in controller:"+resultCount+ "- "+redResult.getEvaluationResult().size());
				}
				isStop = this.checkStopRule6(redResult.getEvaluationResult(), this.newReachedTrees);
				if(this.meOnlyJob){
					isStop = false;
				}
				// On a stop, the first accTreeIndex results and trees are kept. The loop then
				// breaks, so later records are not read and the sorting step after the loop is
				// skipped.
				if(isStop){
					this.meOnlyJob = true;

					if(this.stopRule.getAccTreeIndex() < redResult.getEvaluationResult().size()){
					this.manager.getSharedInfo().addMEResult(redResult.getEvaluationResult().get(this.stopRule.getAccTreeIndex()),false);
					for(int i=0;i<this.stopRule.getAccTreeIndex();i++){
						this.evaluationResults.push(redResult.getEvaluationResult().get(i));
						this.inModelTrees.add(this.newReachedTrees.get(i));
					}
					
					this.manager.getSharedInfo().addModeSize(this.inModelTrees.size());
					this.newReachedTrees.clear();
					this.trees.clear();
					RFTree last = this.inModelTrees.remove(this.inModelTrees.size()-1);
					this.newReachedTrees.add(last);
					
					
					if(log.isEnabledFor(Level.INFO)){
						log.info("ME only task!");
					}
					//trees should be empty here.
					break;
				}else{
					throw new ACException(ACMessages.INTERNAL_ERROR);
				}
				}else{
					if(this.meOnlyJob){
					this.manager.getSharedInfo().addMEResult(redResult.getEvaluationResult().get(redResult.getEvaluationResult().size()-1),true);
					this.inModelTrees.addAll(this.newReachedTrees);
					this.newReachedTrees.clear();
					}else{
					this.manager.getSharedInfo().addMEResult(redResult.getEvaluationResult().get(redResult.getEvaluationResult().size()-1),false);
					this.isIntermediate = this.settings.isStepwise();
					for(int i=0;i<redResult.getEvaluationResult().size();i++){
						this.evaluationResults.push(redResult.getEvaluationResult().get(i));
					}
					this.inModelTrees.addAll(this.newReachedTrees);
					this.manager.getSharedInfo().addModeSize(this.inModelTrees.size());
					this.newReachedTrees.clear();
					}
				}
				
				this.manager.setModels(this.inModelTrees);
			}
			
			// Grown nodes are matched to the tree's last grown level by node ID and copied in
			// place; a node without a match leaves its counterpart unchanged. The target
			// distribution is taken only while still unset.
			Map<Integer, RFTreeNode> nodes = redResult.getGrowedNodes();
			if(nodes!=null){
			
				resultCount+=1;
				int id = redResult.getTreeID();
				RFTree tree = this.inProcessTrees.get(id);
				if(tree!=null){
					if(tree.getTargetDist() == null){
						tree.setTargetDist(redResult.getTargetDist());
					}
					RFTreeNode gnode;
					RFTreeNode node;
					List <RFTreeNode> growNode = tree.getLastGrowLevel();
					for(int i=0;i<growNode.size();i++){
						gnode = growNode.get(i);
						node = nodes.get(gnode.getNodeID());
						if(node!=null){
							gnode.copyContentFromOther(node);
						}
						
					}
				}
			}

		}
		
		// Each in-process tree is tested on its root by a fresh StopRule. Accepted trees wait for
		// evaluation and the rest go back on the stack. Sorting by ID first means the highest ID
		// is pushed last and is grown first next time.
		if(!isStop && this.inProcessTrees.size() > 0){

			StopRule stopRule = new StopRule();
			RFTree tree;
			List<RFTree> tempTree = new ArrayList<RFTree>();
			for(Map.Entry<Integer, RFTree> entry:this.inProcessTrees.entrySet()){
				tree = entry.getValue();
				tempTree.add(tree);
			}
			
			this.inProcessTrees.clear();
			
			int size = tempTree.size();
			for(SortWithID(tempTree);size>0;size--){
				tree = tempTree.remove(0);
				// The first tree's case count fills dataInfo when no total case count was known.
				if(this.dataInfo.getTotalCase()==0){
					this.dataInfo.setTotalCase(tree.getTotalCaseCount());
				}
				boolean accept = stopRule.acceptStop(tree.getRoot(), null,this.settings);
				
				if(accept){

					this.newReachedTrees.add(tree);
					
				}else{

					this.trees.push(tree);
					
				}
				
			}
			SortWithID(this.newReachedTrees);
		}

		return resultCount;
	}

	/**
	 * Builds the shared data for the current job and, as side effects, updates the sizing
	 * parameters or picks the trees for the next data-parallel job. Returns null for PREPARE and
	 * GETENV.
	 */
	private ACSerializable generateMapSharedData() {

		ACSerializable result = null;
		
		switch (this.jobType) {
		case PREPARE:
			
			// Reached only when PREPARE is actually planned, that is when statistics were not
			// ready at init; otherwise the node budget from settings remains.
			this.maxAllowNodesInMapper = this.computeMaxGrowNodes();
			
			parameters.removeParameter("sizeOfDataForInMemoryBuilding");
			
			long imRecordCount = this.maxCaseForInmemoryBuild();
			
			parameters.setParameter(Parameter.makeIntParam("sizeOfDataForInMemoryBuilding", imRecordCount));
			
			settings.setSizeOfDataForInMemoryBuilding(imRecordCount);
			
			break;
		case SMARTTREEGROW:

			// The flag tells the plan whether any fed-back containers from an earlier round exist.
			SmartTreeGrowSharedData shD = new SmartTreeGrowSharedData(this.dataInfo,this.mapperInputContainers != null && this.mapperInputContainers.size() !=0);
			result = shD;
			break;
		case TREEGROW:

			List<RFTree> growTree = getGrowTrees(this.trees, this.maxAllowNodesInMapper);

			if(this.inProcessTrees == null){
				this.inProcessTrees = new HashMap<Integer, RFTree>();
			}
			// Only the trees picked for this job stay registered, so reducer results for any other
			// ID are ignored.
			this.inProcessTrees.clear();
			for(int i=0;i<growTree.size();i++){
				this.inProcessTrees.put(growTree.get(i).id(), growTree.get(i));
			}
			
			if (growTree.size() > 0) {
				// Reached trees are sent for evaluation once at least stepSize have accumulated.
				// Without the accuracy stop rule, all but the highest-ID reached tree are moved
				// into the model first. E.g. 4 reached trees with stepSize 3 moves 3 and leaves 1
				// to evaluate.
				if(this.settings.isUseStopRuleForAccuracryTag() || this.settings.isStepwise()){
					if(this.newReachedTrees.size() >= this.settings.getStepSize() ){
						this.SortWithID(this.newReachedTrees);
						if(!this.settings.isUseStopRuleForAccuracryTag() && this.newReachedTrees.size() > 1){
							int moveSize = this.newReachedTrees.size();
							for(int i=1;i<moveSize;i++){
								this.inModelTrees.add(this.newReachedTrees.remove(0));
							}
						}
						result = new NormalTreeGrowSharedData(this.dataInfo, growTree,
								this.inModelTrees , this.newReachedTrees);
					}else{
						result = new NormalTreeGrowSharedData(this.dataInfo, growTree,
								null, null);
					}
				}
				else{
					result = new NormalTreeGrowSharedData(this.dataInfo, growTree,
							null, null);
				}
			}else{

				// With nothing left to grow, every reached tree is sent whatever the stepSize.
				this.SortWithID(this.newReachedTrees);
				if(!this.settings.isUseStopRuleForAccuracryTag() && this.newReachedTrees.size() > 1){
					int moveSize = this.newReachedTrees.size();
					for(int i=1;i<moveSize;i++){
						this.inModelTrees.add(this.newReachedTrees.remove(0));
					}
				}
				
				result = new NormalTreeGrowSharedData(this.dataInfo, growTree,
						this.inModelTrees , this.newReachedTrees);
			}
			
			((NormalTreeGrowSharedData)result).setVarList(this.varList);
			
			// Logs the sizes of the three tree lists the shared data exposes, counting null as
			// zero.
			NormalTreeGrowSharedData shad = ((NormalTreeGrowSharedData)result);
			int modelTSize = shad.getModelTrees() == null?0:shad.getModelTrees().size();
			int inMTSize = shad.getBaseEvaluationTrees()==null?0:shad.getBaseEvaluationTrees().size();
			int nTSize = shad.getFreshEvaluationTrees() == null?0:shad.getFreshEvaluationTrees().size();
			
			StringBuffer buf = new StringBuffer();
			buf.append("Plan Contains --  modelTree:");
			buf.append(modelTSize);
			buf.append("; inModelTree:");
			buf.append(inMTSize);
			buf.append("; freshTree:");
			buf.append(nTSize);
			
			if(log.isEnabledFor(Level.INFO)){
				log.info(buf.toString());
			}
			

			break;
		}

		return result;
	}

	/**
	 * Pops trees until the nodes of their last grown levels exceed allowNodes. The first tree is
	 * always taken, even if it alone is over budget, and the tree that breaks the budget is pushed
	 * back. Trees with no nodes to expand move to newReachedTrees. E.g. a budget of 100 with trees
	 * of 60, 30 and 20 nodes takes the first two and returns the third.
	 */
	private List<RFTree> getGrowTrees(Stack<RFTree> allTrees, long allowNodes) {

		List<RFTree> mTrees = new ArrayList<RFTree>();
		RFTree tree;

		int curCount = 0;
		while (allTrees.size() > 0) {
			tree = allTrees.pop();
			List<RFTreeNode> nodes = tree.getLastGrowLevel();
			
			if(nodes == null || nodes.size() <= 0){

				this.newReachedTrees.add(tree);
				continue;
			}
			
			// The running count already includes the tree under test, so the budget check covers
			// it.
			curCount += tree.getLastGrowLevel().size();
			if (mTrees.size() == 0) {
				mTrees.add(tree);
				continue;
			} else {

				if (curCount > allowNodes) {
					allTrees.push(tree);
					break;
				} else {
					mTrees.add(tree);
				}	
			}	
		}
		
		if(log.isEnabledFor(Level.INFO)){
			log.info("Step grow tree size:"+mTrees.size());
		}
		
		return mTrees;
	}

	/**
	 * Passes the accuracy of each evaluation result, in list order, to the shared stop rule, and
	 * returns false whenever the accuracy stop rule is off. After a true result, callers read the
	 * cut-off position from stopRule.
	 */
	private boolean checkStopRule6(List<MEResult> list,
			List<RFTree> nReachedTrees) {
		

		
		if (!settings.isUseStopRuleForAccuracryTag()) {
			return false;
		}
		
		ArrayList<Double> accList = new ArrayList<Double>();
		double acc ;
		for(int i=0;i<list.size();i++){
			acc = list.get(i).getEvaluationMeasure().getAcc();
			accList.add(acc);
		}
		
		boolean ret = this.stopRule.acceptStop(this.settings, accList);
		return ret;
	}

	/**
	 * Sorts in place, in ascending order of tree ID.
	 */
	private void SortWithID(List<RFTree> trees){
		Collections.sort(trees
				, new TreeComparator());
	}
	

	class TreeComparator implements Comparator<RFTree> {

		   public String copyright() { return "Copyright Example Corp. 2011"; }

		   
		   /**
		    * Implementation of Comparator.compare()
		    */
		   @Override
		   public int compare(RFTree object1, RFTree object2) {
		      // Subtracting in this order gives ascending IDs.
		      return object1.id()-object2.id();
		   }
	}

	/**
	 * Number of nodes that fit in the configured memory, e.g. 512 MB is 536870912 bytes, and at
	 * 4096 bytes per node that allows 131072 nodes. The per-node estimate also fills targetCatNum
	 * and maxBins.
	 */
	private long computeMaxGrowNodes() {

		// The long literals keep the MB-to-bytes product from overflowing int.
		long maxAllowMemBytes = settings.getMemorySizeForUseMB()*1024L*1024L;
		long oneNodeMem = this.maxMemoryForOneNodeStatistics();
		return maxAllowMemBytes / oneNodeMem;
		
	}


	private long maxMemoryForOneNode() {
		long ret = 0;
		ret += RFTreeNode.memBytes(this.targetCatNum, this.maxBins);
		return ret;
	}

	
	/**
	 * Number of records that fit in the in-memory build budget at 8 bytes per value. The values
	 * per record are the inputs, each weight field present, and one more that is always counted.
	 * E.g. 64 MB with 10 inputs and a frequency weight gives 12 values, or 96 bytes, so 67108864 /
	 * 96 = 699050 records.
	 */
	private long maxCaseForInmemoryBuild(){
		long ret =0;
		long varCount = 0;
		if(this.settings.getFrequencyWeightFieldIndex() >= 0){
			varCount ++ ;
		}
		
		if( this.settings.getRegressionWeightFieldsIndex() >= 0 ){
			varCount ++;
		}
		
		varCount ++;
		
		if(this.settings.getInputFieldsIndexes()!=null){
			varCount += this.settings.getInputFieldsIndexes().size();
		}
		
		long inmemByte = this.settings.getMemoryForInMemoryBuildMB() * 1024L * 1024L;
		
		ret = (inmemByte/(varCount * 8));
		
		return ret;
	}
	
	/**
	 * Split-statistics memory for one node. Continuous inputs use numberOfBins + 1 bins and the
	 * others use their category count. A categorical target sizes through ClsSplitStatistics with
	 * its category count; otherwise RegSplitStatistics is used and targetCatNum is 1.
	 */
	private long maxMemoryForOneNodeStatistics() {
		long ret = 0;
		List<Long> sizes;
		boolean targetIsCat = this.varList.getVar(this.settings.getTargetFieldIndex()).isCategorical();
		if(targetIsCat){
			this.targetCatNum = this.varList.getVar(this.settings.getTargetFieldIndex()).getEncoder().getNumOfCategories();
		}else{
			this.targetCatNum = 1;
		}
		sizes = new ArrayList<Long>();
		
		for (int i = 0; i < this.settings.getInputFieldsIndexes().size(); i++) {
			Variable var = this.varList.getVar(this.settings
					.getInputFieldsIndexes().get(i));
			int binCount = this.settings.getNumberOfBins() + 1;
			if (!var.isContinuous()) {
				binCount = var.getEncoder().getNumOfCategories();
			}
			
			if(binCount> this.maxBins ){
				this.maxBins = binCount; 
			}
			
			if(targetIsCat){
				sizes.add(ClsSplitStatistics.memBytes(false, this.targetCatNum, binCount));
			}else{
				sizes.add(RegSplitStatistics.memBytes(false, binCount));
			}
			
		}

		
		// Ascending sort, so the loop sums the numberOfVariables largest sizes from the end. E.g.
		// 100, 400 and 250 with numberOfVariables 2 gives 650, and with 5 the guard stops after
		// all three, giving 750.
		Collections.sort(sizes);
		for (int i = 0; i < this.settings.getNumberOfVariables(); i++) {
			if(sizes.size()-i-1>=0){
				ret += sizes.get(sizes.size() - i - 1);
			}
			
		}

		return ret;
	}

	
	
	@SuppressWarnings("unused")
	private boolean needTaskParallel(int maxTaskParallelMemoryMb,DataInformation dataInfo,SRFSettings setting){


		if(dataInfo.getTotalCase() == 0){
			return false;
		}
		
		long maxBytes = maxTaskParallelMemoryMb * 1024 * 1024;
		
		int varCount = 0;
		varCount += setting.getInputFieldsIndexes().size();
		if(setting.getFrequencyWeightFieldIndex() >=0 ){
			varCount ++;
		}
		if(setting.getRegressionWeightFieldsIndex() >=0){
			varCount ++;
		}
		
		varCount ++;
		
		long caseCount = dataInfo.getTotalCase();
		
		long totalByte =  varCount * 8 * caseCount;
		
		this.totalByte = totalByte;
		return totalByte <= maxBytes;
	}
	
	
	
}
