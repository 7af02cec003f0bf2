/*
 * Runs the reduce step of a PPM map-reduce job inside the analytic framework. init reads the job
 * type from the parameters. setInputData sorts the incoming channels into shared data and mapper
 * output, and merges the mapper results in one of two ways: it folds FitRegressionResult records
 * itself, or it hands them to a Reducer built by the factory. It stores the keyed results, which
 * getRecordChannels then exposes as one channel. State goes Loaded, Initialized, Running, then
 * Finished or Failed, and progress is set to 0.1 once the inputs are sorted and to 1.0 at the end.
 */
package com.qualara.ac.ppm;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.ppm.base.PPMUtils;
import com.qualara.ac.ppm.mr.MapReduceJob;
import com.qualara.ac.ppm.mr.PPMMapReduceFactory;
import com.qualara.ac.ppm.mr.fitregression.FitRegressionResult;
import com.qualara.ac.ppm.settings.SupportedParameters;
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

public class PPMReduceComponent implements AnalyticComponent, Progressable,
		RecordProducer {

	private static final Logger log = Logger.getLogger(PPMReduceComponent.class);

	/* state */
	private ACConstants.State state = ACConstants.State.Loaded;

	private float progress = 0.0f;

	private Parameters parameters;
	private String jobName;
	/**
	 * Keyed reduce output; it stays null until setInputData completes and is only read when the
	 * returned channel traversable's next() is called.
	 */
	private Map<String, ACSerializable> redResults;
	
	/**
	 * Release all allocated resources.
	 */
	@Override
	public void release() {
	}

	/**
	 * Cancel the reduce process.
	 */
	@Override
	public void cancel() {
		log.info("cancel");
		this.state = ACConstants.State.Canceled;
	}

	/**
	 * Get output channels.
	 * 
	 * @return a traversable with a single channel holding the reduce results.
	 */
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Single-use traversable: the first next() clears hasNext, so each getRecordChannels call
		// yields exactly one channel.
		return new Traversable<RecordChannel>() {

			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				// The map is read at this moment, not when getRecordChannels was called, so a
				// next() before setInputData has finished passes whatever redResults holds then.
				return RecordChannelHelper.generateCustomRecordChannelMultiChunks("redResultsChannel", redResults);
			}
		};
	}

	/**
	 * Get progress(0~1).
	 * 
	 * @return progress(0~1)
	 */
	@Override
	public float getProgress() {
		return this.progress;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("ppm", "ppm_reducer",
				"reducer component of PPM engine",
				SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters paras) {
		this.parameters = paras;
		
		ParamParser parser = ParamParser.getParser(this.parameters);
		// This value chooses the reduce path later, either the fit-regression branch or the
		// factory lookup.
		jobName = parser.getString("jobType");
		
		state = ACConstants.State.Initialized;

		log.debug("jobName: " + jobName);
	}

	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {
	}

	/**
	 * Reducer input data: a traversable(redSharedDataChannel and mapper data channel).
	 */
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {

		// Work only happens from Initialized, so a call before init, after cancel, or a second
		// call after completion does nothing.
		if (state == ACConstants.State.Initialized) {
			state = ACConstants.State.Running;

			try {
				// parse input data
				RecordIterator mapperResultsIter = null;
				DataInput sharedData = null;
				
				Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
				while(iter.hasNext()) {
					
					RecordChannel recordChannel = iter.next();
					String name = recordChannel.getName();
					RecordIterator recordIter = recordChannel.getRecordIterator();
					
					// The shared-data channel contributes only its first record; every other
					// channel is taken as mapper output, and if several arrive the last one seen
					// is used.
					if("redSharedDataChannel".equals(name)) {
						sharedData = PPMUtils.createDataInput(recordIter.next());
					}
					else {
						mapperResultsIter = recordIter;
					}
				}


				progress = 0.1F;
				
				// create reducer and run
				if ( MapReduceJob.fromString(jobName) == MapReduceJob.FIT_REGRESSION ) {
					redResults = runFitRegression(mapperResultsIter);
				} 
				else {
					Reducer reducer = PPMMapReduceFactory.createReducer(jobName);
					reducer.initReducer(parameters, null, sharedData);
					reducer.mergeMapperResults(mapperResultsIter);
					
					// get canonical values
					redResults = reducer.getReduceResults();
				}

			} catch (ACException e) {
				state = ACConstants.State.Failed;

				log.error("Error occurred:" + e + "Error message:"
						+ e.getMessage(), e);
				// ACException is logged and rethrown unchanged, while any other exception is
				// wrapped with UNKNOWN_ERROR, so callers only ever see ACException and the state
				// is Failed.
				throw e;
				
			} catch (Exception e) {
				state = ACConstants.State.Failed;
				log.error("Set input data error: " + e);
				throw new ACException(e, ACMessages.UNKNOWN_ERROR);
			}

			progress = 1.0F;

			state = ACConstants.State.Finished;
		}
	}
	
	/**
	 * The first FitRegressionResult read becomes the accumulator and each later one is merged into
	 * it; with records A, B, C this runs A.merge(B), then A.merge(C), and returns {"1": A}. With
	 * no records the map is empty rather than null.
	 */
	protected Map<String, ACSerializable> runFitRegression(RecordIterator reducerResultsIter) {

		FitRegressionResult redResult = null;
		
		RecordIterator newIterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(reducerResultsIter);
		while (newIterator.hasNext()) {
			Record record = newIterator.next();
			FitRegressionResult mapResult = ACSerializationUtils.readObject(FitRegressionResult.class, record);
			if (redResult == null) {
				redResult = mapResult;
			} else {
				redResult.merge(mapResult);
			}
		}

		Map<String, ACSerializable> reducerResult = new HashMap<String, ACSerializable>();
		if (redResult != null) {
			reducerResult.put("1", redResult);
		}
		
		return reducerResult;
	}
}
