/*
 * Drives the time-series scoring step as an iterative director. setContainers reads the input
 * containers, init derives TSScoreSettings from them and the parameters, getExecutionPlan passes
 * everything to ExecutionPlanFactory, and postAnalyze keeps the last enriched data result.
 * setContainers must run before init, because init dereferences conParser and inputTsdpOutput.
 * setDataModel must also precede init, because init builds its var list from dataModel. The
 * container with at most one entry supplies a TSDPOutput, the larger one holds the built model and
 * its own TSDPOutput, and the two must share a time interval; the output data model is built
 * lazily and cached.
 */
package com.qualara.ac.tsc.score.component;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.base.ACCodes;
import com.qualara.ac.tsc.base.ACLocMessages;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.mapreduce.ExecutionPlanFactory;
import com.qualara.ac.tsc.score.output.OutDataModelHelper;
import com.qualara.ac.tsc.score.settings.TSScoreParameterParser;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.ac.tsc.score.settings.TSScoreSupportedParameters;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DataModelProducer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ScoreDirector implements IterativeExecutionDirector, DataModelConsumer, ContainerConsumerDirector, DataModelProducer {
	private static Logger log = Logger.getLogger(ScoreDirector.class);
	private MutableParameters parameters = null;
	private DirectorContext context = null;
	private DataModel dataModel = null;
	/**
	 * Set by postAnalyze once a data result is found; finished() reports it.
	 */
	private boolean done = false;

	private VarList inputDataVarList;
	/**
	 * Var list of the built model container's data model, filled by setContainers, as opposed to
	 * inputDataVarList, which describes the incoming data.
	 */
	private VarList builtModelVarList = null;

	private ContainerChannel inputContainer;
	private ContainerParser conParser = null;
	/**
	 * Read from the small container's TSDPOutput.json; its encode flag and time interval are
	 * checked against and copied into the settings.
	 */
	private TSDPOutput inputTsdpOutput = null;

	private TSScoreSettings settings = null;
	/**
	 * Moves to Finished or Failed in postAnalyze.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;

	private DataModel outputDM = null;

	public DirectorDescriptor getDescriptor() {
		if (log.isEnabledFor(Level.DEBUG)) log.debug("getDescriptor()");
		return new ACDirectorDescriptor("tsc", "score", "score director component of time series engine", TSScoreSupportedParameters.getSupportedParameters());
	}

	public void init(Parameters parameters, DirectorContext context) {
		if (log.isEnabledFor(Level.DEBUG)) log.debug("init()");
		this.parameters = new MutableParameters(parameters);
		this.context = context;

		// set tsindex and data time index
		int index = ScoreUtils.getRelativeIndex(conParser.getTsdpOutput(), inputTsdpOutput);
		settings = new TSScoreSettings();
		settings.setTsIndex(index);

		inputDataVarList = VarListHelper.createVarList(dataModel, parameters);

		// createSetting is passed the settings already holding tsIndex, and its return value
		// replaces the field.
		settings = TSScoreParameterParser.createSetting(parameters, this.context.getMessageService(), builtModelVarList, conParser, settings);
		// The values field is list-encoded; its element count is the number of time points per
		// record, e.g. a 12-element list gives 12 time points.
		ListEncoder encoder = (ListEncoder) inputDataVarList.getVar(settings.getValuesFieldIndex()).getEncoder();
		settings.setNumOfTimePoints(encoder.getElementCount());
		settings.setDataEncoded(inputTsdpOutput.getEncodeFlag());

		// Future points exist when the relative index lies before the last time point: with 12
		// points the last index is 11, so index 9 sets the flag and index 11 does not.
		if (index < settings.getNumOfTimePoints() - 1) {
			settings.setHasfutures(true);
		}
	}

	public ExecutionPlan getExecutionPlan() {
		if (log.isEnabledFor(Level.DEBUG)) log.debug("getExecutionPlan()");
		// Needs setContainers and init to have run, since it passes settings, inputDataVarList,
		// conParser and inputContainer.
		return ExecutionPlanFactory.createExecutionPlan(parameters, settings, inputDataVarList, conParser, inputContainer);
	}

	public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {
		if (log.isEnabledFor(Level.DEBUG)) log.debug("postAnalyze() start");
		DirectorExecutionResults.Result outputRecords = null;
		Iterator<DirectorExecutionResults.Result> itr = previousResults.iterator();
		DirectorExecutionResults.Result result = null;
		// Every result is scanned; among DATA results that are not the status or message channels,
		// the last one seen is kept.
		while (itr.hasNext()) {
			result = itr.next();
			DirectorExecutionResults.Result.ResultType rsType = result.getType();
			if (rsType == DirectorExecutionResults.Result.ResultType.DATA) {
				RecordChannel channel = result.asRecordChannel();
				String name = channel.getName();
				if (name.equals("statusRecordChannel") || name.equals("messagesRecordChannel")) { // skip the status and message channels
					continue;
				} else { // we only propagate the enriched data to the subsequent nodes
					outputRecords = result;
				}
			}
		}
		// Only the kept data result is returned, wrapped in a new results object; with none the
		// director is marked Failed and an ACException is thrown.
		if (outputRecords != null) {
			state = ACConstants.State.Finished;
			previousResults = new DirectorExecutionResults(outputRecords);
			if (log.isEnabledFor(Level.DEBUG)) log.debug("postAnalyze() end");
			done = true;
			return previousResults;
		} else {
			state = ACConstants.State.Failed;
			throw new ACException("no map/reduce result", ACMessages.RECORD_CHANNEL_ERROR);
		}
	}

	public DataModel getDataModel() {
		// Built on the first call from settings and both var lists, so init must have run by then;
		// later calls return the cached model.
		if (outputDM == null) {
			// 1. the var list for output data
			VarList outputVarList = ScoreUtils.createOutputVarList(settings, builtModelVarList, inputDataVarList, true);

			// 2. out put data model
			OutDataModelHelper outDMHelper = new OutDataModelHelper();
			outDMHelper.buildOutputDataModel(settings.getValueField(), settings.isDataEncoded(), outputVarList);
			outputDM = outDMHelper.getOutputDataModel();
		}

		return outputDM;
	}

	public void setContainers(ContainerChannel containerChannel) {
		this.inputContainer = containerChannel;

		ContainerIterator it = containerChannel.getContainerIterator();
		// Each container is classified by entry count, at most one entry for the TSDPOutput-only
		// container and more for the model container; if several of one kind arrive, the later one
		// overwrites the fields.
		while (it.hasNext()) {
			ReadableContainer readCont = it.next();
			readCont.open();
			if (log.isEnabledFor(Level.DEBUG)) log.debug("Readable container name: " + readCont.getName());

			// this should be the smaller container	
			if (readCont.getEntriesSet().size() <= 1) {
				// A null stream for TSDPOutput.json makes the input invalid; the container is
				// closed before throwing.
				InputStream is = readCont.getEntry("TSDPOutput.json").getData();
				if (is != null) {
					inputTsdpOutput = new TSDPOutput(is, true, true);
					IOUtils.close(readCont);
				} else {
					IOUtils.close(readCont);
					throw new ACException(Messages.INVALID_INPUT_CONTAINER);
				}
			} else { // this is the bigger one which contains time series data
				IOUtils.close(readCont);
				conParser = new ContainerParser(readCont);

				// The model's var list comes from the data model the parser reads out of the
				// container.
				builtModelVarList = VarListHelper.createVarList(conParser.getDataModel(), parameters);
			} //end of if-else
		}

		// Both containers must have been seen and the model container must carry its own
		// TSDPOutput, otherwise INVALID_INPUT_CONTAINER is thrown.
		if (conParser != null && conParser.getTsdpOutput() != null && inputTsdpOutput != null) {
			// ensure the input data container have the same period with the orignial data
			if (!conParser.getTsdpOutput().getDateTimeConvertor().getConvertorSettings().getTimeInterval().equals(inputTsdpOutput.getDateTimeConvertor().getConvertorSettings().getTimeInterval())) {
				// e.g. a model whose data had a monthly interval with incoming data at a weekly
				// interval fails here with INVALID_DATA.
				throw new ACException(Messages.INVALID_DATA);
			}
		} else {
			throw new ACException(Messages.INVALID_INPUT_CONTAINER);
		}
	}

	public void setDataModel(DataModel dataModel) {
		// Must be called before init, which builds inputDataVarList from this model.
		this.dataModel = dataModel;
	}

	public boolean finished() {
		return done;
	}

	public int getNumIterationsHint() {
		return 1;
	}

	private void digestMessages(RecordIterator iterator) {
		ACLocMessages messages = null;
		RecordIterator newIterator = iterator;
		// Deserializes an ACLocMessages from each record and merges each into the first one; an
		// empty iterator sends nothing.
		while (newIterator.hasNext()) {
			Record record = newIterator.next();
			ACLocMessages mapResult = ACSerializationUtils.readObject(ACLocMessages.class, record);
			if (messages == null) {
				messages = mapResult;
			} else {
				messages.merge(mapResult);
			}
		}

		if (messages != null) {
			// Merged messages go out as warnings through the settings' message service, so
			// settings must already exist.
			messages.sendWarningMessages(settings.getMessageService());
		}
	}

	private void digestCodes(RecordIterator iterator) {
		ACCodes codes = null;
		RecordIterator newIterator = iterator;
		// Same merge pattern as digestMessages, applied to ACCodes.
		while (newIterator.hasNext()) {
			Record record = newIterator.next();
			ACCodes mapResult = ACSerializationUtils.readObject(ACCodes.class, record);
			if (codes == null) {
				codes = mapResult;
			} else {
				codes.merge(mapResult);
			}
		}

		if (codes != null) {
			Set<FieldID> succes = new HashSet<FieldID>();
			Set<FieldID> fail = new HashSet<FieldID>();
			Set<ACCodes.ACCode> allCodes = codes.getAll();
			// Parameters of code 0 go into the success set and those of code 1 into the fail set,
			// each cast to String and wrapped as a FieldID; other codes are ignored.
			for (ACCodes.ACCode code : allCodes) {
				if (code.getCode() == 0) {
					Object[] params = code.getParams();
					for (Object param : params) {
						succes.add(new FieldID((String) param));
					}
				} else if (code.getCode() == 1) {
					Object[] params = code.getParams();
					for (Object param : params) {
						fail.add(new FieldID((String) param));
					}
				}
			}

			if (succes.isEmpty()) {
				// Having no successful series at all is fatal.
				throw new ACException(Messages.NO_TARGET_SCORED);
			} else {
				// Targets found in neither set get one SERIES_NOT_FIND_IN_DATA warning each, e.g.
				// targets {a,b,c} with a in success and b in fail warns only for c.
				Set<FieldID> all = new HashSet<FieldID>(settings.getTargetList());
				all.removeAll(succes);
				all.removeAll(fail);

				if (!all.isEmpty()) {
					for (FieldID fid : all) {
						settings.sendWarningMessage(Messages.SERIES_NOT_FIND_IN_DATA, fid);
					}
				}
			}
		}
	}
	
}
