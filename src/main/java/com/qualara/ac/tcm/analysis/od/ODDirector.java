/*
 * Runs outlier detection on time series against previously built TCM models, as a framework
 * director run for one MapReduce pass. The framework must call setDataModel and setContainers
 * before init, because init reads the data model and the parsed statistics, graph and TSDP output.
 * init resolves the target series and loads their score models, then arms a single
 * OUTLIER_DETECTION job; getExecutionPlan turns that into an ODPlan. postAnalyze merges the
 * serialized per-task ODResults and export writes one JSON entry per target into a new container,
 * which getContainerChannel then serves. The fields state, mrJob and mrDone carry progress between
 * these calls and decide what each call does.
 */
package com.qualara.ac.tcm.analysis.od;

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
import com.qualara.ac.tcm.analysis.mapreduce.ODPlan;
import com.qualara.ac.tcm.analysis.mapreduce.ODResult;
import com.qualara.ac.tcm.analysis.mapreduce.ODResults;
import com.qualara.ac.tcm.analysis.parameter.ODSettings;
import com.qualara.ac.tcm.analysis.parameter.ParameterParser;
import com.qualara.ac.tcm.analysis.parameter.SupportedParameter;
import com.qualara.ac.tcm.analysis.parameter.TimeSettings;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.score.model.ModelManager;
import com.qualara.ac.tcm.score.model.ModelType;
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
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Director component for outlier detection in TCM (Temporal Causal Modeling) 
 */
public class ODDirector implements IterativeExecutionDirector, 
	ContainerProducerDirector, DataModelConsumer, ContainerConsumerDirector {

	private final static Logger log = Logger.getLogger(ODDirector.class);
	
	/**
	 * finished() dumps this log on every call made after mrDone is set, not only the first.
	 */
	private ACMRJobsLog acLog; //logger for job execution logging

	/**
	 * Returned as the iteration hint; the constructor sets it to 1 and nothing shown changes it.
	 */
	private int totalMRjobs;

	/**
	 * Goes from Loaded to Initialized at the end of init and to Failed on any error in
	 * postAnalyze; postAnalyze does nothing unless it is Initialized.
	 */
	private ACConstants.State state;
	private DirectorContext context;
	private MutableParameters parameters;

	private ODSettings settings;

	private DataModel dataModel;
	private VarList varList;

	/**
	 * Set only by digestResults once outlier-detection records have been consumed; finished()
	 * reports it.
	 */
	private boolean mrDone;
	/**
	 * Stays UNKNOWN until init succeeds, so getExecutionPlan returns null if called earlier.
	 */
	private MapReduceJob mrJob;
	private StatXMLParser statXML;

	private ModelManager modelManager;
	/**
	 * Kept parallel to the settings' target time series list: export reads both with the same
	 * index.
	 */
	private List<FieldID> targetIDs;

	private ReadableContainer pmmlContainer;
	private ContainerChannel containerChannel;
	/**
	 * Positions of the dimension and metric fields in varList, the current data, as opposed to the
	 * build-time var list from the stat XML.
	 */
	private int[] dimMetricFieldIndex;
	private int valuesFieldIndex;
	private TargetPredictorGraph graph;
	private TSDPOutput tsdpOutput;
	/**
	 * Filled by export and read by the channel from getContainerChannel; with one export per run
	 * it holds at most one container.
	 */
	private List<ReadableContainer> outputContainers;

	/**
	 * Null until the first task result arrives; later results are merged into it.
	 */
	private ODResults finResult;
	
	private ACMessageService msgService;
	
	public ODDirector() {
		this.acLog = new ACMRJobsLog();
		this.totalMRjobs = 1;
		this.state = ACConstants.State.Loaded;
		this.settings = new ODSettings();
		mrDone = false;
		mrJob = MapReduceJob.UNKNOWN;
		outputContainers = new ArrayList<ReadableContainer>();
	}

	@Override
	/**
	 *  Queries if this IterativeExecutionDirector has finished execution.
	 *  @return True if finished
	 */
	public boolean finished() {
		if (mrDone) {
			this.acLog.dumpLogInfo();
		}
		return mrDone;
	}

	/**
	 * Returns the number of MapReduce jobs that need to be invoked to complete the analysis.
	 * @return the number of MapReduce jobs to be called.
	 */
	public int getNumIterationsHint() {
		return totalMRjobs;
	}

	/**
	 * Used for obtaining the configuration properties of director component of OD algorithm. 
	 * @return the configuration properties of director component of OD algorithm
	 */
	public DirectorDescriptor getDescriptor() {
		DirectorDescriptor descriptor = new ACDirectorDescriptor("tcm", "od",
				"director component of od component of TCM engine",
				SupportedParameter.getODSupportedParameters());
		return descriptor;
	}

	@Override
	public ExecutionPlan getExecutionPlan() {

		ExecutionPlan result = null;
		
		if (mrJob == MapReduceJob.OUTLIER_DETECTION) {
			// The lag sent to the plan is the one init copied from the first TCM-type model, or
			// the parsed setting if no such model was found.
			parameters.setParameter(Parameter.makeIntParam("maxLag",
					settings.getLag()));
			result = new ODPlan(parameters, containerChannel, targetIDs);
			this.acLog.startMRJob(this.mrJob.toString());
		}

		return result;
	}

	@Override
	public void init(Parameters params, DirectorContext directorContext) {
		// Wrapped as mutable so getExecutionPlan can add maxLag to the parameters the plan
		// receives.
		this.parameters = new MutableParameters(params);
		this.context = directorContext;
		
		this.msgService = new ACMessageService(context.getMessageService());
		
		// dataModel must already be set by setDataModel; varList describes the data being scored,
		// while buildVarList describes the data the models were built on.
		this.varList = VarListHelper.createVarList(dataModel, parameters);
		VarList buildVarList = statXML.getVarList();
		
		// tsdpOutput comes from setContainers, so that call has to happen before init.
		ParameterParser.parseODSettings(this.settings, parameters, this.tsdpOutput);
		
		int[] dimMetricFieldValueIndex = Utility.getDimMetricFieldValueIndex(buildVarList, statXML.getDimFields(),statXML.getDimMetricFieldIndex());
		
		List<List<String>> targets = settings.getTargetTimeSeries();
		HashMap<FieldID,Object> duplicatedMap = new HashMap<FieldID,Object>();
		// With no requested targets, every target series in the graph is taken in graph order,
		// capped at maxTargetsNum when that is positive; for example 10 graph targets with a cap
		// of 3 keep the first 3, and a cap of 0 keeps all 10.
		if (targets == null || targets.isEmpty()) {
			List<String> targetList = graph.getAllTargetSeries();
			int num = 0;
			int maxNum = this.settings.getMaxTargetsNum();
			targets = new ArrayList<List<String>>(maxNum > 0 ? Math.min(targetList.size(), maxNum) : targetList.size());
			targetIDs = new ArrayList<FieldID>(maxNum > 0 ? Math.min(targetList.size(), maxNum) : targetList.size());
			for (String series : targetList) {
				FieldID fid = new FieldID(series);
				targets.add(Utility.getDimMetricFieldNameList(buildVarList, fid,dimMetricFieldValueIndex));
				targetIDs.add(fid);
				num++;
				if (maxNum > 0 && num >= maxNum)
					break;
			}
			settings.setTargetTimeSeries(targets);
		} else {
			// Each requested target becomes a FieldID; a wildcard expands to concrete IDs that the
			// graph marks as targets. duplicatedMap drops repeats across all requests, so "A"
			// listed twice, or matched by both a wildcard and a name, is kept once.
			List<List<String>> targetsExpanded = new ArrayList<List<String>>(targets.size());
			this.targetIDs = new ArrayList<FieldID>(targets.size());
			for(List<String> target : targets) {
				FieldID fid = Utility.getFieldID(buildVarList, target,statXML.getDimMetricFieldIndex(),dimMetricFieldValueIndex);
				if (fid.hasWildcard()) {
					List<FieldID> fidList = Utility.expandWildcardFieldID(buildVarList, fid, dimMetricFieldValueIndex);
					for(FieldID one : fidList) {
						// Wildcard matches that are not graph targets are skipped without a
						// warning, unlike the explicit names below.
						if (graph.isTarget(one.toString()) && !duplicatedMap.containsKey(one))
						{
							targetsExpanded.add(Utility.getDimMetricFieldNameList(buildVarList, one,dimMetricFieldValueIndex));
							targetIDs.add(one);
							duplicatedMap.put(one, null);
						}
					}
				}
				else {
					if (graph.isTarget(fid.toString())) {
						if (!duplicatedMap.containsKey(fid)) {
							targetsExpanded.add(Utility.getDimMetricFieldNameList(buildVarList, fid,dimMetricFieldValueIndex));
							targetIDs.add(fid);
							duplicatedMap.put(fid, null);
						}
					}
					else
						msgService.sendWarningMessage(Messages.IGNORE_TIME_SERIES_OD,
								new Object[] {Utility.getDimMetricFieldValue(buildVarList, fid, statXML.getDimMetricFieldIndex())});
				}
			}
			
			targets = targetsExpanded;
			settings.setTargetTimeSeries(targets);
		}
		// Raised both when nothing was requested and the graph has no targets, and when every
		// requested series was filtered out.
		if (targets.size() == 0) 
			throw new ACException(Messages.MISSING_TARGET_TIME_SERIES);
		
		this.dimMetricFieldIndex = Utility.getDimMetricFieldIndex(this.varList, statXML.getDimFields(), statXML.getMetricField());

		this.valuesFieldIndex = this.varList.indexOf(statXML.getValueField());
		if (this.valuesFieldIndex == -1) 
			throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, statXML.getValueField());
		// The number of time points is the element count of the list-valued values field.
		settings.setNumOfTimePoints(Utility.getListVariableElementCount(this.varList,this.valuesFieldIndex));

		if (log.isDebugEnabled()) {
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("dimMetricFieldIndex: "
						+ Arrays.toString(this.dimMetricFieldIndex));
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("valuesFieldIndex: " + this.valuesFieldIndex);
		}

		// The manager maps between the current and build var lists and loads from the PMML
		// container only the models for the resolved targets.
		this.modelManager = new ModelManager(this.varList, buildVarList, this.dimMetricFieldIndex);
		this.modelManager.getModels(this.pmmlContainer, this.targetIDs);

		// take the lag from the first TCM model and validate the settings
		boolean validated = false;
		// Only the first target whose model is of TCM type supplies the lag and triggers
		// checkTimeRange and validate; if no target has one, these checks are not run.
		for (FieldID fid : this.targetIDs) {
			TCMScoreModel scoreModel = this.modelManager.getTCMModel(fid);
			if (scoreModel != null
					&& scoreModel.getModelType() == ModelType.TCM
					&& !validated) {
				settings.setLag(scoreModel.getMaxLag());
				settings.checkTimeRange();
				settings.validate();
				validated = true;
				break;
			}
		}

		// Arming the job here is what lets getExecutionPlan return a plan.
		this.mrJob = MapReduceJob.OUTLIER_DETECTION;
		this.state = ACConstants.State.Initialized;
	}

	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
		try {
			// Returns null without touching the results when init did not finish or an earlier
			// call failed.
			if (this.state != ACConstants.State.Initialized) 
				return null;

			this.acLog.endOfMRComputation();

			RecordIterator reducerResultIterator = null;
			Iterator<DirectorExecutionResults.Result> it = results.iterator();
			DirectorExecutionResults.Result result;

			// Only the first result is read; an empty result set marks the director Failed and
			// raises a channel error.
			if (it.hasNext()) {
				result = it.next();
				reducerResultIterator = result.asRecordChannel().getRecordIterator();
			} else {
				this.state = ACConstants.State.Failed;
				if (log.isEnabledFor(Level.ERROR))
					log.error("no reducer result in postAnalyze()");
				throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
			}
			
			digestResults(reducerResultIterator,this.mrJob);
			this.acLog.endOfContoller();
		}
		catch(ACException e) {
			this.state = ACConstants.State.Failed;
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Error occured while post analyzing: " + e);
			}
			throw e;
		} catch (Exception e) {
			this.state = ACConstants.State.Failed;
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Unknown error occured while post analyzing: " + e);
			}
			throw new ACException(e,ACMessages.UNKNOWN_ERROR);
		}
		return results;
	}
	
	/**
	 * Reads each record as a serialized ODResults, stops at the first one reporting a failure, and
	 * merges the rest into finResult.
	 */
	private void digestResults(RecordIterator iterator,MapReduceJob job) {
		if (this.mrJob == MapReduceJob.OUTLIER_DETECTION) {
				// Custom records are filtered out of the reducer stream so only result records are
				// deserialized.
				RecordIterator newIterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(iterator);
				while (newIterator.hasNext()) {
					Record record = newIterator.next();
					ODResults mapResult = ACSerializationUtils.readObject(ODResults.class,record);
					if (!mapResult.isOK())
						mapResult.throwExecption();
					if (finResult == null)
						finResult = mapResult;
					else
						finResult.merge(mapResult);
				}
			
			mrDone = true;
		}
		// Export runs once, after all records are merged.
		if (mrDone)
			export();
		
	}

	/**
	 * Builds one container with one JSON entry per target that has a merged result; targets with
	 * no result get no entry.
	 */
	private void export() {
		try {
			MetaData metadata = new MetaData(new Tuple2<String, String>("mime-type", 
					MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType()));
			WritableContainer writableContainer = context.getContainerService().buildContainer("TCMAnalysis", metadata);
			writableContainer.open();
			
			List<List<String>> targets = this.settings.getTargetTimeSeries();
			// Index j relies on targets and targetIDs having been filled in the same order by
			// init.
			for (int j = 0; j < this.targetIDs.size(); j++) {
				List<String> targetTimeSeries = targets.get(j);
				FieldID fid = this.targetIDs.get(j);
				
				ODResult r = finResult.get(fid);
				if (r == null)
					continue;
				List<Integer> outliers = r.getOutliers();
				List<Double> observedVals = r.getObservedVals();
				List<Double> predictedVals = r.getPredictedVals();
				List<Double> probabilities = r.getProbabilities();
		
				// Entries are named after the FieldID text, for example a series ID "X" gives
				// "X.json".
				OutputStream os = writableContainer.createEntry(new ContainerEntry(fid.toString() + ".json",metadata));
				Writer writer = new OutputStreamWriter(os, "UTF-8");
		
				JsonWriter jsonWriter = new JsonWriter(writer,false);
				jsonWriter.openObject();
				jsonWriter.field("outlierDetection");
				jsonWriter.openObject();
				jsonWriter.field("analysisSettings");
				jsonWriter.openObject();
				jsonWriter.field("targetTimeSeries");
				jsonWriter.openArray();
				for(String ts: targetTimeSeries)
					jsonWriter.value(ts);
				jsonWriter.closeArray();
				
				TimeSettings timeSettings = this.settings.getTimeSettings();
				// Standard time writes single start and end values; non-standard time writes each
				// bound as a list of integers.
				if( timeSettings.isStdTime() ) {
					jsonWriter.field("stdStartTime",timeSettings.getStdStartTime());
					jsonWriter.field("stdEndTime",timeSettings.getStdEndTime());
				}
				else {
					List<Integer> nonStdStartTime = timeSettings.getNonStdStartTime();
					jsonWriter.field("nonStdStartTime");
					jsonWriter.openArray();
					for (Integer i : nonStdStartTime) 
						jsonWriter.value(i);
					jsonWriter.closeArray();
					List<Integer> nonStdEndTime = timeSettings.getNonStdEndTime();
					jsonWriter.field("nonStdEndTime");
					jsonWriter.openArray();
					for (Integer i : nonStdEndTime) 
						jsonWriter.value(i);
					jsonWriter.closeArray();
				}
				jsonWriter.field("threshold",this.settings.getThreshold());
				jsonWriter.field("isDataEncoded",this.settings.isDataEncoded());
				
				jsonWriter.closeObject();

				DateTimeConvertor dateTimeConvertor = timeSettings.getDateTimeConvertor();
				CyclicsEncoder cyclicEncoder = new CyclicsEncoder(dateTimeConvertor.getConvertorSettings().getCyclicRangeList());
				// Each outlier index is mapped to a time value and written as a long.
				if( timeSettings.isStdTime()) {
					jsonWriter.field("stdOutlierTimePoints");
					jsonWriter.openArray();
					for(Integer i : outliers) {
						// TODO conversion to long may cause problem
						jsonWriter.value((long)dateTimeConvertor.mapIndex2Time(i));
					}
					jsonWriter.closeArray();
				}
				else {
					jsonWriter.field("nonStdOutlierTimePoints");
					jsonWriter.openArray();
					for(Integer i : outliers) {
						// The time is decoded into cyclic components and cut to the
						// remaining-cyclics count, so a four-part decode with two remaining
						// cyclics writes only the first two, each as a long.
						double[] cyclicTime = Arrays.copyOf(cyclicEncoder.decode(dateTimeConvertor.mapIndex2Time(i)),dateTimeConvertor.getConvertorSettings().getRemainedCyclics());
						jsonWriter.openArray();
						// TODO conversion to long may cause problem
						for (double d : cyclicTime)
							jsonWriter.value((long)d);
						jsonWriter.closeArray();
					}
					jsonWriter.closeArray();
				}
				
				// Observed, predicted and probability values are written as three separate arrays
				// in the order the result lists hold them.
				jsonWriter.field("observedValues");
				jsonWriter.openArray();
				for (Double i : observedVals) 
					jsonWriter.value(i);
				jsonWriter.closeArray();
				jsonWriter.field("predictedValues");
				jsonWriter.openArray();
				for (Double i : predictedVals) 
					jsonWriter.value(i);
				jsonWriter.closeArray();
				
				jsonWriter.field("outlierProbabilities");
				jsonWriter.openArray();
				for (Double i : probabilities) 
					jsonWriter.value(i);
				jsonWriter.closeArray();
				
				jsonWriter.closeObject();
				jsonWriter.closeObject();
				
				// The writer is flushed and closed before the entry stream so buffered UTF-8 text
				// reaches the entry.
				writer.flush();
				writer.close();
				os.close();
			}

			// The container is closed before its readable view is published to the output channel.
			writableContainer.close();
			this.outputContainers.add(writableContainer.asReadableContainer());
		} catch (Exception e) {
			throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
		}
	}

	@Override
	public ContainerChannel getContainerChannel() {
		// The container iterator is created once per channel, so every ContainerIterator from the
		// same channel shares it and continues where the previous one stopped.
		ContainerChannel cc = new ContainerChannel () {
			
			private Iterator<ReadableContainer> iter = outputContainers.iterator();
			private int contIterCount = 0;
			
			@Override
			public ContainerIterator getContainerIterator() 
			{
				return  new ContainerIterator() {

					@Override
					public boolean hasNext() {
						return iter.hasNext();
					}

					@Override
					public ReadableContainer next() {
						contIterCount++;
						return iter.next();
					}

					// Progress is 0 before any container is taken, 0.1 after the first, and 1
					// after two or more; with the single exported container it stops at 0.1.
					public float getProgress() {
						switch (contIterCount) {
						case 0:
							return 0.0f;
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
				return "TCM_OD_OutputContainerChannel";
			}
		};
		return cc;
	}
	@Override
	public void setDataModel(DataModel model) {
		this.dataModel = model;

	}	
	
	@SuppressWarnings("unchecked")
	@Override
	public void setContainers(ContainerChannel channel) {
		
		TCMXMLParser tcmParser = new TCMXMLParser();
		this.containerChannel = channel;
		
		// Containers are scanned until the parser accepts one; any containers after it are not
		// read.
		ContainerIterator iter = channel.getContainerIterator();
		
		while (iter.hasNext()) {
			ReadableContainer inputContainer = iter.next();
			if (tcmParser.parse(inputContainer))
				break;
		}
		
		this.pmmlContainer = tcmParser.getPmmlContainer();
		// No accepted container leaves no PMML to load models from, so setup stops here.
		if (pmmlContainer == null) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("The container of TCMXML is missing.");
			throw new ACException(ACMessages.PMML_NOT_EXISTING);
		}
		this.statXML = tcmParser.getStatXML();
		this.graph = tcmParser.getGraph();
		this.tsdpOutput = tcmParser.getTsdpOutput();
		
		// T is copied from the stat XML into the settings before init parses the remaining OD
		// settings.
		settings.setT(statXML.getT());
	}

}
