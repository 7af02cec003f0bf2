/*
 * Runs an association rule search as a series of map-reduce passes. Each pass moves through the
 * same cycle: getExecutionPlan builds a plan for the model's current level, postAnalyze reads the
 * reducer records back into the model, and checkingForNextLevel decides whether another pass is
 * needed. When the level search ends and location settings are present, one more pass collects geo
 * information for the top rules, and its event ids become the director results. The doMore,
 * beginCollectingGeoInfo and mrJob fields hold this state between calls. setDataModel must run
 * before init, because init builds the variable list and the taxonomy from the data model; once
 * doMore is false, getContainerChannel exports the PMML and StatXML outputs.
 */
package com.qualara.ac.association.wrapper;

import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.ACMRJobsLog;
import com.qualara.ac.acbase.ContainerUtils;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.association.datasources.ARTransactionHelper;
import com.qualara.ac.association.dictionary.AssociationRule;
import com.qualara.ac.association.dictionary.ExtractUniqItems;
import com.qualara.ac.association.dictionary.ItemSet;
import com.qualara.ac.association.dictionary.SetDictionary;
import com.qualara.ac.association.mapreduce.ARMapperState;
import com.qualara.ac.association.mapreduce.ARReducerResult;
import com.qualara.ac.association.mapreduce.ARReducerState;
import com.qualara.ac.association.mapreduce.GeoInfoMRResult;
import com.qualara.ac.association.mapreduce.GeoInfoMapperState;
import com.qualara.ac.association.mapreduce.MapReduceJob;
import com.qualara.ac.association.mapreduce.RuleGeoInfo;
import com.qualara.ac.association.output.ARPMMLExporter;
import com.qualara.ac.association.output.ARStatXMLExporter;
import com.qualara.ac.association.output.OutputStats;
import com.qualara.ac.association.record.GSARRecord;
import com.qualara.ac.association.settings.AprioriSettings;
import com.qualara.ac.association.settings.ParametersParser;
import com.qualara.ac.association.settings.SupportedParameters;
import com.qualara.ac.star.i18n.Messages;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.i18n.LocMsgId;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Acts as a state machine over repeated framework calls: doMore keeps iterations going, and
 * beginCollectingGeoInfo switches the plan and result handling from level search to geo
 * collection.
 */
public class StarIterativeExecutionDirector implements IterativeExecutionDirector, ContainerProducerDirector, ContainerConsumerDirector, DataModelConsumer {
	private static final Logger log = Logger.getLogger(StarIterativeExecutionDirector.class);;
	
	/**
	 * Set in init; its container service and message service are used only when the final outputs
	 * are built.
	 */
	private DirectorContext context = null;
	/**
	 * A mutable copy of the incoming parameters, so each plan can be given the JobType and
	 * ActualNumOfReducers values set here.
	 */
	private MutableParameters parameters = null;
	private DataModel dataModel = null;
	private VarList varList = null;
	private AprioriSettings settings = null;
	/**
	 * Keeps the current level, the itemset dictionary, the rules and the output statistics across
	 * every iteration.
	 */
	private StarModel model = null;
	
	/**
	 * The plan most recently built by getExecutionPlan, replaced on every call.
	 */
	private DataParallelPlan starPlan = null;
	/**
	 * Filled only by getContainerChannel: a PMML container when rules exist, then always a StatXML
	 * container.
	 */
	private List<ReadableContainer> outputContainers = new ArrayList<>();
	
	/**
	 * getExecutionPlan starts a job entry under mrJob's name, postAnalyze closes it, and finished
	 * dumps the log once the run ends.
	 */
	private ACMRJobsLog acLog = new ACMRJobsLog();
	
	/**
	 * Changed to COLLECT_GEO_INFO when the geo pass begins, so the job log records which kind of
	 * pass ran.
	 */
	private MapReduceJob mrJob = MapReduceJob.GSAR_MODELBUILDING;
	
	/**
	 * startTime is set in init; endTime is computed only when debug logging is on.
	 */
	private long startTime = 0;
	private long endTime = 0;
	/**
	 * Stays true while another map-reduce pass is needed; it becomes false after a geo pass is
	 * digested, or when the model needs no next level and no geo pass applies.
	 */
	private boolean doMore = true;
	
	/**
	 * Once set to true by checkingForNextLevel it is never reset, so every later plan and digest
	 * uses the geo path.
	 */
	private boolean beginCollectingGeoInfo = false;
	
	/**
	 * Receives every container delivered through setContainers.
	 */
	private List<ReadableContainer> vInputContainers = new ArrayList<>();
	
	/**
	 * Taken from the settings in init; used at level 0 and whenever reducer count management is
	 * off.
	 */
	private int expectedNumOfReducers = 1;
	
	/**
	 * Warnings are gathered as a set, so each message id is sent only once at the end; the
	 * excluded field names and reasons are passed to the parser and later to the StatXML exporter.
	 */
	HashSet<LocMsgId> warningMessages = new HashSet<>();
	ArrayList<String> excludedFields = new ArrayList<>();
	ArrayList<LocMsgId> excludedReasons = new ArrayList<>();
	
	/**
	 * These fields are built together in createDirectorResults and serve the single event-id
	 * output channel.
	 */
	private ArrayList<Long> gsarEventIds = null;
	private RecordIterator gsarRecordIterator = null;
	private RecordChannel gsarRecordChannel = null;
	private VarList gsarOutputVarList = null;
	private DataModel gsarOutputDataModel = null;
	/**
	 * Rebuilt for each level 1 reducer record and set back to null once handed to the model.
	 */
	Vector<AssociationRule> oneItemRules = null;
	/**
	 * Maps each item above the support ceiling that became a one-item rule to its count; it is
	 * created once, keeps entries from every record, and is passed to the PMML exporter.
	 */
	HashMap<Integer, Integer> freqItems = null;

	/**
	 * -1 means the capacity parameter has not been read yet.
	 */
	private int reduceTaskCapacity = -1;
	
	@Override
	public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor(
				"star",
				"star",
				"Director of star",
				SupportedParameters.getSupportedParameters());
	}

	/**
	 * Wraps the parameters, builds the variable list, parses the settings and creates the model;
	 * it relies on dataModel already being set.
	 */
	@Override
	public void init(Parameters parameters, DirectorContext context) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("[star director] init() Enter");
		}
		startTime = System.currentTimeMillis();

		this.parameters = new MutableParameters(parameters);
		this.context = context;
		
		varList = VarListHelper.createVarList(dataModel, this.parameters);
		settings = new AprioriSettings();
		ParametersParser paramParser = new ParametersParser(warningMessages, excludedFields, excludedReasons);
		// The parser fills settings and may add to the warning and exclusion lists shared with the
		// exporters.
		paramParser.parse(parameters, varList, settings);
		expectedNumOfReducers = settings.getNumOfReducers();
		model = new StarModel(settings, varList, warningMessages);
		
		// The taxonomy is built only when the data model has a meta graph under the empty name.
		if (dataModel.getMetaGraph("") != null) {
			model.createTaxonomy(dataModel.getMetaGraph(""));
		}

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("[star director] init() Exit");
		}
	}

	/**
	 * Builds either a level-search plan or a geo collection plan, chosen by
	 * beginCollectingGeoInfo, and stores it in starPlan.
	 */
	@Override
	public ExecutionPlan getExecutionPlan() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("[star director] getExecutionPlan() Enter");
		}
		
		acLog.startMRJob(mrJob.toString());	
		if (!beginCollectingGeoInfo) {
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("[star director] Create executin plan for iterative layer search");
			
			parameters.setParameter(Parameter.makeStringParam("JobType", "ModelBuilding"));
			
			// Stays at 1 unless reducer count management is on.
			int optimalNumOfReducers = 1;
			
			ARMapperState mapState = new ARMapperState();
			// Level 0 passes no set list to the mappers; level 1 passes the last level's frequent
			// sets; higher levels pass either candidate sets or frequent sets, depending on the
			// candidate flag.
			int level = model.getLevel(); 
			if (level == 0) {
				// At level 0 the ActualNumOfReducers parameter is set even when reducer count
				// management is off.
				parameters.setParameter(Parameter.makeIntParam("ActualNumOfReducers", expectedNumOfReducers));
				if (settings.getFlagOfManageRN()) {
					optimalNumOfReducers = expectedNumOfReducers;
				}
				
			} else if (level == 1) {
				HashSet<ItemSet> lastlevelFrqSets = model.getFreqItemsetsFromLastLevel();
				mapState.setSetList(lastlevelFrqSets);
				
				if (settings.getFlagOfManageRN()) {
					// Integer division plus one asks for at least one reducer per CN sets; for
					// example, 250 sets with CN 100 give 250/100+1 = 3, and computeNumOfReducers
					// then limits this by the capacity.
					optimalNumOfReducers = computeNumOfReducers((lastlevelFrqSets.size() / settings.getCN()) + 1);
					parameters.setParameter(Parameter.makeIntParam("ActualNumOfReducers", optimalNumOfReducers));
				}
				
			} else if (level > 1) {
				if (settings.getFlagOfUseCandidateItemSets()) {
					HashSet<ItemSet> nextlevelCandidateSets = model.getCandidateItemSets4NextLevel();
					mapState.setSetList(nextlevelCandidateSets);
					
					if (settings.getFlagOfManageRN()) {
						optimalNumOfReducers = computeNumOfReducers((nextlevelCandidateSets.size() / settings.getCN()) + 1);
						parameters.setParameter(Parameter.makeIntParam("ActualNumOfReducers", optimalNumOfReducers));
					}
				} else {
					HashSet<ItemSet> lastlevelFrqSets = model.getFreqItemsetsFromLastLevel();
					mapState.setSetList(lastlevelFrqSets);
					
					if (settings.getFlagOfManageRN()) {
						optimalNumOfReducers = computeNumOfReducers((lastlevelFrqSets.size() / settings.getCN()) + 1);
						parameters.setParameter(Parameter.makeIntParam("ActualNumOfReducers", optimalNumOfReducers));
					}
				}
			}
			// The level is set on the mapper state in every branch, including level 0 where no set
			// list is given.
			mapState.setLevel(level);
			
			ARReducerState redState = model.produceReducerState();

			StarIterativeMRPlan plan = new StarIterativeMRPlan(parameters);
			plan.setMappperState(mapState);
			plan.setReducerState(redState);
			
			// With management off, the plan always uses the configured count, even though the
			// set-list branches did not touch ActualNumOfReducers.
			if (settings.getFlagOfManageRN()) {
				plan.setNumOfReducers(optimalNumOfReducers);
			} else {
				plan.setNumOfReducers(expectedNumOfReducers);
			}
			starPlan = plan;

		} else {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("[star director] Create execution plan for collecting geo info");
			}

			// The geo plan sends only the top rules to the mappers; no reducer state or reducer
			// count is set on it here.
			parameters.setParameter(Parameter.makeStringParam("JobType", "GeoInfoCollection"));
			StarGeoInfoMRPlan plan = new StarGeoInfoMRPlan(parameters);
			
			// The rules are limited by the MaxNRules4Map setting, which checkingForNextLevel
			// requires to be positive before this branch can run.
			int nTop = settings.getMaxNRules4Map();
			List<AssociationRule> topRules = model.getTopRules(nTop);
			GeoInfoMapperState mapState = new GeoInfoMapperState();
			mapState.setRules(topRules);
			
			plan.setMappperState(mapState);
			
			starPlan = plan;
		}
		
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("[star director] getExecutionPlan() Exit");
		}
		
		return starPlan;
	}

	/**
	 * Reads the reducer output of the pass that just ran, updates the model, decides whether to
	 * continue, and returns director results only after the final geo pass.
	 */
	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults executionResults) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("[star director] postAnalyze() Enter");
		}
		
		try {
			acLog.endOfMRComputation();
	
			RecordIterator reducerResultIterator = null;
			
			// Only the first result is read; the whole reducer output is expected on its record
			// channel.
			Iterator<DirectorExecutionResults.Result> it = executionResults.iterator();
			
			if (it.hasNext()) {
				DirectorExecutionResults.Result result = it.next();
				reducerResultIterator = result.asRecordChannel().getRecordIterator();
			} else {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("no reducer result in postAnalyze()");
				}
				// An empty result set is an error, not an empty level.
				throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
			}
			
			// Digesting must come before the next-level check, because that check reads the level,
			// transaction count and rules the digest has just updated.
			digestResults(reducerResultIterator);

			checkingForNextLevel();
	
			acLog.endOfContoller();
	
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("[star director] postAnalyze() Exit");
			}
			
			// director results are only produced once geo info collection is done and an event location id is set
			if (doMore || settings.getMetadataSettings().getEventLocationIdVar() == -1) {
				return null;
				
			} else {
				DirectorExecutionResults directorResult = createDirectorResults();
				return directorResult;
			}
			
		} catch (ACException e) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Error occured while post analyzing: " + e);
			}
			throw e;
		} catch (Exception e) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Unknown error occured while post analyzing: " + e);
			}
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	/**
	 * Returns null while iterations remain; once doMore is false it exports the outputs, sends the
	 * warnings and returns a channel over the output containers.
	 */
	@Override
	public ContainerChannel getContainerChannel() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("[star director] getContainerChannel()");
		}
		if (!doMore) {
			Vector<AssociationRule> finalRules = model.getRules();
			
			SetDictionary setDict = model.getDictionary();
			int numFrqItemsets = 0;
			// Above level 1, the itemsets of every size from 2 to the current level are counted;
			// otherwise only single items are counted, and the matching "none found" warning is
			// added when there are also no rules.
			if (model.getLevel() > 1) {
				for (int i = 2; i <= model.getLevel(); i++) {
					numFrqItemsets += setDict.countSetsOfSize(i);
				}
				if (numFrqItemsets == 0 && (finalRules == null || finalRules.size() == 0))
					warningMessages.add(Messages.NO_FREQ_ITEMSETS);
			} else {
				numFrqItemsets = setDict.countSetsOfSize(1);
				if (numFrqItemsets == 0 && (finalRules == null || finalRules.size() == 0))
					warningMessages.add(Messages.NO_FREQ_ITEMS);
			}
			
			// With frequent sets present, an empty rule list means the confidence filter removed
			// every rule; otherwise a level below the maximum set length is reported as not
			// reached.
			if ( numFrqItemsets > 0 && finalRules != null ) {
				if (finalRules.size() == 0) {
					warningMessages.add(Messages.NO_RULES_FOR_CONFIDENCE);
				} else if (model.getLevel() < settings.getMaxLengthSet()) {
					warningMessages.add(Messages.MAXSET_NOT_REACHED);
				}
			}
	
			ARPMMLExporter exporter = null;
			// PMML is written only when rules exist; its exporter also supplies the unique items
			// reused for StatXML below.
			if (finalRules.size() > 0) {
				exporter = new ARPMMLExporter(varList,settings,context.getApplicationInfo(),model.getDictionary(),freqItems,finalRules,model.getNTransactions(),model.getTaxonomy4Export());
				Tuple2<WritableContainer, OutputStream> pmmlOutput = ContainerUtils.createPMMLContainer(context.getContainerService());
				exporter.exportPMML(pmmlOutput._2());

				try {
					pmmlOutput._2().close();
					pmmlOutput._1().close();
				} catch (IOException e) {
					throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
				}

				outputContainers.add(pmmlOutput._1().asReadableContainer());
			}
			
			ARStatXMLExporter statxmlExporter = new ARStatXMLExporter(dataModel, varList, parameters, model.getOutputStats(),warningMessages,excludedFields, excludedReasons);
			Tuple2<WritableContainer, OutputStream> statxmlOutput = ContainerUtils.createStatXMLContainer(context.getContainerService());
			// Without rules there is no PMML exporter, so the unique items are extracted from the
			// empty rule list instead.
			if (finalRules.size() > 0) {
				statxmlExporter.exportStatXML(statxmlOutput._2(), exporter.getExtractUniqItems());
			} else {
				ExtractUniqItems extractUniqItems = new ExtractUniqItems(finalRules);
				statxmlExporter.exportStatXML(statxmlOutput._2(), extractUniqItems);
			}

			try {
				statxmlOutput._2().close();
				statxmlOutput._1().close();
			} catch (IOException e) {
				throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
			}
			outputContainers.add(statxmlOutput._1().asReadableContainer());

			// The execution time is measured only when debug logging is enabled.
			if (log.isDebugEnabled()) {
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("[star director] Star analysis job finished!");
				endTime = System.currentTimeMillis();
				long executionTime = endTime - startTime;
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("[star director] Analysis execution time: " + executionTime + " ms");
			}
			
			// Every collected warning is sent once, just before the output channel is returned.
			ACMessageService messageService = new ACMessageService(context.getMessageService());
			for (LocMsgId message : warningMessages) {
				messageService.sendWarningMessage(message);
			}
			
			// All iterators returned by the channel share this one underlying iterator, so the
			// containers can be walked through only once in total.
			final Iterator<ReadableContainer> itc = outputContainers.iterator();
			
			ContainerChannel outputContainerChannel = new ContainerChannel() {
				@Override
				public ContainerIterator getContainerIterator() {
					return new ContainerIterator() {
			
						// Progress is always reported as complete, since all containers already
						// exist when the channel is created.
						public float getProgress() {
							return 1;
						}
			
						@Override
						public ReadableContainer next() {
							return itc.next();
						}
			
						@Override
						public boolean hasNext() {
							return itc.hasNext();
						}
					};
				}
			
				public String getName() {
					return "STAR_OutputContainerChannel";
				}
			};
			return outputContainerChannel;
		}
		else {
			return null;
		}
	}

	/**
	 * Reports completion when doMore is false, and dumps the job log at that point.
	 */
	@Override
	public boolean finished() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("[star director] finished()");
		}

		boolean result = !doMore;
		if (result) {
			acLog.dumpLogInfo();
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("[star director] model name : " + settings.getModelName());
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("[star director] *********************************************");
		}
		return result;
	}

	/**
	 * Before init the hint is 10; after init it is the maximum set length, plus one for the geo
	 * pass when event coordinates or a location id variable are set and MaxNRules4Map is positive,
	 * so a maximum of 4 with coordinates gives 5.
	 */
	@Override
	public int getNumIterationsHint() {
		int result = 10;
		if (settings != null) {
			result = settings.getMaxLengthSet();
			if (((settings.getMetadataSettings().getEventCoordinates() != null) || (settings.getMetadataSettings().getEventLocationIdVar() >= 0)) &&
				(settings.getMaxNRules4Map() > 0) ) {
				result ++;
			}
		}
		
		// Once the geo pass has begun, the exact count is known: every level reached plus this
		// final pass.
		if (beginCollectingGeoInfo) {
			result = model.getLevel() + 1;
		}
		
		return result;
	}

	/**
	 * Collects every container from the channel; a null channel leaves the list unchanged.
	 */
	@Override
	public void setContainers(ContainerChannel containerChannel) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("[star director] setContainers() Enter");
		}
		
		if (containerChannel != null) {
			ContainerIterator containerIter = containerChannel.getContainerIterator();

			while (containerIter.hasNext()) {
				vInputContainers.add(containerIter.next());
			}
			if (vInputContainers.isEmpty()) {
			}
		}
		
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("[star director] setContainers() Exit");
		}
	}

	/**
	 * The value is stored before the check, so a null input leaves dataModel null and raises
	 * METADATA_ERROR.
	 */
	@Override
	public void setDataModel(DataModel newDataModel) {
		dataModel = newDataModel;
		if ( dataModel == null ) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Input datamodel object is null");
			}
			throw new ACException(ACMessages.METADATA_ERROR);
		}
	}

	/**
	 * Turns one pass's reducer records into model state: the geo pass is handed off, and a level
	 * pass moves the model to the next level, then merges each record's frequent sets and rules.
	 */
	private void digestResults(RecordIterator reducerResIter) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("[star director] digestResults() Enter");
		}
		
		// The geo pass is always the last one, so digesting it ends the iterations.
		if (beginCollectingGeoInfo) {
			digestGeoInfoResults(reducerResIter);
			doMore = false;
			return;
		}
		
		DataInput dataInput;
		ARReducerResult reduceResult;

		int numOffrqIts4OneLevel = 0;

		// move to the next level to include all frequent items at this level and relative itemsets
		model.startNextLevel();

		// Each record carries one reducer's serialized ARReducerResult in its first field.
		while (reducerResIter.hasNext()) {
			dataInput = createDataInput(reducerResIter.next());

			reduceResult = new ARReducerResult();
			try {
				reduceResult.readObject(dataInput);
			} catch (IOException e) {
				throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
			}

			// The level 1 counts are set from each record in turn, so the values in the last
			// record read are the ones kept.
			if (model.getLevel() == 1) {
				model.setNTransactions(reduceResult.getTransCount());
				model.setExcludedCasesCount2OutputStat(reduceResult.getExcludedUW());
				model.setExcludedWCases2OutputStat(reduceResult.getExcludedW());
				model.setNValidCases2OutputStat(reduceResult.getValidCases());
				model.setTotalCases2OutputStat(reduceResult.getExcludedW() + reduceResult.getValidCases()); // the total raw number of cases to be processed
			}

			// Level 1 is a special case in the STAR model, we are looking for empty rules or excluded items. 
			List<com.qualara.ac.acbase.Tuple2<ItemSet, Integer>> frqItemSets = reduceResult.getSetList();
			if (frqItemSets != null && !frqItemSets.isEmpty()) { 
				
				if (model.getLevel() == 1) {
					// handling empty rules/ out of top range items
					ARTransactionHelper th = new ARTransactionHelper(varList, settings);

					ArrayList<Integer> bothFields = settings.getMetadataSettings().getBothFields();

					ArrayList<Integer> outputFields = settings.getMetadataSettings().getOutputFields();

					int nTrans = reduceResult.getTransCount();
					// count from which items are excluded
					int highestItemCount = (int) (nTrans * settings.getHighestSupport4Item());

					// The one-item rules are rebuilt for each level 1 reducer record, while the
					// frequent-item map collects items over all of them. The rules are handed to
					// the model once per record, further down.
					oneItemRules = new Vector<>();

					// Created only once, so entries from every level 1 record build up in the same
					// map.
					if (freqItems == null) {
						freqItems = new HashMap<> (); // map of item to count
					}
					List<com.qualara.ac.acbase.Tuple2<ItemSet, Integer>> skippedItems = new ArrayList<>();
					for (int i = 0; i < frqItemSets.size(); i++) { // loop through the one item sets
						com.qualara.ac.acbase.Tuple2<ItemSet, Integer>tuple = frqItemSets.get(i);
						int count = tuple.second;

						// Items at or above the ceiling are always removed from the frequent sets;
						// only those in both or output fields, with the empty-antecedent flag on,
						// become rules.
						if (count >= highestItemCount) { // member is above top range, remove it

							// Finds the index of the variable the item belongs to, so it can be
							// checked against the both and output field lists.
							int ind = th.findVarIndex(tuple.first.getItemAt(0));
							if (settings.getFlagOfEmptyAntecedentRule() && (bothFields.contains(ind) || outputFields.contains(ind))) { // check if field is a both or output field
								AssociationRule rule = createSimpleRule(tuple, nTrans);
								oneItemRules.add(rule); // add to rules
														
								freqItems.put(tuple.first.getItemAt(0), tuple.second);
							}
							skippedItems.add(tuple); // remove from list of items
						}
					}
					// The skipped tuples are removed from this record's list before it is merged,
					// so they never reach the next level.
					frqItemSets.removeAll(skippedItems); // skipped items

					// The warning is added only when a removed item actually became a one-item
					// rule.
					if (oneItemRules != null && oneItemRules.size() > 0) {
						warningMessages.add(Messages.EXCLUDE_HIGHSUPPORT_ITEMS);
					}
				}

				// Only the sets left after removal are counted, and only for the debug summary.
				numOffrqIts4OneLevel += frqItemSets.size();

				// combine the reducer results into the local model
				model.addReducerResult(frqItemSets);
			} 

			// Rules produced by the reducers at this level are added to the model's rule
			// collection.
			Vector<AssociationRule> rules = reduceResult.getRuleList();
			if (rules != null && !rules.isEmpty()) {
				model.addRules(rules);
			}

			if (model.getLevel() == 1) {
				// Handing the rules over and clearing them per record keeps rules from one record
				// from being added again with the next.
				if (oneItemRules != null && oneItemRules.size() > 0) {
					model.addSimpleRules(oneItemRules);
					oneItemRules = null;
				}
			}

			if (log.isDebugEnabled()) {
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("[star director] digestResults() --- get frequent itemsets at level " + Integer.toString(model.getLevel()) + " : ");
				}
			}
			if (frqItemSets != null && !frqItemSets.isEmpty()) {
				if (log.isDebugEnabled()) {
					if (log.isEnabledFor(Level.DEBUG)) {
						log.debug("[star director] digestResults()  --- number of frequent itemsets :" + Integer.toString(frqItemSets.size()));
					}
				}
			} else {
				if (log.isDebugEnabled()) {
					if (log.isEnabledFor(Level.DEBUG)) {
						log.debug("[star director] digestResults()  --- No frequent itemsets at this level");
					}
				}
			}

			if (rules != null && !rules.isEmpty()) {
				if (log.isDebugEnabled()) {
					if (log.isEnabledFor(Level.DEBUG)) {
						log.debug("[star director] digestResults()  --- number of rules :" + Integer.toString(rules.size()));
					}
				}
			} else {
				if (log.isDebugEnabled()) {
					if (log.isEnabledFor(Level.DEBUG)) {
						log.debug("[star director] digestResults()  --- No rules at this level");
					}
				}
			}

			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("[star component] digestResults() --- --- --- --- --- --- --- --- --- --- ");
			}

		}
		
		// Top rules are selected once, after every reducer record of the level has been merged.
		model.SelectTopRules();
							
		if (log.isDebugEnabled()) {
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("[star director] Number of frequent itemsets for level " + model.getLevel() + " is : " + numOffrqIts4OneLevel);
		}
		
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("[star director] digestResults() Exit");
		}
	}


	/**
	 * Merges the geo results from every reducer into the output statistics: the first record
	 * supplies the four lists, and later records append to them.
	 */
	private void digestGeoInfoResults(RecordIterator reducerResIter) {
		OutputStats outStats = model.getOutputStats();
		
		DataInput dataInput;
		GeoInfoMRResult reduceResult;

		while (reducerResIter.hasNext()) {

			// unpack the map reduce result into the output stats
			dataInput = createDataInput(reducerResIter.next());

			reduceResult = new GeoInfoMRResult();
			try {
				reduceResult.readObject(dataInput);
			} catch (IOException e) {
				throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
			}
			
			if (outStats.getAntGeoInfo() == null) { // first result initializes the geo info lists
				outStats.setAntGeoInfo(reduceResult.getAntInfo());
				outStats.setConsGeoInfo(reduceResult.getConsInfo());
				outStats.setRuleGeoInfo(reduceResult.getRuleInfo());
				outStats.setDiffGeoInfo(reduceResult.getDiffInfo());
			} else {
				outStats.getAntGeoInfo().addAll(reduceResult.getAntInfo());
				outStats.getConsGeoInfo().addAll(reduceResult.getConsInfo());
				outStats.getRuleGeoInfo().addAll(reduceResult.getRuleInfo());
				outStats.getDiffGeoInfo().addAll(reduceResult.getDiffInfo());
			}
		}
		
	}
	/**
	 * Sets doMore from the model; when no next level is needed, it may start the geo pass instead
	 * of finishing.
	 */
	private void checkingForNextLevel() {
		if (beginCollectingGeoInfo) { // geo info collection has already started
			return;
		}
		
		doMore = model.needNextLevel();
		if (doMore == false) {
			// Finishing with no counted transactions means no record was valid, which is raised as
			// an error.
			if (model.getNTransactions() <= 0) {
				throw new ACException(Messages.NO_VALID_RECORDS);
			}

			// if there is location information, enter the loop that will allow the geoinformation detail
			// to be obtained. 
			if (((settings.getMetadataSettings().getEventCoordinates() != null) || (settings.getMetadataSettings().getEventLocationIdVar() >= 0) ||
				(settings.getMetadataSettings().getGeoContextIdVars().size() > 0)) &&
				(settings.getMaxNRules4Map() > 0) && (!model.getRules().isEmpty()))	{

				// The geo pass needs location information from coordinates, a location id variable
				// or geo context variables, plus a positive rule limit and at least one rule.
				doMore = true;
				beginCollectingGeoInfo = true;
				mrJob = MapReduceJob.COLLECT_GEO_INFO;
			}
		}
	}
	
	/**
	 * Gathers the distinct event ids from all rule geo info into sorted order and exposes them as
	 * a one-field record channel.
	 */
	private DirectorExecutionResults createDirectorResults() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("[star director] createDirectorResults() Enter");
		}
		// The TreeSet removes duplicate ids across rules and keeps them in ascending order.
		Set<Long> eventIds = new TreeSet<> ();
		List<RuleGeoInfo> rulesGeoInfo = model.getOutputStats().getRuleGeoInfo();
		if (rulesGeoInfo != null) {
			for (RuleGeoInfo oneRuleInfo: rulesGeoInfo) {
				eventIds.addAll(oneRuleInfo.getEventIds());
			}
		}
		gsarEventIds = new ArrayList<> ();
		gsarEventIds.addAll(eventIds);
		
		// The output schema has a single integer field, named "eventID".
		gsarOutputVarList = new VarList();
		int ind = gsarOutputVarList.addVar(new Variable("eventID", "Event Object ID", MeasureLevel.Continuous));
		gsarOutputVarList.getVar(ind).setRole(VariableRole.Input);
		gsarOutputVarList.getVar(ind).setStorage(VariableStorage.Integer);
		gsarOutputDataModel = VarListHelper.createDataModel(gsarOutputVarList);
		
		// The iterator is created once and returned on every call of the channel's
		// getRecordIterator, so the ids can be read only once.
		gsarRecordIterator = new RecordIterator() {
			int cursor = 0;
			GSARRecord rec = null;
			@Override
			public boolean hasNext() {
				return cursor < gsarEventIds.size();
			}
			
			@Override
			public Record next() {
				rec = new GSARRecord();
				// Each record holds one event id in field 0, in the sorted order of the list.
				rec.setField(0, (gsarEventIds.get(cursor)));
				cursor ++;
				return rec;
			}
			
			// An empty id list reports full progress rather than dividing by zero.
			public float getProgress() {
				if (!gsarEventIds.isEmpty()) {
					return ((float)cursor) / gsarEventIds.size();
				} else {
					return 1.0f;
				}
			}
		};

		gsarRecordChannel = new RecordChannel () {

			@Override
			public String getName() {
				return "GSARDirectorOutputRecordChannel";
			}

			@Override
			public RecordIterator getRecordIterator() {
				return gsarRecordIterator;
			}

			@Override
			public DataModel getDataModel() {
				return gsarOutputDataModel;
			}
		};
		
		// The result offers only a record channel; the container and stream views return null.
		DirectorExecutionResults.Result result = new DirectorExecutionResults.Result() {

			public void close() throws IOException {
			}

			@Override
			public RecordChannel asRecordChannel() {
				return gsarRecordChannel;
			}
			
			public ContainerChannel asContainerChannel() {
				return null;
			}
			
			public InputStream asInputStream() {
				return null;
			}
			
		};
	
		ArrayList<DirectorExecutionResults.Result> outResults = new ArrayList<>();
		outResults.add(result);
		
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("[star director] createDirectorResults() Exit");
		}
		return new DirectorExecutionResults(outResults);
	}
	/**
	 * Returns null when the record has no fields or its first field is not opaque; otherwise it
	 * reads the ByteBuffer's whole backing array, regardless of the buffer's position and limit.
	 */
	private DataInput createDataInput(Record record) {
		DataInput result = null;

		int fields = record.getNumFields();

		if (fields > 0) {
			DataVal dataVal = record.getField(0);

			if (dataVal.getDataType() == DataVal.DataType.OPAQUE) {
				ByteBuffer byteBuff = ((OpaqueVal) (Object) dataVal).getVal();
				result = new DataInputStream(new ByteArrayInputStream(byteBuff.array()));
			}
		}

		return result;
	}

	/**
	 * Builds a rule with an empty antecedent for one high-support item, so the antecedent count is
	 * every transaction; for 1000 transactions and an item count of 950, the counts passed are
	 * 1000, 950, 950 and 1000.
	 */
	private AssociationRule createSimpleRule(com.qualara.ac.acbase.Tuple2<ItemSet, Integer> tuple, int nTransaction) {
		AssociationRule rule = new AssociationRule();
		rule.setAntecedent(new ItemSet());
		rule.setConsequent(new ItemSet(tuple.first.getItemAt(0)));

		int antCount = nTransaction;
		int consCount = tuple.second;
		int ruleCount = tuple.second;

		rule.computeAllMeasures(antCount, consCount, ruleCount, nTransaction);

		return rule;
	}

	/**
	 * Called only when reducer count management is on, with a count derived from the size of the
	 * set list.
	 */
	private int computeNumOfReducers(int expectedNum) {
		int result = 1;
		if (reduceTaskCapacity == -1) {
			Parameter param = parameters.getParameter("ReduceTaskCapacity");
			if (param != null && param.getValue() != null) {
				reduceTaskCapacity = ((IntParamValue) param.getValue()).getValue().intValue();
			}
		}
		
		// The capacity is read from the "ReduceTaskCapacity" parameter only on the first call and
		// then cached; -1 means it has not been read yet. The result is the smaller of the
		// capacity and the requested count, so with a capacity of 8 a request for 3 reducers gives
		// 3. When no capacity is given, the requested count is used.
		result = (reduceTaskCapacity == -1) ? expectedNum : Math.min(reduceTaskCapacity, expectedNum);
		return result;
	}

}
