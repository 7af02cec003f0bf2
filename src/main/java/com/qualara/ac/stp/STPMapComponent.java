/*
 * Runs the map step of the STP engine and hands its results to later components. Calls must come
 * in order: init, then setInputData, then getRecordChannels. init records the task id and the
 * enhancement flag. setInputData reads the shared-data channel and the record channel, builds the
 * variable list and settings, and runs the step chosen by the "jobType" parameter. Enhanced fit
 * regression and every other job store their results in fields. Refit regression does no work
 * there; getRecordChannels later builds its output from the stored iterator and shared data.
 */
package com.qualara.ac.stp;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.record.FilterRecordIterator;
import com.qualara.ac.ppm.base.MapperEnhanceHelper;
import com.qualara.ac.stp.base.STPUtils;
import com.qualara.ac.stp.mr.MapReduceJob;
import com.qualara.ac.ppm.mr.MultiSortRecord;
import com.qualara.ac.stp.mr.ResultFactory;
import com.qualara.ac.stp.mr.STPMapReduceFactory;
import com.qualara.ac.stp.mr.StpMapper;
import com.qualara.ac.stp.mr.fitregression2.FitRegressionResult;
import com.qualara.ac.stp.parameters.STPSettings;
import com.qualara.ac.stp.parameters.SettingParser;
import com.qualara.ac.stp.parameters.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class STPMapComponent implements AnalyticComponent, Progressable,
		RecordProducer, MultiDataPass {

	/**
	 * A log4j logger to do logging
	 */
	private static final Logger log = Logger.getLogger(STPMapComponent.class);

	/**
	 * setInputData does its work only when the state is Initialized, so a call before init or a
	 * second call does nothing.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;

	/**
	 * Stays 0 until setInputData reads the channels, becomes 0.1 after reading them, and becomes 1
	 * only when the map step ends without an exception.
	 */
	private float progress = 0f;

	private MutableParameters parameters;

	private VarList varList;

	/**
	 * Taken from the last channel not named "mapSharedDataChannel"; the refit path reads it only
	 * later, in getRecordChannels.
	 */
	RecordIterator dataIter = null;

	/**
	 * Built from the first record of the shared-data channel; stays null when no such channel is
	 * given.
	 */
	DataInput sharedData = null;

	private STPSettings settings;

	// initialize the job name before job.
	private String jobName;

	/**
	 * Used when the context has no "task.id" property; also serves as the key of the fit
	 * regression result map.
	 */
	private int taskId = 1;

	/**
	 * The "enhanceFitRegression" parameter overrides this in init; when false, fit regression goes
	 * through the generic mapper path.
	 */
	private boolean isEnhanceFitRegression = true;

	// for other type of job.
	private List<MultiSortRecord> mapResults;

	// for fit regression job.
	private Map<String, ACSerializable> mapResultsOfFitRegression = null;

	@Override
	public void cancel() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("cancel");
		}
		state = ACConstants.State.Canceled;
	}

	/**
	 * Needs jobName, so setInputData must run first; before that, fromString receives null.
	 */
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("getRecordChannels");
		}
		// special process for map data.
		if (MapReduceJob.fromString(jobName) == MapReduceJob.REFIT_REGRESSION_MODEL) {
			return STPMapReduceFactory.createMapOutput(dataIter, sharedData,
					varList, parameters, MapReduceJob.fromString(jobName));
		}
		return new Traversable<RecordChannel>() {

			// Flipped by the first next(), so the traversal yields exactly one channel.
			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				// Repeats the test from setInputData, so this reads the same result field that
				// setInputData filled.
				if (isEnhanceFitRegression
						&& MapReduceJob.fromString(jobName) == MapReduceJob.FIT_REGRESSION_MODEL) {
					if (log.isEnabledFor(Level.DEBUG)) {
						log.debug("fit regression mapper : getRecordChannels()");
					}
					return RecordChannelHelper
							.generateCustomRecordChannelMultiChunks(
									"mapResultsChannel",
									mapResultsOfFitRegression);
				} else {
					// For the generic path, the data model comes from the job type, varList and
					// settings. The iterator is over the list stored by setInputData.
					return MapperEnhanceHelper.generateRecordChannel(
							"mapResultsChannel", ResultFactory
									.createDataModel(
											MapReduceJob.fromString(jobName),
											varList, settings),
							mapResults.iterator());
				}
			}
		};
	}

	@Override
	public float getProgress() {
		return progress;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("getDescriptor");
		}
		return new ACComponentDescriptor("stp",
				"stp_mapper",
				"mapper component of STP engine",
				SupportedParameters.getSupportedParameters());
	}

	/**
	 * Parameters are copied into a MutableParameters, and the task id is added as "taskID", so the
	 * parser and mappers see it together with the caller's values.
	 */
	@Override
	public void init(ComponentContext context, Parameters paras) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("init");
		}
		Integer idValue = context.getProperties().getInt("task.id");
		if (idValue != null) {
			taskId = idValue;
		}
		parameters = new MutableParameters(paras);
		// remember task id.
		parameters.setParameter(Parameter.makeIntParam(
				"taskID", taskId));
		state = ACConstants.State.Initialized;
		if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
			log.debug("taskId: " + taskId);
		}
		// The parser is built after "taskID" is added, so it reads the updated parameter set.
		ParamParser parser = ParamParser.getParser(parameters);
		if (parser.hasParam("enhanceFitRegression")) {
			isEnhanceFitRegression = parser
					.getBool("enhanceFitRegression");
		}
	}

	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {
		// nothing for STP.

	}

	/**
	 * Feeds every record, through a FilterRecordIterator over varList, into a FitRegressionResult
	 * seeded from the shared data. varList must already be set. It returns a one-entry map keyed
	 * by the task id as text, so task 3 yields the key "3".
	 */
	protected Map<String, ACSerializable> runFitRegression(DataInput sharedData,
			RecordIterator dataIter) {
		Map<String, ACSerializable> mapperResults = null;
		FitRegressionResult mapper = new FitRegressionResult(sharedData);
		FilterRecordIterator recIter = new FilterRecordIterator(dataIter,
				varList);
		mapper.updateForIterator(recIter);
		mapperResults = new HashMap<>();
		mapperResults.put(String.valueOf(taskId), mapper);
		if (log.isDebugEnabled()) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("fit regression mapper : setInputData()");
			}
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("total records: " + recIter.getNTotalRecords());
			}
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("valid records: " + recIter.getNValidRecords());
			}
		}
		return mapperResults;
	}
	
	/**
	 * The channels are read first, because the chosen map step needs the iterator, shared data,
	 * varList and settings they provide.
	 */
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("setInputData");
		}
		if (state == ACConstants.State.Initialized) {
			// when no input data set, we can't change state to running.
			// set it in here directly.
			state = ACConstants.State.Running;
			// Clearing these means that channels missing from this input leave null, not values
			// from earlier.
			try {
				dataIter = null;
				sharedData = null;
				// Custom record channels are dropped before the loop, so only plain record
				// channels are classified.
				Traversable<RecordChannel> iter = AFUtils
						.filterOutCustomRecordChannels(inputData);
				while (iter.hasNext()) {
					RecordChannel recordChannel = iter.next();
					String name = recordChannel.getName();
					RecordIterator recordIter = recordChannel
							.getRecordIterator();
					// init shared data.
					if ("mapSharedDataChannel".equals(name)) {
						// Only the first record of the shared channel is read and turned into a
						// DataInput.
						sharedData = STPUtils.createDataInput(recordIter
								.next());
					} else {
						// init data iterator.
						dataIter = recordIter;
						// Each data channel overwrites varList and settings, so with several data
						// channels the last one decides them.
						DataModel dataModel = recordChannel.getDataModel();
						varList = VarListHelper.createVarList(dataModel,
								parameters);
						// init settings instance
						SettingParser settingParser = new SettingParser(varList,
								parameters);
						settings = settingParser.parse();
						// Runs after parse, so settings are built from the roles as they stood
						// before these fields were switched to input.
						STPUtils.changeLocationTimeFieldsRoleToInput(varList,
								settings);
					}
				}
				// notify dependent components the progress now
				progress = 0.1f;

				ParamParser parser = ParamParser.getParser(parameters);
				// jobName gets its only value here; getRecordChannels depends on it.
				jobName = parser.getString("jobType");
				if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
					log.debug("jobName: " + jobName);
				}
				// check for enhance fit regression here.
				if (isEnhanceFitRegression
						&& MapReduceJob.fromString(jobName) == MapReduceJob.FIT_REGRESSION_MODEL) {
					mapResultsOfFitRegression = runFitRegression(sharedData,
							dataIter);
				} else if (MapReduceJob.fromString(jobName) == MapReduceJob.REFIT_REGRESSION_MODEL) {
					// we don't process refit regression model in here.
				} else {
					// The factory picks a mapper by job name. That mapper consumes dataIter and
					// fills mapResults for getRecordChannels.
					StpMapper mapper = STPMapReduceFactory.createMapper(jobName);
					mapper.initMapper(parameters, varList, sharedData);
					mapper.processRecords(dataIter);
					mapResults = mapper.getMapperResults();
				}
			} catch (ACException e) {
				state = ACConstants.State.Failed;
				if (log.isEnabledFor(Level.ERROR)) {
					log.error(
							"Error occurred:" + e + "Error message:"
									+ e.getMessage(), e);
				}
				// ACException is rethrown unchanged; other exceptions are wrapped with
				// UNKNOWN_ERROR. Both paths first set Failed and leave progress at 0.1.
				throw e;
			} catch (Exception e) {
				state = ACConstants.State.Failed;
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("Set input data error: " + e);
				}
				throw new ACException(e, ACMessages.UNKNOWN_ERROR);
			}

			// notify progress as completed
			progress = 1f;
			state = ACConstants.State.Finished;
		}
	}

	@Override
	public void release() {
		// nothing for STP.
	}
}
