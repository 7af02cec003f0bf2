/*
 * Runs a scenario analysis for one root time series as a single map-reduce iteration and publishes
 * the result as a JSON container. setContainers must run before init, because init reads the stat
 * XML, target-predictor graph, TSDP output and model container that it stores; setDataModel
 * supplies the data model that init turns into the data var list. init resolves the root series,
 * loads only its score model, chooses the target series and sets mrJob, which lets
 * getExecutionPlan return one SAPlan. postAnalyze then merges the reducers' SAResults, export
 * writes the JSON, and getContainerChannel hands the written container back to the framework.
 */
package com.qualara.ac.tcm.analysis.sa;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.ACMRJobsLog;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.datetime.CyclicsEncoder;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TCMXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.analysis.mapreduce.MapReduceJob;
import com.qualara.ac.tcm.analysis.mapreduce.SAPlan;
import com.qualara.ac.tcm.analysis.mapreduce.SAResult;
import com.qualara.ac.tcm.analysis.mapreduce.SAResults;
import com.qualara.ac.tcm.analysis.parameter.ParameterParser;
import com.qualara.ac.tcm.analysis.parameter.SASettings;
import com.qualara.ac.tcm.analysis.parameter.SupportedParameter;
import com.qualara.ac.tcm.analysis.parameter.TimeSettings;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.score.model.ModelManager;
import com.qualara.ac.tcm.score.model.TCMScoreModel;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.json.JsonWriter;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Director Component of scenario analysis (sa).
 */
public class SADirector implements IterativeExecutionDirector,
		ContainerConsumerDirector, ContainerProducerDirector,
		DataModelConsumer {

	/**
	 * Logger
	 */
	private static final Logger log = Logger.getLogger(SADirector.class);

	/**
	 * Job progress log: getExecutionPlan starts the job, postAnalyze records the end of the
	 * computation and of the controller, and finished dumps it once mrDone is set.
	 */
	private ACMRJobsLog acLog = new ACMRJobsLog();

	/**
	 * always a fixed 1 for any map reduce job since we only have 1 job for sa.
	 */
	private int totalMRjobs = 1;

	/**
	 * state
	 */
	private ACConstants.State state = ACConstants.State.Loaded;

	/**
	 * context info
	 */
	private DirectorContext context;

	/**
	 * all user defined parameters
	 */
	private MutableParameters parameters;

	/**
	 * parsed sa settings from user defined parameters
	 */
	private SASettings settings = new SASettings();;

	/**
	 * input data model
	 */
	private DataModel dataModel;

	/**
	 * var list of the input data model
	 */
	private VarList varList;

	/**
	 * done with map reduce operation
	 */
	private boolean mrDone = false;

	/**
	 * map reduce job type for sa;
	 */
	private MapReduceJob mrJob = MapReduceJob.UNKNOWN;

	/**
	 * parsed model properties from model container
	 */
	private StatXMLParser statXML;

	/**
	 * manager for models
	 */
	private ModelManager modelManager;

	/**
	 * field ID of root time series user selects
	 */
	private FieldID rootID;

	/**
	 * all field IDs of target time series within the generation range
	 */
	private List<FieldID> targetIDs;

	/**
	 * score model for root time series
	 */
	private TCMScoreModel scoreModel;

	/**
	 * model container
	 */
	private ReadableContainer pmmlContainer;

	/**
	 * user defined container channel. all containers provided by user.
	 */
	private ContainerChannel containerChannel;

	/**
	 * dimension metric indexes within var list of data model
	 */
	private int[] dimMetricFieldIndex;

	/**
	 * values field index within var list of data model
	 */
	private int valuesFieldIndex;

	/**
	 * target predictor graph
	 */
	private TargetPredictorGraph graph;

	/**
	 * time series data part of TSDP.
	 */
	private TSDPOutput tsdpOutput;

	/**
	 * Readable views of containers written by export; the channel from getContainerChannel
	 * iterates this list.
	 */
	private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();

	/**
	 * final result for sa.
	 */
	private SAResults finResult;

	/**
	 * message service interface
	 */
	private ACMessageService msgService;

	/**
	 * True only after digestResults has handled a scenario-analysis job; the log is dumped on
	 * every call made once that is true.
	 */
	@Override
	public boolean finished() {
		if (mrDone) {
			acLog.dumpLogInfo();
		}
		return mrDone;
	}

	/**
	 * Always 1, since totalMRjobs is never reassigned.
	 */
	@Override
	public int getNumIterationsHint() {
		return totalMRjobs;
	}

	@Override
	public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor("tcm", "sa",
				"director component of sa component of TCM engine",
				SupportedParameter.getSASupportedParameters());
	}

	/**
	 * Map reduce job plan for sa.
	 */
	@Override
	public ExecutionPlan getExecutionPlan() {
		ExecutionPlan result = null;
		// mrJob becomes SCENARIO_ANALYSIS only at the end of a successful init, so before that, or
		// after a failed init, no plan is returned.
		if (mrJob == MapReduceJob.SCENARIO_ANALYSIS) {
			// The lag here was replaced in init by the root model's max lag, so the plan sees the
			// model's lag through "maxLag" rather than any user value.
			parameters.setParameter(Parameter.makeIntParam(
					"maxLag", settings.getLag()));
			result = new SAPlan(parameters, containerChannel, rootID,
					targetIDs, settings);
			acLog.startMRJob(mrJob.toString());
		}
		return result;
	}

	/**
	 * Validates the user parameters against the built model, resolves the root series and its
	 * score model, and fixes the ordered target list that getExecutionPlan and export rely on; any
	 * failure throws ACException and leaves mrJob UNKNOWN.
	 */
	@Override
	public void init(Parameters parameters, DirectorContext context) {
		// Copied into MutableParameters so getExecutionPlan can add "maxLag" later.
		this.parameters = new MutableParameters(parameters);
		this.context = context;
		msgService = new ACMessageService(context.getMessageService());

		// Var list of the scoring data, as opposed to buildVarList below, which describes the data
		// the models were built on; root and targets are resolved against the build list, field
		// indexes against the data list.
		varList = VarListHelper.createVarList(dataModel, this.parameters);

		VarList buildVarList = statXML.getVarList();

		// parse parameters for settings
		ParameterParser.parseSASettings(settings, this.parameters, tsdpOutput);

		// check the validity of parameters
		int[] dimMetricFieldValueIndex = Utility.getDimMetricFieldValueIndex(
				buildVarList, statXML.getDimFields(),
				statXML.getDimMetricFieldIndex());
		this.rootID = Utility.getFieldID(buildVarList,
				this.settings.getRootTimeSeries(),
				statXML.getDimMetricFieldIndex(), dimMetricFieldValueIndex);
		// The returned FieldID is not kept; the lookup is made only to resolve the substitution
		// series against the data var list.
		if (this.settings.isGetSubstitutedValuesFromData()) {
			Utility.getFieldID(this.varList,
					this.settings.getSubstitutedValuesSeries(),
					statXML.getDimMetricFieldIndex(), dimMetricFieldValueIndex);
		}

		// get indexes of dim, metric, and value fields
		this.dimMetricFieldIndex = Utility.getDimMetricFieldIndex(this.varList,
				statXML.getDimFields(), statXML.getMetricField());
		// indexOf gives -1 when the value field is absent from the data, which is reported as a
		// missing metadata variable.
		this.valuesFieldIndex = this.varList.indexOf(statXML.getValueField());
		if (this.valuesFieldIndex == -1) {
			// No value field
			throw new ACException(ACMessages.METADATA_VAR_IS_MISSING,
					new Object[] { statXML.getValueField() });
		}

		// set number of time points
		this.settings.setNumOfTimePoints(Utility.getListVariableElementCount(
				this.varList, this.valuesFieldIndex));

		// print debug info
		if (log.isDebugEnabled()) {
			// The inner checks repeat the outer isDebugEnabled test, so each message is logged
			// exactly when debug is on.
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("dimMetricFieldIndex: "
						+ Arrays.toString(this.dimMetricFieldIndex));
			}
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("valuesFieldIndex: " + this.valuesFieldIndex);
			}
		}

		// get the model for root time series only
		this.modelManager = new ModelManager(this.varList, buildVarList,
				this.dimMetricFieldIndex);

		// get the model from model container
		List<FieldID> entryList = new ArrayList<FieldID>(1);
		// Only the root's model is requested, so getTCMModel can return a model for rootID and
		// nothing else.
		entryList.add(rootID);
		this.modelManager.getModels(pmmlContainer, entryList);
		this.scoreModel = this.modelManager.getTCMModel(rootID);

		// A null model means no model was built for the root; the message names the root by its
		// dimension and metric values.
		if (this.scoreModel == null) {
			throw new ACException(Messages.MODEL_NOT_BUILT_SA, new Object[] { Utility
					.getDimMetricFieldValue(buildVarList, rootID,
							statXML.getDimMetricFieldIndex()) });
		}

		// lag taken from the root model
		this.settings.setLag(this.scoreModel.getMaxLag());
		// re-validate
		this.settings.validate();
		// get th youngest generation
		int distance = this.settings.getYongestGeneration();

		// get targets
		List<List<String>> targets = this.settings.getTargetTimeSeries();
		// Used as a set: values are always null, and containsKey stops a series reached twice,
		// e.g. by overlapping wildcards, from being added twice.
		HashMap<FieldID, Object> duplicatedMap = new HashMap<FieldID, Object>();
		// With no user targets, targets come from the graph's index sets for generations up to
		// distance and are capped at maxTargetsNum.
		if (targets == null || targets.isEmpty()) {
			// short path for getting targets at various generation
			List<Set<Integer>> idxListSet = this.graph
					.getTargetIndexSetList(this.rootID.toString(), distance);
			HashSet<Integer> targetSet = new HashSet<Integer>();
			// set up target index set by considering the max number of targets
			// to process.
			for (Set<Integer> idxSet : idxListSet) {
				// Stops once the cap is reached. Example with cap 5 and sets of sizes 3 and 4: the
				// first set fits (3 <= 5) and is added whole; the second would make 7, so it is
				// added one index at a time until the size is 5.
				if (targetSet.size() >= this.settings.getMaxTargetsNum()) {
					break;
				}
				// Duplicates across sets do not grow the HashSet, so the size test here can be
				// stricter than the true final count.
				if (targetSet.size() + idxSet.size() <= this.settings
						.getMaxTargetsNum()) {
					targetSet.addAll(idxSet);
				} else {
					for (Integer idx : idxSet) {
						targetSet.add(idx);
						if (targetSet.size() >= this.settings
								.getMaxTargetsNum()) {
							break;
						}
					}
				}
			}
			// The HashSet is iterated in unspecified order, so target order does not follow
			// generation order; targets and targetIDs are filled in step so that index i refers to
			// the same series in both.
			targets = new ArrayList<List<String>>(targetSet.size());
			targetIDs = new ArrayList<FieldID>(targetSet.size());
			for (Integer idx : targetSet) {
				FieldID fid = new FieldID(this.graph.getSeries(idx));
				// ignore root.
				if (fid.equals(this.rootID)) {
					// The root can occur among the graph indexes; skipping it can leave fewer than
					// maxTargetsNum targets.
					continue;
				}
				targets.add(Utility.getDimMetricFieldNameList(buildVarList, fid,
						dimMetricFieldValueIndex));
				targetIDs.add(fid);
			}
			this.settings.setTargetTimeSeries(targets);
		} else {
			// validate targets and handle wild cards
			// and check the route between them and root time series
			List<List<String>> targetsExpanded = new ArrayList<List<String>>(
					targets.size());
			targetIDs = new ArrayList<FieldID>(targets.size());
			// Each user target is resolved against the build var list; wildcards are expanded, and
			// a target is kept only if the graph marks it as a target with a route to the root
			// within distance.
			for (List<String> target : targets) {

				FieldID fid = Utility.getFieldID(buildVarList, target,
						statXML.getDimMetricFieldIndex(),
						dimMetricFieldValueIndex);
				// validate if field id includes wild card
				if (fid.hasWildcard()) {
					// expend field id if it contains wild card
					List<FieldID> fidList = Utility.expandWildcardFieldID(
							buildVarList, fid, dimMetricFieldValueIndex);
					// Skipping the root here and below keeps it out of the targets even when a
					// wildcard matches it.
					for (FieldID one : fidList) {
						if (one.equals(this.rootID)) {
							continue;
						}

						// Expanded series that are not graph targets are dropped without a
						// warning; only targets lacking a route produce IGNORE_TIME_SERIES_SA.
						if (this.graph.isTarget(one.toString())) {
							if (this.graph.hasRoute(one.toString(),
									this.rootID.toString(), distance)) {
								if (!duplicatedMap.containsKey(one)) {
									targetsExpanded.add(Utility
											.getDimMetricFieldNameList(
													buildVarList, one,
													dimMetricFieldValueIndex));
									targetIDs.add(one);
									duplicatedMap.put(one, null);
								}
							} else {
								msgService
										.sendWarningMessage(
												Messages.IGNORE_TIME_SERIES_SA,
												new Object[] {
														Utility.getDimMetricFieldValue(
																buildVarList,
																one,
																statXML.getDimMetricFieldIndex()),
														Utility.getDimMetricFieldValue(
																buildVarList,
																this.rootID,
																statXML.getDimMetricFieldIndex()) });
							}
						}
					}
				} else if (fid.equals(this.rootID)) {
					continue;
				} else {
					// For an explicit series, failing either the target test or the route test
					// produces the warning.
					if (this.graph.isTarget(fid.toString())
							&& this.graph.hasRoute(fid.toString(),
									this.rootID.toString(), distance)) {
						if (!duplicatedMap.containsKey(fid)) {
							targetsExpanded.add(Utility
									.getDimMetricFieldNameList(buildVarList,
											fid,
											dimMetricFieldValueIndex));
							targetIDs.add(fid);
							duplicatedMap.put(fid, null);
						}

					} else {
						msgService
								.sendWarningMessage(
										Messages.IGNORE_TIME_SERIES_SA,
										new Object[] {
												Utility.getDimMetricFieldValue(
														buildVarList,
														fid,
														statXML.getDimMetricFieldIndex()),
												Utility.getDimMetricFieldValue(
														buildVarList,
														this.rootID,
														statXML.getDimMetricFieldIndex()) });
					}
				}
			}
			// Replaces the user's list, wildcards included, with the expanded, deduplicated list,
			// so export writes the names that were actually analysed.
			targets = targetsExpanded;
			this.settings.setTargetTimeSeries(targets);
		}

		// Reached when every candidate was the root, was filtered out, or none existed.
		if (targets.size() == 0) {
			throw new ACException(Messages.MISSING_TARGET_TIME_SERIES,
					new Object[] {});
		}

		// Setting the job type and state last means both change only if every check above passed.
		mrJob = MapReduceJob.SCENARIO_ANALYSIS;

		state = ACConstants.State.Initialized;
	}

	/**
	 * Reads the first reducer result, merges its records into finResult and exports them; it
	 * returns null without doing anything unless init completed.
	 */
	@Override
	public DirectorExecutionResults postAnalyze(
			DirectorExecutionResults previousResults) {
		try {
			if (state != ACConstants.State.Initialized) {
				return null;
			}
			acLog.endOfMRComputation();
			RecordIterator reducerResultIterator = null;
			// The loop never repeats: it reads only the first result's record channel, or throws
			// if there is none.
			for (Iterator<DirectorExecutionResults.Result> it = previousResults.iterator();;) {
				if (it.hasNext()) {
					DirectorExecutionResults.Result result = it.next();
					reducerResultIterator = result.asRecordChannel()
							.getRecordIterator();
					break;
				} else {
					// With no result the state becomes Failed before throwing; the outer catch
					// sets it again and rethrows the same exception.
					state = ACConstants.State.Failed;
					if (log.isEnabledFor(Level.ERROR)) {
						log.error("no reducer result in postAnalyze()");
					}
					throw new ACException(
							ACMessages.RECORD_CHANNEL_ERROR,
							new Object[] {});
				}
			}

			digestResults(reducerResultIterator, mrJob);

			acLog.endOfContoller();
			return previousResults;
		} catch (ACException e) {
			state = ACConstants.State.Failed;
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Error occured while post analyzing: " + e);
			}
			throw e;
		} catch (Exception e) {
			state = ACConstants.State.Failed;
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Unknown error occured while post analyzing: " + e);
			}
			throw new ACException(e,
					ACMessages.UNKNOWN_ERROR,
					new Object[] {});
		}
	}

	/**
	 * digest results from reducer
	 * 
	 * @param iterator
	 * @param job
	 */
	private void digestResults(RecordIterator iterator, MapReduceJob job) {
		// Branches on the mrJob field; the job argument is not read.
		if (mrJob == MapReduceJob.SCENARIO_ANALYSIS) {
			// Records go through RecordChannelHelper's filter before each one is deserialized as
			// an SAResults.
			RecordIterator newIterator = RecordChannelHelper
					.filterOutCustomRecordIteratorMultiChunks(iterator);
			while (newIterator.hasNext()) {
				Record record = newIterator.next();
				SAResults mapResult = ACSerializationUtils.readObject(
						SAResults.class, record);
				// A failed partial result ends processing through its own throwExecption, before
				// anything from it is merged.
				if (!mapResult.isOK()) {
					mapResult.throwExecption();
				}

				// merge
				if (finResult == null) {
					finResult = mapResult;
				} else {
					finResult.merge(mapResult);
				}
			}

			// Substituted values taken from data are only known after the job, so they replace the
			// settings value before export writes it.
			if (this.settings.isGetSubstitutedValuesFromData()) {
				this.settings
						.setSubstitutedValues(this.finResult.getSubstitutedValues());
			}

			mrDone = true;
		}

		if (mrDone) {
			export();
		}
	}

	/**
	 * export results
	 */
	private void export() {
		// Writes one container "TCMAnalysis" holding the entry "TCMAnalysis.json" in UTF-8: an
		// object "scenarioAnalysis" with "analysisSettings", then the substituted and scenario
		// time points, "scenarioValues" and the optional raw values and confidence bounds.
		MetaData metadata = new MetaData(new Tuple2("mime-type",
				MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType()));

		WritableContainer writableContainer = context.getContainerService()
				.buildContainer("TCMAnalysis", metadata);

		try {
			writableContainer.open();
			OutputStream os = writableContainer
					.createEntry(new ContainerEntry("TCMAnalysis.json", metadata));
			Writer writer = new OutputStreamWriter(os, "UTF-8");
			JsonWriter jsonWriter = new JsonWriter(writer, false);

			jsonWriter.openObject();

			jsonWriter.field("scenarioAnalysis");
			jsonWriter.openObject();

			jsonWriter.field("analysisSettings");

			jsonWriter.openObject();

			// scenario id
			jsonWriter.field("scenarioID", this.settings.getScenarioID());

			// root time series
			jsonWriter.field("rootTimeSeries");
			jsonWriter.openArray();

			List<String> rootTimeSeries = this.settings.getRootTimeSeries();

			for (String ts : rootTimeSeries) {
				jsonWriter.value(ts);
			}

			jsonWriter.closeArray();

			TimeSettings timeSettings = this.settings.getTimeSettings();
			DateTimeConvertor convertor = timeSettings.getDateTimeConvertor();

			// standard format
			if (timeSettings.isStdTime()) {
				jsonWriter.field("stdStartTime", timeSettings.getStdStartTime());
				jsonWriter.field("stdEndTime", timeSettings.getStdEndTime());
			} else {
				List<Integer> nonStdStartTime = timeSettings.getNonStdStartTime();
				jsonWriter.field("nonStdStartTime");
				jsonWriter.openArray();
				for (Integer i : nonStdStartTime) {
					jsonWriter.value(i);
				}
				jsonWriter.closeArray();
				List<Integer> nonStdEndTime = timeSettings.getNonStdEndTime();
				jsonWriter.field("nonStdEndTime");
				jsonWriter.openArray();
				for (Integer i : nonStdEndTime) {
					jsonWriter.value(i);
				}
				jsonWriter.closeArray();
			}

			jsonWriter.field("substitutedValues");
			jsonWriter.openArray();
			double[] vals = this.settings.getSubstitutedValues();
			for (double val : vals) {
				jsonWriter.value(val);
			}
			jsonWriter.closeArray();

			// standard format
			if (timeSettings.isStdTime()) {
				jsonWriter.field("stdFurthestTime", timeSettings.getStdFurthestTime());
			} else {
				List<Integer> nonStdFurthestTime = timeSettings
						.getNonStdFurthestTime();
				jsonWriter.field("nonStdFurthestTime");
				jsonWriter.openArray();
				for (Integer i : nonStdFurthestTime) {
					jsonWriter.value(i);
				}
				jsonWriter.closeArray();
			}

			// target time series
			jsonWriter.field("targetTimeSeries");
			jsonWriter.openArray();

			// Written in the order chosen by init; the per-target arrays below follow targetIDs,
			// which has the same order, so entry i of each array belongs to target i.
			List<List<String>> targetTimeSeries = this.settings
					.getTargetTimeSeries();
			for (List<String> ts : targetTimeSeries) {
				jsonWriter.openArray();
				for (String t : ts) {
					jsonWriter.value(t);
				}
				jsonWriter.closeArray();
			}

			jsonWriter.closeArray();

			// other settings
			jsonWriter
					.field("youngestGeneration", this.settings.getYongestGeneration());
			jsonWriter.field("maxTargetsNum", this.settings.getMaxTargetsNum());

			jsonWriter.field("isDataEncoded",
					new Boolean(this.settings.isDataEncoded()));

			jsonWriter.field("isRawValues", new Boolean(this.settings.isRawValues()));

			jsonWriter.field("isConfidenceIntervals",
					new Boolean(this.settings.isConfidenceIntervals()));
			jsonWriter.field("confidenceLevel",
					new Double(this.settings.getConfidenceLevel()));
			jsonWriter.closeObject();

			// substituted time points
			// encode if not standard format
			if (timeSettings.isStdTime()) {
				jsonWriter.field("stdSubstituedTimePoints");
				jsonWriter.openArray();

				// The end index is exclusive: start 10 and end 13 give indexes 10, 11 and 12, each
				// converted to a time value.
				for (int j = this.settings.getStartTimePointIndex(); j < this.settings
						.getEndTimePointIndex(); j++) {
					jsonWriter
							.value((long) convertor.mapIndex2Time(j));
				}
				jsonWriter.closeArray();
				// scenario time points
				jsonWriter.field("stdScenarioTimePoints");
				jsonWriter.openArray();
				for (FieldID fid : this.targetIDs) {
					jsonWriter.openArray();

					// A target without a result still gets an empty array, so positions stay
					// aligned with targetTimeSeries.
					SAResult sar = this.finResult.get(fid);
					if (sar != null) {
						// Scenario points start minLevel steps after the start index: start 10,
						// minLevel 2 and furthest 15 give indexes 12, 13 and 14.
						for (int j = this.settings.getStartTimePointIndex()
								+ sar.getMinLevel(); j < this.settings
								.getFurthestTimePointIndex(); j++) {
							jsonWriter.value((long) convertor
									.mapIndex2Time(j));
						}
					}

					jsonWriter.closeArray();
				}
				jsonWriter.closeArray();

			} else {
				// Non-standard time points are written as lists of cyclic components: each index
				// is mapped to a time, decoded by the encoder, and cut to the first
				// getRemainedCyclics() components by Arrays.copyOf.
				CyclicsEncoder cyclicEncoder = new CyclicsEncoder(
						convertor.getConvertorSettings().getCyclicRangeList());

				jsonWriter.field("nonStdSubstituedTimePoints");
				jsonWriter.openArray();

				for (int j = this.settings.getStartTimePointIndex(); j < this.settings
						.getEndTimePointIndex(); j++) {
					List<Integer> nonStdTimeList = Utility.toIntList(Arrays
							.copyOf(
									cyclicEncoder.decode(convertor
											.mapIndex2Time(j)), convertor
									.getConvertorSettings()
									.getRemainedCyclics()));

					jsonWriter.openArray();
					for (Integer i : nonStdTimeList) {
						jsonWriter.value(i);
					}
					jsonWriter.closeArray();
				}
				jsonWriter.closeArray();

				// scenario time points
				jsonWriter.field("nonStdScenarioTimePoints");
				jsonWriter.openArray();
				for (FieldID fid : this.targetIDs) {
					jsonWriter.openArray();

					SAResult sar = this.finResult.get(fid);
					if (sar != null) {
						for (int j = this.settings.getStartTimePointIndex()
								+ sar.getMinLevel(); j < this.settings
								.getFurthestTimePointIndex(); j++) {
							List<Integer> nonStdTimeList = Utility.toIntList(Arrays
									.copyOf(
											cyclicEncoder.decode(convertor
													.mapIndex2Time(j)), convertor
											.getConvertorSettings()
											.getRemainedCyclics()));
							jsonWriter.openArray();
							for (Integer i : nonStdTimeList) {
								jsonWriter.value(i);
							}
							jsonWriter.closeArray();
						}
					}

					jsonWriter.closeArray();
				}
				jsonWriter.closeArray();
			}

			// scenario
			jsonWriter.field("scenarioValues");
			jsonWriter.openArray();
			// Raw values and confidence bounds below use the same per-target pattern, but each is
			// written only when its setting is on.
			for (FieldID fid : this.targetIDs) {
				jsonWriter.openArray();

				SAResult sar = this.finResult.get(fid);
				if (sar != null) {
					double[] values = sar.getValues();
					for (double val : values) {
						jsonWriter.value(val);
					}
				}

				jsonWriter.closeArray();
			}
			jsonWriter.closeArray();

			// raw values
			if (this.settings.isRawValues()) {
				jsonWriter.field("rawValues");
				jsonWriter.openArray();
				for (FieldID fid : this.targetIDs) {
					jsonWriter.openArray();

					SAResult sar = this.finResult.get(fid);
					if (sar != null) {
						double[] values = sar.getRawValues();
						for (double val : values) {
							jsonWriter.value(val);
						}
					}

					jsonWriter.closeArray();
				}
				jsonWriter.closeArray();
			}

			// confidence interval
			if (this.settings.isConfidenceIntervals()) {
				jsonWriter.field("lowerCI");
				jsonWriter.openArray();
				for (FieldID fid : this.targetIDs) {
					jsonWriter.openArray();

					SAResult sar = this.finResult.get(fid);
					if (sar != null) {
						double[] values = sar.getLowerCI();
						for (double val : values) {
							jsonWriter.value(val);
						}
					}

					jsonWriter.closeArray();
				}
				jsonWriter.closeArray();

				jsonWriter.field("upperCI");
				jsonWriter.openArray();
				for (FieldID fid : this.targetIDs) {
					jsonWriter.openArray();

					SAResult sar = this.finResult.get(fid);
					if (sar != null) {
						double[] values = sar.getUpperCI();
						for (double val : values) {
							jsonWriter.value(val);
						}
					}

					jsonWriter.closeArray();
				}
				jsonWriter.closeArray();
			}

			// These close, in order, "scenarioAnalysis" and the top-level object.
			jsonWriter.closeObject();
			jsonWriter.closeObject();

			// The writer is flushed and closed before the container is closed, and only then is
			// the readable view published.
			writer.flush();
			writer.close();
			os.close();
			writableContainer.close();
			this.outputContainers.add(writableContainer.asReadableContainer());

		} catch (Exception e) {
			// Every failure while writing, including I/O and encoding errors, is reported as
			// XML_EXPORT_ERROR with the cause kept.
			throw new ACException(e,
					ACMessages.XML_EXPORT_ERROR,
					new Object[] {});
		}
	}

	/**
	 * Each call builds a new channel whose ArrayList iterator is created at once, so it must be
	 * requested after export; adding containers later makes that iterator fail with
	 * ConcurrentModificationException.
	 */
	@Override
	public ContainerChannel getContainerChannel() {
		return new ContainerChannel() {
			private Iterator<ReadableContainer> iter = SADirector.this.outputContainers
					.iterator();
			private int contIterCount = 0;

			@Override
			public ContainerIterator getContainerIterator() {
				// All ContainerIterators from one channel share iter and contIterCount, so a
				// second getContainerIterator call continues where the first stopped.
				return new ContainerIterator() {
					@Override
					public boolean hasNext() {
						return iter.hasNext();
					}

					@Override
					public ReadableContainer next() {
						contIterCount++;
						return iter.next();
					}

					public float getProgress() {
						// Progress is 0 before any container is returned, 0.1 after one, and 1
						// after two or more.
						switch (contIterCount) {
						case 0:
							return 0f;
						case 1:
							return 0.1f;
						default:
							return 1f;
						}
					}
				};
			}

			@Override
			public String getName() {
				return "TCM_SA_OutputContainerChannel";
			}
		};
	}

	@Override
	public void setDataModel(DataModel dataModel) {
		this.dataModel = dataModel;
	}

	/**
	 * Keeps the channel for SAPlan and stops at the first container the TCM parser accepts; the
	 * stat XML, graph and TSDP output are then read from that parser.
	 */
	@Override
	public void setContainers(ContainerChannel channel) {
		TCMXMLParser tcmParser = new TCMXMLParser();
		this.containerChannel = channel;
		ContainerIterator iter = channel.getContainerIterator();
		while (iter.hasNext()) {
			ReadableContainer inputContainer = iter.next();
			if (tcmParser.parse(inputContainer)) {
				break;
			}
		}
		this.pmmlContainer = tcmParser.getPmmlContainer();
		// Without a PMML container init could not load any model, so the failure is raised here.
		if (this.pmmlContainer == null) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("The container of TCMXML is missing.");
			}
			throw new ACException(ACMessages.PMML_NOT_EXISTING,
					new Object[] {});
		}

		this.statXML = tcmParser.getStatXML();
		this.graph = tcmParser.getGraph();
		this.tsdpOutput = tcmParser.getTsdpOutput();
		// The stat XML's T value is copied into settings here, before init parses the remaining
		// settings.
		this.settings.setT(this.statXML.getT());
	}
}
