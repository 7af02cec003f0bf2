/*
 * Runs the reducer half of the spatial temporal cluster job. init stores the parameters.
 * setInputData then moves the state from Initialized to Running and calls runReduer. runReduer
 * reads the shared data from redSharedDataChannel and takes the mapper results from the other
 * channel. It then builds a PREPARE or INITCOMPUTE reducer, merges those results and keeps the
 * output for getRecordChannels to publish as redResultsChannel. cancel can arrive on another
 * thread. It moves the state to Canceled, which runReduer checks between channels and before
 * reducing, and which blocks the final move to Finished.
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

import org.apache.log4j.Logger;

/**
 * STC Reducer Component.
 * 
 * 
 */

public class STCReduceComponent implements AnalyticComponent, Progressable,
		RecordProducer {

	/**
	 * Reducer logger
	 */
	private static final Logger log = Logger
			.getLogger(STCReduceComponent.class);

	// Element stores the reducer output by key
	private Map<String, ACSerializable> reducerResult = null;

	// The AC parameters
	private Parameters parameters = null;
	
	STCSettings settings = null;

	// AC status
	private volatile ACConstants.State state = ACConstants.State.Loaded;

	// Interrupt tracker
	private CancelInfo cancelInfo = new CancelInfo();

	// Progress tracker
	ProgressListener progressListener = null;

	// Process tracker
	private float progress = 0;

	/******************************************************************************
	 * Function: cancel() 
	 *  This method starts a request to stop the analytic component's execution.
     ******************************************************************************/
	public synchronized void cancel() {
		log.info("Cancel STC reducer component's execution");
		cancelInfo.setCancel();
		state = ACConstants.State.Canceled;
	}

	/******************************************************************************
	 * Function: getRecordChannels() 
	 *  Returns output record channels.
     ******************************************************************************/
	public Traversable<? extends RecordChannel> getRecordChannels() {
		log.info("Enter getRecordChannels");
		return new Traversable<RecordChannel>() {
			// Whether the single result channel is still to be returned
			boolean hasNext = true;

			public boolean hasNext() {
				// A null result means nothing was produced: the job type has no reducer, the run
				// was canceled, or it failed. In that case no channel is offered at all.
				if (reducerResult == null) {
					hasNext = false;
				}
				return hasNext;
			}

			public RecordChannel next() {
				// One-shot: after the single result channel is returned, hasNext reports false.
				hasNext = false;
				return RecordChannelHelper.generateCustomRecordChannelMultiChunks(
						"redResultsChannel", reducerResult);
			}
		};
	}

	/******************************************************************************
	 * Function: getProgress() 
	 *  Provides the status of the analytic-component execution progress.
     ******************************************************************************/
	public float getProgress() {
		return this.progress;
	}

	/******************************************************************************
	 * Function: getDescriptor() 
     ******************************************************************************/
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("stc", "stc_reducer",
				"reducer component of spatial temporal cluster",
				STCSupportedParameters.getSupportedParameters());
	}

	/******************************************************************************
	 * Function: init() 
	 *  The Init function is called by the analytic workflow.
     ******************************************************************************/
	public void init(ComponentContext context, Parameters parameters) {
		log.info("Enter init");
		state = ACConstants.State.Initialized;
		this.parameters = new Parameters(parameters);
		log.info("init end");
	}

	/******************************************************************************
	 * Function: setInputContainers() 
	 *  This function sets all the containers that the component will use - both input and output containers.
     ******************************************************************************/
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {

	}

	/******************************************************************************
	 * Function: setInputData() 
	 *  This method sets all the input record channels.
     ******************************************************************************/
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		log.info("Enter setInputData");
		// Only a component still in the Initialized state runs. A second call, a call before init,
		// or a call after cancel does nothing.
		if (moveState(ACConstants.State.Initialized, ACConstants.State.Running)) {
			try {
				Traversable<RecordChannel> iter = AFUtils
						.filterOutCustomRecordChannels(inputData);
				runReduer(iter);
			} catch (ACException e) {
				// Component errors mark the run Failed and are rethrown. Other exceptions are
				// wrapped with UNKNOWN_ERROR, and the state stays Running.
				state = ACConstants.State.Failed;
				log.error("Error occurred:" + e);
				throw e;
			} catch (Exception e) {
				throw new ACException(e, ACMessages.UNKNOWN_ERROR);
			}
			log.info("setInputData end");
			// Reached only when the reducer finished without throwing. A cancel keeps the Canceled state.
			moveState(ACConstants.State.Running, ACConstants.State.Finished);
		}

	}

	/**
	 * This is a compare-and-set under the same lock that cancel holds, so a cancel cannot be
	 * overwritten between the check and the write. For example, if the state is Canceled,
	 * moveState(Running, Finished) returns false and leaves it Canceled.
	 */
	private synchronized boolean moveState(ACConstants.State from, ACConstants.State to) {
		if (state != from) {
			return false;
		}
		state = to;
		return true;
	}

	/******************************************************************************
	 * Function: release() 
	 *  Deallocates system resources before the GC call finalize().
     ******************************************************************************/
	public void release() {

	}

	/******************************************************************************
	 * Function: runReduer() 
	 *  Run STC reducer calculation
     ******************************************************************************/
	private void runReduer(Traversable<RecordChannel> iter) {
		log.info("Enter runReduer");

		RecordIterator mapperResultsIter = null;
		DataInput sharedData = null;
		VarList varList = null;
	
		// Get the current job type from parameters
		String jobName = "";
		// An empty job name is used when the parameter or its value is absent.
		Parameter param = parameters.getParameter("jobType");
		if(null != param && null != param.getValue()){
			jobName = ((StringParamValue) param.getValue()).getValue();
		}
		
		MapReduceJob jobType = MapReduceJob.fromString(jobName);

		// Iterator traversal
		while (iter.hasNext()) {
			// Cancel is checked before each channel, so a canceled run stops without building a
			// reducer and leaves reducerResult null.
			if (state == ACConstants.State.Canceled) {
				return;
			}
			RecordChannel ch = iter.next();
			String name = ch.getName();

			log.info("Current channel name: " + name);

			RecordIterator it = null;

			// Both branches apply the same multi-chunk filtering to the channel's record iterator.
			if (jobType == MapReduceJob.PREPARE) {
				it = RecordChannelHelper
						.filterOutCustomRecordIteratorMultiChunks(ch
								.getRecordIterator());
			} else { 
				it = RecordChannelHelper
				.filterOutCustomRecordIteratorMultiChunks(ch
						.getRecordIterator());
			}
			
			// Only field 0 of the first record is read. When it is opaque, its buffer's backing
			// array becomes the DataInput passed to the reducer.
			if (name.equals("redSharedDataChannel")) {
				Record inRec = it.next();
				DataVal val = inRec.getField(0);
				log.info("val toString: " + val);
				if (DataVal.DataType.OPAQUE == val.getDataType()) {
					ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
					log.info("Buffer size of shared data in mapper: "
							+ byteBuff.array().length);
					ByteArrayInputStream inStream = new ByteArrayInputStream(
							byteBuff.array());
					sharedData = new DataInputStream(inStream);
				}
			} else {
				// Every other channel is treated as mapper output; when there are several, the
				// last one seen is the one merged.
				mapperResultsIter = it;
			}
		}

		// Spawn corresponding reducer according to job type
		Reducer reducer = null;
		// Only PREPARE and INITCOMPUTE have reducers; any other job type returns here, leaving
		// reducerResult null and so no output channel.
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

		// The cancel state is checked once more because a cancel can arrive after the last channel
		// was read.
		if (state == ACConstants.State.Canceled) {
			return;
		}
		// Initialize reducer and merge map results
		reducer.initReducer(parameters, varList, sharedData);
		// This iterator is null when only the shared-data channel was received.
		reducer.mergeMapperResults(mapperResultsIter);
		// Set reducer result to reducerResult element and return to AF
		reducerResult = reducer.getReduceResults();
		log.info("runReduer complete");
	}

}
