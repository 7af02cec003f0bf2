/*
 * Runs the reducer side of the random forest job. init parses jobType, setInputData sorts the
 * incoming channels into a shared-data byte stream and a record channel, and getRecordChannels
 * builds a tree-growing reducer lazily when its single channel is requested. Only TREEGROW
 * produces output; for any other job type the traversable is empty. setInputData acts only while
 * the state is Initialized, so it must follow init, does its work at most once, and skips its
 * input after a cancel.
 */
package com.qualara.ac.srf;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.srf.base.MapReduceJob;
import com.qualara.ac.srf.mr.treegrow.dataparallel.NormalTreeGrowSharedData;
import com.qualara.ac.srf.mr.treegrow.dataparallel.NormalTreeGrowsReducer;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.settings.SRFSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.listeners.ProgressListener;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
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

import org.apache.log4j.Logger;

/**
 *
 * Main process of Reducer
 *
 */
public class SRFReduceComponent implements AnalyticComponent, Progressable, RecordProducer {

	private static final Logger log = Logger.getLogger(SRFReduceComponent.class);
	private Parameters parameters = null;
	SRFSettings settings = null;
	private ACConstants.State state = ACConstants.State.Loaded;
	private CancelInfo cancelInfo = new CancelInfo();
	ProgressListener progressListener = null;
	private float progress = 0f;
	/**
	 * Set from the first record of redSharedDataChannel and consumed when next builds the reducer.
	 */
	private DataInput dataInput = null;
	/**
	 * The last channel seen in setInputData that is not the shared-data channel; it is handed to
	 * the reducer.
	 */
	private RecordChannel dataRecordChannel;

	MapReduceJob jobType = MapReduceJob.PREPARE;

	@Override
	public void cancel() {
		log.debug("Cancel SRF reducer component's execution");
		cancelInfo.setCancel();
		// Unlike the mapper, this sets Canceled even after Finished, and a cancel before
		// setInputData makes that method skip its input.
		state = ACConstants.State.Canceled;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		log.info("Enter getRecordChannels");
		
		return new Traversable<RecordChannel>(){
			
			boolean hasNext = true;
						
			@Override
			public boolean hasNext() {
				// only tree growing jobs produce reducer output
				if( jobType.equals(MapReduceJob.TREEGROW)){
					return hasNext;
				}
				else
					return false;
			}

			@Override
			public RecordChannel next() {
				// Cleared before reading, so a failed read is not retried through a later hasNext
				// check.
				hasNext = false;
				RecordChannel result = null;
				if ( jobType.equals(MapReduceJob.TREEGROW)) {
					NormalTreeGrowSharedData sharedData = new NormalTreeGrowSharedData();
					try {
						// The read happens here rather than in setInputData, so setInputData must
						// already have run and found redSharedDataChannel.
						sharedData.readObject(dataInput);
						NormalTreeGrowsReducer reducer = new NormalTreeGrowsReducer(parameters, sharedData, dataRecordChannel);
						return reducer.getRecordChannel();
					} catch (IOException e) {
						// After an IOException, the error is raised to the caller.
						throw new IllegalStateException("Failed to read tree grow shared data", e);
					} 
				} 
				// Only reached for jobs other than TREEGROW, whose hasNext already reports false.
				return result;
			}

	};
	
	}

	@Override
	public float getProgress() {
		return progress;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("srf", "srf_reducer", 
			"reducer component of Scalable Random Forest" , SRFSupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		log.debug("Enter init");
		state = ACConstants.State.Initialized;
		this.parameters = new Parameters(parameters);
		
		// Reads from the caller's parameters; the cast fails if jobType is not a string value.
		StringParamValue paramValue = (StringParamValue) parameters.getParameter("jobType").getValue();
		jobType = MapReduceJob.fromString(paramValue.getValue());
		
		log.debug("init end");
	}

	@Override
	public void setInputContainers(
		TraversableBuilder<ContainerChannel> inputContainers) {

	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {

		log.info("Enter setInputData");
		
		// Unlike the mapper, custom channels are not filtered out here.
		Traversable<RecordChannel> iter = inputData.build();
				
		// Skipped unless init has run and neither a cancel nor an earlier call has changed the
		// state, so a second call does nothing.
		if (state == ACConstants.State.Initialized) {
			state = ACConstants.State.Running;

			RecordChannel recordChannel = null;
			while (iter.hasNext()) {
				recordChannel = iter.next();

				String name = recordChannel.getName();

				log.info("Current channel name: " + name);
				if (name.equals("redSharedDataChannel")) {
					
					RecordIterator it = recordChannel.getRecordIterator();
				    // Only the first record's first field is decoded.
				    Record inRec = it.next();
				    DataVal val = inRec.getField(0);
				    
				    if(DataVal.DataType.OPAQUE == val.getDataType()){
				    	ByteBuffer byteBuff =  ((OpaqueVal)val).getVal();
						ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
						dataInput = new DataInputStream(inStream);
				    }
						
				}else {
					// Every other channel becomes the record data; if several arrive, the last one
					// wins.
					dataRecordChannel = recordChannel;
				}
			}

			log.info("setInputData end");

			state = ACConstants.State.Finished;
		}

	}

	@Override
	public void release() {
	}

}
