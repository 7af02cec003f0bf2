/*
 * Runs the reduce step of one STP map-reduce job inside the analytic framework. init reads the job
 * name and the enhanced fit regression switch. setInputData then splits its input into the reducer
 * shared data and the mapper records, merges the records either with the built-in fit regression
 * merge or with the reducer the factory makes for the job, and keeps the result map.
 * getRecordChannels hands that map out as a single channel. A state field orders these calls:
 * setInputData works only after init and at most once, and it does nothing after a cancel that
 * comes before it.
 */
package com.qualara.ac.stp;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.stp.base.STPUtils;
import com.qualara.ac.stp.mr.MapReduceJob;
import com.qualara.ac.stp.mr.STPMapReduceFactory;
import com.qualara.ac.stp.mr.StpReducer;
import com.qualara.ac.stp.mr.fitregression2.FitRegressionResult;
import com.qualara.ac.stp.parameters.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reduce component of the STP engine: merges the sorted mapper records of the current job (the
 * job named by the jobType parameter) and sends the reduce result on.
 */
public class STPReduceComponent implements AnalyticComponent, Progressable, RecordProducer {

	private static final Logger log = Logger.getLogger(STPReduceComponent.class);

	private ACConstants.State state = ACConstants.State.Loaded;
	private float progress = 0.0f;
	private Parameters parameters;
	private String jobName;
	private boolean isEnhanceFitRegression = true;
	/**
	 * Null until setInputData completes a merge; getRecordChannels passes whatever this holds at
	 * the moment its channel is taken.
	 */
	private Map<String, ACSerializable> redResults;

	@Override
	public void release() {
	}

	@Override
	public void cancel() {
		state = ACConstants.State.Canceled;
	}

	/**
	 * @return one channel holding the reduce results
	 */
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		return new Traversable<RecordChannel>() {
			// Yields one channel: the first call to next turns hasNext off.
			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				return RecordChannelHelper.generateCustomRecordChannelMultiChunks("redResultsChannel", redResults);
			}
		};
	}

	@Override
	public float getProgress() {
		return progress;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("stp", "stp_reducer", "reducer component of STP engine",
				SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters paras) {
		parameters = paras;
		ParamParser parser = ParamParser.getParser(parameters);
		jobName = parser.getString("jobType");
		// Enhanced fit regression stays on unless the parameter is given, as in the mapper.
		if (parser.hasParam("enhanceFitRegression")) {
			isEnhanceFitRegression = parser.getBool("enhanceFitRegression");
		}
		state = ACConstants.State.Initialized;
		log.debug("jobName: " + jobName);
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
	}

	/**
	 * Reducer input data: the reducer shared data channel and the mapper records.
	 */
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Works only after init and only once, because a canceled, running, finished or failed
		// component ignores the call.
		if (state != ACConstants.State.Initialized) {
			return;
		}
		state = ACConstants.State.Running;
		try {
			RecordIterator mapperResultsIter = null;
			DataInput sharedData = null;
			Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
			while (iter.hasNext()) {
				RecordChannel recordChannel = iter.next();
				RecordIterator recordIter = recordChannel.getRecordIterator();
				// The channel named redSharedDataChannel carries the shared data in its first
				// record; every other channel is taken as mapper output, so when there are
				// several, the last one seen is the one merged.
				if ("redSharedDataChannel".equals(recordChannel.getName())) {
					sharedData = STPUtils.createDataInput(recordIter.next());
				} else {
					mapperResultsIter = recordIter;
				}
			}
			// Progress is 0.1 once the channels are sorted out, and it stays there if the merge
			// throws.
			progress = 0.1F;
			// The built-in merge runs only when enhanced fit regression is on and the job is fit
			// regression, and it uses no shared data.
			if (isEnhanceFitRegression && MapReduceJob.fromString(jobName) == MapReduceJob.FIT_REGRESSION_MODEL) {
				redResults = runFitRegression(mapperResultsIter);
			} else {
				StpReducer reducer = STPMapReduceFactory.createReducer(jobName);
				// sharedData is null when no shared data channel came in.
				reducer.initReducer(parameters, null, sharedData);
				reducer.mergeMapperResults(mapperResultsIter);
				redResults = reducer.getReduceResults();
			}
		} catch (ACException e) {
			state = ACConstants.State.Failed;
			log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			state = ACConstants.State.Failed;
			log.error("Set input data error: " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
		progress = 1.0F;
		state = ACConstants.State.Finished;
	}

	/**
	 * Merges the fit regression results of the mappers into the first one.
	 */
	protected Map<String, ACSerializable> runFitRegression(RecordIterator mapperResultsIter) {
		FitRegressionResult redResult = null;
		RecordIterator newIterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(mapperResultsIter);
		while (newIterator.hasNext()) {
			Record record = newIterator.next();
			FitRegressionResult mapResult = ACSerializationUtils.readObject(FitRegressionResult.class, record);
			// The first result becomes the accumulator and each later one is merged into it in
			// arrival order; for example, results A, B and C give A merged with B, then with C.
			if (redResult == null) {
				redResult = mapResult;
			} else {
				redResult.merge(mapResult);
			}
		}
		Map<String, ACSerializable> reducerResult = new HashMap<String, ACSerializable>();
		// With no mapper records the map stays empty; otherwise it holds the merged result under
		// the key "1".
		if (redResult != null) {
			reducerResult.put("1", redResult);
		}
		return reducerResult;
	}
}
