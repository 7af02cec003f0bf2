/*
 * Performs the map side of one descriptives pass. It reads the job name from the parameters,
 * separates an optional shared-data channel from the data channel, builds a variable list from the
 * data channel's model, and runs the factory's mapper for that job over the records. The mapper's
 * output becomes the single record channel returned by getRecordChannels: either the mapper's own
 * channel or its result objects packed into a custom channel. init must precede setInputData,
 * which acts only once and only from Initialized; cancel moves the state to Canceled, so a later
 * setInputData does nothing.
 */
package com.qualara.ac.descriptives;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.base.MutableParameters;
import com.qualara.ac.descriptives.mapred.DEMapReduceFactory;
import com.qualara.ac.descriptives.mapred.MapRecordChannelProducer;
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
import com.qualara.datamodel.DataModel;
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

public class DescriptivesMapComponent implements AnalyticComponent,
		Progressable, RecordProducer {

	private static final Logger log = Logger.getLogger(DescriptivesMapComponent.class);
	private Parameters parameters = null;
	private DataModel dataModel = null;
	private VarList varList = null;
	private RecordChannel outputRecordChannel;
	private ACConstants.State deState = ACConstants.State.Loaded;
	/**
	 * Set to 0.1 after the input channels are sorted and to 0.8 after mapping; this class never
	 * sets it higher.
	 */
	private float progress = 0.0f;
	private CancelInfo cancelInfo = new CancelInfo();
	/**
	 * Job name read from the "mrJob" parameter; it selects the mapper from DEMapReduceFactory.
	 */
	private String mrJob = null;

	@Override
	public void cancel() {
		cancelInfo.setCancel();
		deState = ACConstants.State.Canceled;
	}

	@Override
	public float getProgress() {
		return progress;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("descriptives", "descriptives_mapper", "mapper component of descriptives engine", 
				DESupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters inputParams) {
		
		// Input parameters are wrapped in a MutableParameters copy before anything reads them.
		this.parameters = new MutableParameters(inputParams);
		ParamParser parser = ParamParser.getParser(this.parameters);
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
				// Custom record channels are removed before the loop, so only the remaining
				// channels are sorted.
				Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputs);
				
				RecordChannel dataChannel = null;
				DataInput sharedData = null;
				while(iter.hasNext()) {
					RecordChannel ch = iter.next();
					String name = ch.getName();
					if (log.isEnabledFor(Level.DEBUG)) log.debug("Current channel name: " + name);
					RecordIterator it = ch.getRecordIterator();
					// Since the shared data is written as one single record
					// we need to first read the first Record to get shared data back
					// then we extract the data buffer and read data in to variable
					if(name.equals("mapSharedDataChannel")){
						// Only the first record's first field is read; if that field is not
						// OPAQUE, sharedData stays null.
						Record inRec = it.next();
						DataVal val = inRec.getField(0);
						if (DataVal.DataType.OPAQUE  == val.getDataType()) {
							ByteBuffer byteBuff = ((OpaqueVal)val).getVal();
							// ByteBuffer.array() returns the whole backing array, so the
							// serialized bytes are read from offset zero regardless of the
							// buffer's position.
							ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
							sharedData = new DataInputStream(inStream);
						}
						
					} else {
						// Every channel not named "mapSharedDataChannel" is taken as data; with
						// several, the last one seen is used.
						dataChannel = ch;
					}
				}

				progress = 0.1f;
				dataModel = dataChannel.getDataModel();
				// The variable list is built from the parameters after passing them through
				// DEUtility.withoutFieldsMissingIn with this channel's model.
				varList = VarListHelper.createVarList(dataModel, DEUtility.withoutFieldsMissingIn(dataModel, parameters));

				DEMapReduceFactory mrfactory = new DEMapReduceFactory();
				Mapper mapper = mrfactory.createMapper(mrJob);

				// sharedData is null when no shared-data channel arrived or its field was not
				// OPAQUE.
				mapper.initMapper(parameters, varList, sharedData);
				mapper.processRecords(dataChannel.getRecordIterator());

				if(mapper instanceof MapRecordChannelProducer) {
					// map result returned as record channel
					outputRecordChannel = ((MapRecordChannelProducer)mapper).getMapOutRecordChannel();
				}else {
					// map result returned as java objects
					Map<String, ACSerializable> mapResult = mapper.getMapperResults();
					outputRecordChannel = DEUtility.generateZipCustomRecordChannel("mapResultsChannel", mapResult);
				}
				progress = 0.8f;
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
	
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// One-shot traversal that yields outputRecordChannel once; the channel is null if
		// setInputData did not complete.
		return new Traversable<RecordChannel>() {
			boolean hasNext = true;
			@Override
			public boolean hasNext() {
				return hasNext;
			}
			@Override
			public RecordChannel next() {
				hasNext = false;
				return outputRecordChannel;
			}};
	}
}
