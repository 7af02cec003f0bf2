/*
 * Drives a time-series reestimation run: it locates the input models and TSDP data, builds the
 * settings, picks a parallel plan, then collects results and exports output containers.
 * setContainers finds one TSDP-only container and one container with ES or ARIMA model targets.
 * init must run after setDataModel and setContainers, because it reads dataModel and tsdpOutput.
 * getExecutionPlan uses the container parser to pick a task-parallel or data-parallel plan.
 * postAnalyze routes result channels by name, merges serialized StatsManager records and exports
 * them, which fills the list that getContainerChannel later returns.
 */
package com.qualara.ac.tsc.reestimate;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.forecast.StatsManager;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.reestimate.mapreduce.ContainerParser4Reestimate;
import com.qualara.ac.tsc.reestimate.mapreduce.MapReduceState;
import com.qualara.ac.tsc.reestimate.mapreduce.ReduceShareData;
import com.qualara.ac.tsc.reestimate.mapreduce.ReestMultiDataParallelPlan;
import com.qualara.ac.tsc.reestimate.mapreduce.ReestMultiTaskParallelPlan;
import com.qualara.ac.tsc.reestimate.settings.SupportedParameters4Reest;
import com.qualara.ac.tsc.settings.ParameterParser;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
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
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ReestDirector implements ExecutionDirector, DataModelConsumer,
		ContainerConsumerDirector, ContainerProducerDirector {
	private static Logger log = Logger.getLogger(ReestDirector.class);

	private MutableParameters init_param = null;
	private DirectorContext context = null;
	/**
	 * Starts as Loaded and is changed only by getExecutionPlan, which sets it to Running.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;

	private DataModel dataModel;
	private VarList varList;
	/**
	 * mapSharedData and redSharedData are created only on the data-parallel branch of
	 * getExecutionPlan and stay null under task parallelism.
	 */
	private MapReduceState mapSharedData = null;
	private ReduceShareData redSharedData = null;
	private ContainerChannel inputContainer;
	/**
	 * A channel over just the TSDP container, built in setContainers and passed to the PMML
	 * export.
	 */
	private ContainerChannel inputTsdpContainer;
	private TSDPOutput tsdpOutput;
	private List<ReadableContainer> outputContainers;
	/**
	 * The parser of the container that holds model targets; getExecutionPlan dereferences it
	 * without a null check, so setContainers must have succeeded first.
	 */
	private ContainerParser4Reestimate conParser = null;

	private Settings settings;
	/**
	 * Built by merging the records from the map or reduce results channel; it stays null if no
	 * such records arrive.
	 */
	private StatsManager statsManager;
	
	/**
	 * Kept separate from statsManager and filled only from the predictor-models channel; both
	 * managers are handed together to the exports.
	 */
	private StatsManager statsManagerPredictors;

	/**
	 * set the data model
	 */
	@Override
	public void setDataModel(DataModel dataModel) {
		this.dataModel = dataModel;
	}

	/*
	 * (non-Javadoc)
	 * @see com.qualara.analyticframework.directorapi.ComponentProvider#getDescriptor()
	 */
	@Override
	public DirectorDescriptor getDescriptor() {
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("getDescriptor()"); //$NON-NLS-1$

		return new ACDirectorDescriptor(
				"tsc", //$NON-NLS-1$
				"reestimate", //$NON-NLS-1$
				"director component of Reestimate component of time series engine",
				SupportedParameters4Reest.getSupportedParameters());
	}

	@Override
	public void init(Parameters parameters, DirectorContext context) {
		this.init_param = new MutableParameters(parameters);
		this.context = context;
		
		// Needs dataModel, which is set by setDataModel beforehand.
		varList = VarListHelper.createVarList(dataModel, init_param);
		
		settings = new Settings();
		settings.setMessageService(new ACMessageService(context.getMessageService(), true));

		// tsdpOutput comes from setContainers; if that has not run yet, null is passed both here
		// and to parseTSDPOutput.
		ParameterParser parser = new ParameterParser(varList, tsdpOutput);

		// parse tsdpOutput
		parser.parseTSDPOutput(settings, tsdpOutput);
		parser.parseCommonParameters(settings, ParamParser.getParser(init_param));
		parser.parseScoreSettings(init_param, ParamParser.getParser(init_param), settings);
		
		// The raw value must be a Long. intValue keeps only the low 32 bits, so for example
		// 4294967297L becomes 1.
		settings.setMinModelsPerJobs(((Long)parameters.getParameter("minModelsPerJobs").getValue().getRawValue()).intValue()); //$NON-NLS-1$
		parser.parseParallerMode(settings, ParamParser.getParser(init_param));		
	}
	
	@Override
	public ExecutionPlan getExecutionPlan() {
		// collect the targets of all models in the input container
		Set<FieldID> globalTargetList = new HashSet<FieldID>();
		for (String one : conParser.getEsModelTargetList()) {
			globalTargetList.add(new FieldID(one));
		}
		
		for (String one : conParser.getArimaModelTargetList()) {
			globalTargetList.add(new FieldID(one));
		}
		
		settings.setGlobalTargetList(globalTargetList);
		
		ExecutionPlan execPlan = null;
		
		// The task-parallel plan receives the parser itself. The data-parallel plan instead gets
		// shared map and reduce state built from the ES target list and the ARIMA model.
		if (settings.isUseTaskParallel()) {
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("task parallel");//$NON-NLS-1$
			//task parallel
			execPlan = new ReestMultiTaskParallelPlan(init_param, inputContainer, settings, conParser);
		} else {
			mapSharedData = new MapReduceState(conParser.getEsModelTargetList(), conParser.getArimaModel());
			redSharedData = new ReduceShareData(mapSharedData, varList);
			execPlan = new ReestMultiDataParallelPlan(init_param, mapSharedData, redSharedData, inputContainer, settings);
		}
		
		// The state becomes Running as soon as a plan is produced, before any of it runs.
		state = ACConstants.State.Running;		
		
		return execPlan;
	}
	
	@Override
	public DirectorExecutionResults postAnalyze(
			DirectorExecutionResults results) {
		try {
			Iterator<DirectorExecutionResults.Result> it = results.iterator();
			DirectorExecutionResults.Result outputRecords = null;
			// Having no results at all is treated as an error. The exception thrown here is caught
			// by the ACException handler below, logged and rethrown unchanged.
			if (!it.hasNext()) {
				if (log.isEnabledFor(Level.ERROR))
					log.error("no reducer result in postAnalyze()"); //$NON-NLS-1$
				throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
			}

			// handle each result
			RecordIterator iteratorCodes = null;
			RecordIterator iteratorResults = null;
			// Only DATA results are routed, and a channel with any unlisted name is ignored. If
			// two channels share a role, such as both results channels, the later iterator
			// replaces the earlier one.
			while (it.hasNext()) {
				DirectorExecutionResults.Result result = it.next();
				if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
					RecordChannel channel = result.asRecordChannel();
					String name = channel.getName();
					RecordIterator iterator = channel.getRecordIterator();
					if (name.equals("mapResultsChannel") || name.equals("redResultsChannel")) //$NON-NLS-1$ //$NON-NLS-2$
						iteratorResults = iterator;
					else if (name.equals("messagesRecordChannel")) { //$NON-NLS-1$
						// Messages are digested at once inside the loop. Codes and statistics are
						// deferred until after it, so codes are always processed before statistics
						// whatever order the channels arrive in.
						TSUtils.digestMessages(iterator, settings);
					} else if (name.equals("statusRecordChannel")) //$NON-NLS-1$
						iteratorCodes = iterator;
					else if (name.equals("scoreRecordChannel")) //$NON-NLS-1$
						outputRecords = result;
					else if (name.equals("predictorModelsRecordChannel")) //$NON-NLS-1$
						digestPredictorResults(iterator);
				}
			}
			// digest iterator codes
			if (iteratorCodes != null) {
				TSUtils.digestCodes(iteratorCodes, settings, varList);
			}
			// digest iterator statResults
			if (iteratorResults != null) {
				digestResults(iteratorResults);
			}

			// write xml, pmml, split json
			export();

			// When a score channel is present, the caller receives only that result; otherwise the
			// original results are returned unchanged.
			if (outputRecords != null) {
				// for score, return only the score records
				results = new DirectorExecutionResults(new DirectorExecutionResults.Result[] {outputRecords});
			}
			
			return results;

		} catch (ACException e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Error occured while post analyzing: " + e); //$NON-NLS-1$
			throw e;
		} catch (Exception e) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Unknown error occured while post analyzing: " + e); //$NON-NLS-1$
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	/* Merge the reduced results into the local stats manager
	 * @param iterator the iterator of model results
	 */
	private void digestResults(RecordIterator iterator) {
		iterator = RecordChannelHelper
				.filterOutCustomRecordIteratorMultiChunks(iterator);

		while (iterator.hasNext()) {
			Record record = iterator.next();
			StatsManager mapResult = ACSerializationUtils.readObject(StatsManager.class, record);
			
			// The first deserialized manager becomes the accumulator and absorbs all later ones.
			// For records A, B and C this runs A.merge(B) and then A.merge(C), so A is modified.
			if (statsManager == null)
				statsManager = mapResult;
			else
				statsManager.merge(mapResult);
		}
	}
	
	private void digestPredictorResults(RecordIterator iterator) {
		iterator = RecordChannelHelper
				.filterOutCustomRecordIteratorMultiChunks(iterator);

		while (iterator.hasNext()) {
			Record record = iterator.next();
			StatsManager mapResult = ACSerializationUtils.readObject(StatsManager.class, record);
			
			if (statsManagerPredictors == null) {
				statsManagerPredictors = mapResult;
			} else {
				statsManagerPredictors.merge(mapResult);
			}
		}
	}

	private void export() {
		// A new list is made on every call and later read by getContainerChannel; the capacity of
		// 2 is only an initial size.
		outputContainers = new ArrayList<ReadableContainer>(2);
		
		// The PMML export happens whenever models are exported. The statistics XML is exported as
		// well unless only a scoring model is being built.
		if(settings.isExportModels()) {
			
			TSUtils.exportPMML(context.getContainerService(),
					outputContainers, statsManager, settings, context.getApplicationInfo(), dataModel, inputTsdpContainer, statsManagerPredictors);		
			
			if (!(settings.isBuildScoringModelOnly()))
				TSUtils.exportStatXML(context.getContainerService(),
					outputContainers, statsManager, settings, init_param, dataModel, statsManagerPredictors);
			
		}
		
		// Split JSON export does not depend on exportModels; it needs a split-field index array
		// that is non-null and non-empty.
		if (settings.getSplitFieldIndex() != null && settings.getSplitFieldIndex().length > 0)
			TSUtils.exportSplitJson(context.getContainerService(),
					outputContainers, statsManager, settings);
	}

	@Override
	public void setContainers(ContainerChannel containerChannel) {
		// The whole channel is kept so the execution plan can read it; the loop below only
		// inspects it.
		inputContainer = containerChannel;
		ContainerIterator it = containerChannel.getContainerIterator();
		ReadableContainer tsdpCon = null;
		// Each container is parsed. A TSDP-only container is remembered, with a later one
		// replacing an earlier one. The loop breaks at the first model container found once a TSDP
		// container has been seen. Before that point, each model container replaces the previous
		// parser, so the order M1, T, M2 ends with M2.
		while (it.hasNext()) {
			ReadableContainer readCont = it.next();
			ContainerParser4Reestimate tmp = new ContainerParser4Reestimate( readCont, false);
			if (tmp.isOnlyTsdp()) {
				tsdpCon = readCont;
				tsdpOutput = tmp.getTsdpOutput();
			} else if (tmp.getArimaModelTargetList().size() > 0 || tmp.getEsModelTargetList().size() > 0){
				conParser = tmp;
				if (tsdpCon != null)
					break;
			}
		}
		
		// Both a model container and a TSDP container are required; if either is missing the run
		// fails here.
		if (conParser == null || tsdpCon == null) {
			if (log.isEnabledFor(Level.ERROR))
				log.error("Input continer need PMML and tsdp both"); //$NON-NLS-1$
			throw new ACException(Messages.INVALID_INPUT_CONTAINER);
		}
			
		// now the container only has one and always has TSDP and PMML;
		final ReadableContainer tsdpContainer = tsdpCon;		
		
		// Each call to getContainerIterator returns a fresh iterator that yields tsdpContainer
		// exactly once. Its hasNext stays true until next has been called.
		inputTsdpContainer = new ContainerChannel() {
			@Override
			public String getName() {
				return "TSDPoutput";
			}
			@Override
			public ContainerIterator getContainerIterator() {
				return new ContainerIterator() {
					boolean isNext = true;
					@Override
					public boolean hasNext() {
						return isNext;
					}

					@Override
					public ReadableContainer next() {
						isNext = false;
						return tsdpContainer;
					}

					public float getProgress() {
						return 0.1f;
					}
				};
			}
		};
	}

	@Override
	public ContainerChannel getContainerChannel() {
		// outputContainers is created in export, so this call relies on postAnalyze having run. It
		// returns null when nothing was exported.
		if (outputContainers.size() == 0)
			return null;
		
		return new ContainerChannel() {

			// The iterator is created once per channel and shared by every ContainerIterator this
			// channel returns, so a second getContainerIterator call continues where the first
			// stopped instead of starting over.
			private Iterator<ReadableContainer> iter = outputContainers.iterator();

			private int contIterCount = 0;

			@Override
			public ContainerIterator getContainerIterator() {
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
						// Progress is derived only from how many containers have been taken. With
						// three containers the values read 0 before the first, 0.1 after it, then
						// 1 after the second and the third.
						switch (contIterCount) {
						case 0 : return 0f;
						case 1 : return 0.1f;
						default : return 1f;
						}
					}
				};
			}

			@Override
			public String getName() {
				return "TSC_Re_estimate_OutputContainerChannel";
			}
		}; 
	}
}
