/*
 * Performs the reduce side of a descriptives pass. It reads the job name, splits the inputs into a
 * shared-data channel and the mapper-results channel, and runs the factory's reducer for that job
 * over the mapper results. Shared data reaches the reducer either as a raw DataInput for
 * descriptive-type jobs or as a deserialized VarList for the other jobs. The reducer's results are
 * packed into a custom channel named "redResultsChannel" when getRecordChannels is iterated. init
 * must come before setInputData, which acts only once and only from Initialized.
 */
package com.qualara.ac.descriptives;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.mapred.DEMapReduceFactory;
import com.qualara.ac.descriptives.settings.DESupportedParameters;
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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DescriptivesReduceComponent implements AnalyticComponent,
		Progressable, RecordProducer {

	private static final Logger log = Logger.getLogger(DescriptivesReduceComponent.class);
	private Parameters parameters = null;
	
	private String mrJob = null;
	/**
	 * Null until runJob completes; it is packed into a channel only when next() is called.
	 */
	private Map<String, ACSerializable> reducerResult = null;
	private ACConstants.State deState = ACConstants.State.Loaded;


	@Override
	public void cancel() {
		// To be implemented
	}

	@Override
	public float getProgress() {
		// To be implemented
		return 0.0f;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("descriptives", "descriptives_reducer", "reducer component of descriptives engine", 
				DESupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters inputParams) {
		// Unlike the map component, the parameters are used as given, with no mutable copy.
		this.parameters = inputParams;
		ParamParser parser = ParamParser.getParser(parameters);
		mrJob = parser.getString("mrJob");
		deState = ACConstants.State.Initialized;
	}

	@Override
	public void release() {
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> containers) {
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputs) {

		if(deState == ACConstants.State.Initialized) {
			deState = ACConstants.State.Running;
			try {
				Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputs);
				runJob(this.mrJob, iter);

			}catch (ACException e) {
				// An ACException marks the component Failed; other exceptions are wrapped as
				// UNKNOWN_ERROR and leave the state at Running.
				deState = ACConstants.State.Failed;
				if(log.isEnabledFor(Level.ERROR)) log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
				throw e;
			} catch (Exception e) {
				throw new ACException(e, ACMessages.UNKNOWN_ERROR);
			}
			deState = ACConstants.State.Finished;
		}
	}

	@SuppressWarnings("unused")
	private void runJob(String job, Traversable<RecordChannel> iter) {
		// Both stay null unless the shared-data channel's first field is OPAQUE.
		VarList varList = null;
		RecordIterator mapperResultsIter = null;
		DataInput sharedData = null;
		while(iter.hasNext()) {
			RecordChannel ch = iter.next();
			String name = ch.getName();
			if (log.isEnabledFor(Level.DEBUG)) log.debug("Current channel name: " + name);
			RecordIterator it = ch.getRecordIterator();
			if(name.equals("redSharedDataChannel")){
				// Only the first record's first field carries the shared data.
				Record inRec = it.next();
				DataVal val = inRec.getField(0);
				if (DataVal.DataType.OPAQUE  == val.getDataType()) {
					ByteBuffer byteBuff = ((OpaqueVal)val).getVal();
					ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
					DataInput dataInput = new DataInputStream(inStream);
					try{
						// descriptive-type jobs consume the raw shared data; the others receive a serialized VarList
						if(mrJob.equals("dataDes") || mrJob.equals("multiKeyDataDes") || mrJob.equals("multiKeySelStrategy")){
							sharedData = dataInput;
						} else {
							varList = new VarList();
							varList.readObject(dataInput);
							sharedData = null;
						}
					}catch(IOException e){
						// A failed VarList read is reported as an ACException with
						// SERIALIZATION_ERROR.
						throw new ACException(ACMessages.SERIALIZATION_ERROR);
					}
				}
				
			} else {
				// Every other channel is taken as mapper results; with several, the last one seen
				// is used.
				mapperResultsIter = it;
			}
		}

		DEMapReduceFactory mrfactory = new DEMapReduceFactory();
		Reducer reducer = mrfactory.createReducer(mrJob);

		// The reducer receives exactly one of varList or sharedData, or neither when no OPAQUE
		// shared data arrived.
		reducer.initReducer(parameters, varList, sharedData);
		reducer.mergeMapperResults(mapperResultsIter);
		reducerResult = reducer.getReduceResults();
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		return new Traversable<RecordChannel>() {
			boolean hasNext = true;
			@Override
			public boolean hasNext() {
				return hasNext;
			}
			@Override
			public RecordChannel next() {
				hasNext = false;
				// A new zip channel is built from reducerResult on each next() call, but hasNext
				// turns false after the first call, so it is built once per traversal.
				return DEUtility.generateZipCustomRecordChannel("redResultsChannel", reducerResult);
			}};
	}
}
