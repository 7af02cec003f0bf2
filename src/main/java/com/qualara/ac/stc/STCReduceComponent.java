/*
 * Acts as the reduce side of one STC map-reduce step. init copies the parameters and sets
 * Initialized. setInputData then moves to Running, runs runReduer over the non-custom input
 * channels and finally moves to Finished, while cancel may switch the state to Canceled from
 * another thread at any point. runReduer picks out the shared data channel and the mapper results
 * channel, builds the reducer for the job type, merges the mapper results and stores the reducer's
 * result map. getRecordChannels then offers that map as a single "redResultsChannel", or nothing
 * when no result was stored.
 */
package com.qualara.ac.stc;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.stc.base.MapReduceJob;
import com.qualara.ac.stc.initcomp.InitCompReducer;
import com.qualara.ac.stc.prepare.PrepareReducer;
import com.qualara.ac.stc.settings.STCSettings;
import com.qualara.ac.stc.settings.STCSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.listeners.ProgressListener;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class STCReduceComponent implements AnalyticComponent, Progressable,
		RecordProducer {

	/**
	 * The logger of this class.
	 */
	private static final Logger log = Logger.getLogger(STCReduceComponent.class);

	/**
	 * A result structure that hold reducer processing results.
	 */
	private Map<String, ACSerializable> reducerResult = null;

	/**
	 * The parameters which will be used in this analysis.
	 */
	private Parameters parameters = null;
	
	STCSettings settings = null;
	/**
	 * volatile so that a Canceled written by cancel on another thread is seen by the
	 * unsynchronized checks inside runReduer.
	 */
	private volatile ACConstants.State state = ACConstants.State.Loaded;

	private CancelInfo cancelInfo = new CancelInfo();
	ProgressListener progressListener = null;

	private float progress = 0.0f;

	/**
	 * Interrupts the execution of this component.
	 * This method can be called from another thread.
	 * 
	 */
	@Override
	public synchronized void cancel() {
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Cancel STC reducer component's execution");
		}
		// The cancel flag and the state change happen under the same lock as moveState, so a
		// cancel cannot slip in between a state check and a state update in setInputData.
		cancelInfo.setCancel();
		this.state = ACConstants.State.Canceled;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Enter getRecordChannels");
		}
		return new Traversable<RecordChannel>() {
			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				// reducerResult is checked on each hasNext call, so the traversable is empty
				// before setInputData, after a cancel or for a job type without a reducer;
				// otherwise it yields one channel.
				if (reducerResult == null) {
					hasNext = false;
				}
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;

				return RecordChannelHelper
						.generateCustomRecordChannelMultiChunks(
								"redResultsChannel", reducerResult);
			}
		};
	}

	public float getProgress() {
		return progress;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("stc",
				"stc_reducer",
				"reducer component of spatial temporal cluster",
				STCSupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext ctx, Parameters parameters) {
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Enter init");
		}
		this.state = ACConstants.State.Initialized;
		this.parameters = new Parameters(parameters);
		if (log.isEnabledFor(Level.INFO)) {
			log.info("init end");
		}
	}

	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {

	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Enter setInputData");
		}
		Traversable<RecordChannel> iter;
		// The reduce only runs when the state is still Initialized; a call before init, a second
		// call, or a cancel that came first all skip the work without error.
		if (moveState(ACConstants.State.Initialized, ACConstants.State.Running)) {
			try {
				iter = AFUtils.filterOutCustomRecordChannels(inputData);
				runReduer(iter);
			} catch (ACException e) {
				// An ACException marks Failed and is rethrown; other exceptions are wrapped with
				// UNKNOWN_ERROR and rethrown, so in either case the Finished transition below is
				// not reached.
				state = ACConstants.State.Failed;
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("Error occurred:" + e);
				}
				throw e;
			} catch (Exception e) {
				throw new ACException(e, ACMessages.UNKNOWN_ERROR);
			}
			if (log.isEnabledFor(Level.INFO)) {
				log.info("setInputData end");
			}
			// A cancel during the reduce keeps the Canceled state.
			moveState(ACConstants.State.Running, ACConstants.State.Finished);
		}
	}

	/**
	 * Compare-and-set on state under the component's lock: it changes state only if it still
	 * equals from and reports whether it did; for example, moveState(Running, Finished) after a
	 * cancel finds Canceled and returns false.
	 */
	private synchronized boolean moveState(ACConstants.State from, ACConstants.State to) {
		if (state != from) {
			return false;
		}
		state = to;
		return true;
	}

	@Override
	public void release() {

	}

	private void runReduer(Traversable<RecordChannel> iter) {
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Enter runReduer");
		}

		RecordIterator mapperResultsIter = null;
		DataInput sharedData = null;
		VarList varList = null;
		String jobName = "";
		MapReduceJob jobType;
		
		//the job type (step) in mapreduce
		Parameter param = parameters.getParameter("jobType");
		// A missing parameter or value leaves jobName empty, and that empty name is what goes to
		// MapReduceJob.fromString.
		if (param != null && param.getValue() != null) {
			jobName = ((StringParamValue) param.getValue())
					.getValue();
		}
		jobType = MapReduceJob.fromString(jobName);

		while (iter.hasNext()) {
			// The cancel check runs before each channel is taken, so a cancel stops the loop
			// between channels, not within one.
			if (state == ACConstants.State.Canceled) {
				return;
			}
			RecordChannel ch = iter.next();
			String name = ch.getName();
			if (log.isEnabledFor(Level.INFO)) {
				log.info("Current channel name: " + name);
			}
			RecordIterator it = null;
			// Every channel's iterator passes through the multi-chunk filter, whatever the job
			// type.
			if (jobType == MapReduceJob.PREPARE) {
				it = RecordChannelHelper
						.filterOutCustomRecordIteratorMultiChunks(ch
								.getRecordIterator());
			} else {
				it = RecordChannelHelper
						.filterOutCustomRecordIteratorMultiChunks(ch
								.getRecordIterator());
			}

			if (name.equals("redSharedDataChannel")) {
				// Only the first record of the shared data channel is read, and only its field 0;
				// a non-opaque value leaves sharedData unchanged.
				Record inRec = it.next();
				DataVal val = inRec.getField(0);
				if (log.isEnabledFor(Level.INFO)) {
					log.info("val toString: " + val);
				}
				if (DataVal.DataType.OPAQUE == (val.getDataType())) {
					ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
					if (log.isEnabledFor(Level.INFO)) {
						log.info("Buffer size of shared data in mapper: "
								+ byteBuff.array().length);
					}
					ByteArrayInputStream inStream = new ByteArrayInputStream(
							byteBuff.array());
					// The opaque value's backing array is wrapped as a DataInput that is later
					// handed to initReducer.
					sharedData = new DataInputStream(inStream);
				}
			} else {
				//using the last RecordChannel entry to get the input data
				//RecordIterator for STCReducer
				mapperResultsIter = it;
			}
		}

		// Only PREPARE and INITCOMPUTE have a reducer; other job types reduce nothing. varList is
		// never assigned in this method, so initReducer receives null for it. sharedData and
		// mapperResultsIter also stay null when their channels do not arrive.
		Reducer reducer = null;
		switch (jobType) {
		case PREPARE:
			reducer = new PrepareReducer();
			break;
		case INITCOMPUTE:
			reducer = new InitCompReducer();
			break;
		default:
			return;
		}		
		// A second cancel check after the loop keeps a canceled run from starting the reducer,
		// which leaves reducerResult null.
		if (state == ACConstants.State.Canceled) {
			return;
		}
		// The reducer is set up with the parameters and shared data, then fed the records of the
		// last non-shared channel, and its result map is stored for getRecordChannels.
		reducer.initReducer(parameters, varList, sharedData);
		reducer.mergeMapperResults(mapperResultsIter);
		// get result from reducer
		reducerResult = reducer.getReduceResults();

		if (log.isEnabledFor(Level.INFO)) {
			log.info("runReduer complete");
		}
	}

}
