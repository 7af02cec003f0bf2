/*
 * Runs the reduce step of a map-reduce job as an analytic component and publishes the merged
 * result as one output record channel. init must come first: it reads the job type from the
 * parameters and moves the state from Loaded to Initialized. setInputData then sorts the incoming
 * channels into shared data and mapper results, builds a reducer for the job type, merges the
 * results and stores them in reducerResult. getRecordChannels hands that map out afterwards, so it
 * has something to return only once setInputData has finished.
 */
package com.qualara.ac.sdp.rra;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.mr.SDPMapReduceFactory;
import com.qualara.ac.sdp.settings.SDPJobType;
import com.qualara.ac.sdp.settings.SDPParamConstants;
import com.qualara.ac.sdp.settings.SDPSupportedParameters;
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
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.log4j.Logger;

public class RRAReduceComponent implements AnalyticComponent, Progressable,
		RecordProducer {
	private static final Logger log = Logger.getLogger(RRAReduceComponent.class);
	protected Parameters parameters = null;
	protected String mrJob = null;
	/**
	 * Filled by runJob from the reducer. It stays null until setInputData completes, and it is the
	 * map that getRecordChannels wraps.
	 */
	protected Map<String, ACSerializable> reducerResult = null;
	/**
	 * Lifecycle state: Loaded, then Initialized in init, then Running, Finished or Failed in
	 * setInputData.
	 */
	protected ACConstants.State state = ACConstants.State.Loaded;
    protected ContainerChannel inputContainer;


	@Override
	public ComponentDescriptor getDescriptor() {
		log.info("Enter getDescriptor");
		return new ACComponentDescriptor("sdp", "rra_reducer",
				"reducer component of rra component of SDP engine",
				SDPSupportedParameters.getSupportedParameters());
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// One-shot traversable that yields exactly one channel. reducerResult is read when next()
		// is called, not when this method is called.
		return new Traversable<RecordChannel>() {
			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				return SDPUtils.generateZipCustomRecordChannel(
						"redResultsChannel",
						reducerResult);
			}
		};
	}

	@Override
	public float getProgress() {
		return 0;
	}

	@Override
	public void cancel() {
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.parameters = parameters;
		ParamParser parser = ParamParser.getParser(parameters);

		// The job type decides which reducer the factory builds and how the shared-data channel is
		// decoded.
		mrJob = parser.getString(SDPParamConstants.MRJOB_TYPE);
		this.state = ACConstants.State.Initialized;
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
	    Traversable<ContainerChannel> iter = inputContainers.build();
		
		// Every container is consumed, but only the last one yielded is kept.
		while(iter.hasNext()) {
			inputContainer = iter.next();
		}
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Work happens only from the Initialized state, so calling this before init, or a second
		// time after it has reached Finished, does nothing.
		if (this.state == ACConstants.State.Initialized) {
			this.state = ACConstants.State.Running;
			try {					
				// Custom record channels are dropped before the job sees the input.
				Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
				runJob(this.mrJob, iter);
			} catch (ACException e) {
				this.state = ACConstants.State.Failed;
				log.error("Error occurred:" + e + "Error message:"
						+ e.getMessage(), e);
				// ACException is logged and rethrown unchanged, and any other exception is wrapped
				// as UNKNOWN_ERROR; both paths leave the state at Failed.
				throw e;
			} catch (Exception e) {
				this.state = ACConstants.State.Failed;
				throw new ACException(e, ACMessages.UNKNOWN_ERROR);
			}
			this.state = ACConstants.State.Finished;
		}
	}

	@Override
	public void release() {
	}

	private void runJob(String job, Traversable<RecordChannel> iter) {
		VarList varList = null;
		RecordIterator mapperResultsIter = null;
		DataInput sharedData = null;

		// Only the channel named redSharedDataChannel is treated as shared data. Every other
		// channel is taken as mapper results, and if there are several, the last one wins.
		while (iter.hasNext()) {
			RecordChannel ch = iter.next();
			String name = ch.getName();
			log.debug("Current channel name: " + name);
			RecordIterator it = ch.getRecordIterator();
			if (name.equals("redSharedDataChannel")) {
				// shared data channel: raw data for multi-key descriptives, otherwise a serialized VarList
				Record inRec = it.next();
				DataVal val = inRec.getField(0);
				// A field that is not opaque leaves both varList and sharedData null.
				if (DataVal.DataType.OPAQUE == val.getDataType()) {
					ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
					ByteArrayInputStream inStream = new ByteArrayInputStream(
							byteBuff.array());
					DataInput dataInput = new DataInputStream(inStream);
					try {
						// Multi-key descriptive jobs get the stream as raw input for the reducer
						// to read; all other jobs decode it here into a VarList.
						if (this.mrJob.equals(SDPJobType.MULTIKEY_DATA_DESCRIPTIVE.toString())) {
							sharedData = dataInput;
						} else {
							varList = new VarList();
							varList.readObject(dataInput);
							sharedData = null;
						}
					} catch (IOException e) {
						// A decoding failure is reported as SERIALIZATION_ERROR.
						throw new ACException(ACMessages.SERIALIZATION_ERROR);
					}
				}
			} else {
				mapperResultsIter = it;
			}
		}

		// create reducer
		SDPMapReduceFactory rmrFactory = new SDPMapReduceFactory();
		// The reducer type is chosen from the job type that init read.
		Reducer reducer = rmrFactory.createReducer(this.mrJob);
		// init reducer
		reducer.initReducer(parameters, varList, sharedData);

		// merge mapper results
		reducer.mergeMapperResults(mapperResultsIter);
		this.reducerResult = reducer.getReduceResults();
	}

}
