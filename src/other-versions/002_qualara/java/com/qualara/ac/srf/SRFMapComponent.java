/*
 * Runs the mapper side of the random forest job. init reads the jobType parameter. setInputData
 * sorts the incoming channels into shared data, instructions and record data, and for the two
 * tree-growing job types builds a mapper when records exist. getRecordChannels then hands out one
 * output channel chosen by job type. The calls must come in that order, because jobType, context
 * and the decoded byte streams are fields that later steps read. State moves from Loaded to
 * Initialized in init and to Finished or Failed in setInputData, and cancel records Canceled only
 * while the run has not finished.
 */
package com.qualara.ac.srf;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.srf.base.MapReduceJob;
import com.qualara.ac.srf.mr.RFMapper;
import com.qualara.ac.srf.mr.env.GenEnvMapper;
import com.qualara.ac.srf.mr.treegrow.dataparallel.NormalTreeGrowSharedData;
import com.qualara.ac.srf.mr.treegrow.dataparallel.NormalTreeGrowsMapper;
import com.qualara.ac.srf.mr.treegrow.taskparallel.SmartTreeGrowInstruction;
import com.qualara.ac.srf.mr.treegrow.taskparallel.SmartTreeGrowSharedData;
import com.qualara.ac.srf.mr.treegrow.taskparallel.SmartTreeGrowsMapper;
import com.qualara.ac.srf.settings.SRFSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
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
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *
 * Main process of Mapper
 *
 */
public class SRFMapComponent implements AnalyticComponent, Progressable, RecordProducer {

	/**
	 * A copy of the parameters given to init; this copy is what the mappers receive.
	 */
	private Parameters parameters;
	private DataModel dataModel = null;
	private static final Logger log = Logger.getLogger(SRFMapComponent.class);
	private ACConstants.State state = ACConstants.State.Loaded;
	private Map<String, ACSerializable> mapperResult = null;
	private RecordChannel dataRecordChannel = null;
	/**
	 * Stream over the bytes of the first record in mapSharedDataChannel; it stays null if that
	 * channel is absent or its first field is not opaque.
	 */
	private DataInput dataInput = null;
	/**
	 * Stream over the first record of mapInstructions, built the same way; only the smart
	 * tree-grow path reads it.
	 */
	private DataInput instruction = null;
	private float progress = 0f;

	/**
	 * Stays PREPARE until init parses the jobType parameter; every branch in setInputData and
	 * getRecordChannels switches on it.
	 */
	MapReduceJob jobType = MapReduceJob.PREPARE;

	private List<ReadableContainer> inContainer;
	private ComponentContext context;
	/**
	 * Built only for TREEGROW and SMARTTREEGROW when the data channel has records; otherwise it
	 * stays null, which makes the output traversable empty for those two jobs.
	 */
	private RFMapper mapper;

	@Override
	public void cancel() {
		// Once setInputData has reached Finished, a later cancel leaves the state as it is.
		if (state != ACConstants.State.Finished) {
			state = ACConstants.State.Canceled;
		}
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		log.debug("Enter getRecordChannels");

		// A one-shot traversable: it yields at most one channel, and a second call to next returns
		// null.
		return new Traversable<RecordChannel>() {

			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				// tree growing jobs have no output when no mapper was created
				if( (jobType.equals(MapReduceJob.TREEGROW)
						|| jobType.equals(MapReduceJob.SMARTTREEGROW))
						&& (mapper == null)){
					hasNext = false;
				}
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				if (!hasNext) {
					return null;
				}
				hasNext = false;

				RecordChannel result = null;
				if (jobType.equals(MapReduceJob.PREPARE)) {
					// PREPARE wraps mapperResult into a custom channel split into chunks.
					result = RecordChannelHelper.generateCustomRecordChannelMultiChunks("mapResultsChannel", mapperResult);
				}
				else if (jobType.equals(MapReduceJob.GETENV)) {
					// GETENV builds a fresh GenEnvMapper on each call, constructed without
					// anything that setInputData read.
					GenEnvMapper envMapper = new GenEnvMapper();
					return envMapper.getRecordChannel();
				}
				else if (jobType.equals(MapReduceJob.TREEGROW)) {
					return mapper.getRecordChannel();
				}
				else if (jobType.equals(MapReduceJob.SMARTTREEGROW)) {
					return mapper.getRecordChannel();
				}
				// Reached for PREPARE, or for any job type not matched above, in which case result
				// is still null.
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
		log.debug("Enter getDescriptor");

		return new ACComponentDescriptor("srf", "srf_mapper", 
			"mapper component of Scalable Random Forest" , SRFSupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		log.debug("Enter init");

		state = ACConstants.State.Initialized;
		// Stored as a copy, while jobType below is read from the caller's object rather than the
		// copy.
		this.parameters = new Parameters(parameters);

		log.info("Context Properties:" + context.getProperties());

		// The cast assumes jobType holds a string value; a value of another type fails here.
		StringParamValue paramValue = (StringParamValue) parameters.getParameter("jobType").getValue();
		jobType = MapReduceJob.fromString(paramValue.getValue());
		
		log.debug("init end");

		this.context = context;
	}

	@Override
	public void setInputContainers(
		TraversableBuilder<ContainerChannel> inputContainers) {
		log.info("start setInputContainers");
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		try {
			// AFUtils removes custom record channels before the loop, so the names below are
			// matched only among the remaining channels.
			Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
			RecordChannel recordChannel = null;
			while (iter.hasNext()) {
				recordChannel = iter.next();

				String name = recordChannel.getName();
				log.debug("Current channel name: " + name);
				if (name.equals("mapSharedDataChannel")) {

					RecordIterator it = recordChannel.getRecordIterator();
					// Only the first record and its first field are read; any further records in
					// this channel are ignored.
					Record inRec = it.next();
					DataVal val = inRec.getField(0);

					if (DataVal.DataType.OPAQUE == val.getDataType()) {
						ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
						ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
						dataInput = new DataInputStream(inStream);
					}

				} else if (name.equals("mapInstructions")) {
					RecordIterator it = recordChannel.getRecordIterator();
					Record inRec = it.next();
					DataVal val = inRec.getField(0);

					if (DataVal.DataType.OPAQUE == val.getDataType()) {
						ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
						ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
						instruction = new DataInputStream(inStream);
					}
				} else {
					// Any channel with another name is treated as the record data; if several
					// arrive, the last one wins.
					dataModel = recordChannel.getDataModel();
					dataRecordChannel = recordChannel;
					state = ACConstants.State.Initialized;
				}
			}
			
			// If no record channel arrived, dataRecordChannel is null here, and the resulting
			// exception is wrapped into an ACException by the last catch.
			if (dataRecordChannel.getRecordIterator() != null && dataRecordChannel.getRecordIterator().hasNext()) {
				// Only the two tree-growing jobs build a mapper; PREPARE and GETENV fall through
				// with mapper left null.
				if (jobType.equals(MapReduceJob.SMARTTREEGROW)) {
					SmartTreeGrowSharedData sharedData = new SmartTreeGrowSharedData();
					SmartTreeGrowInstruction instructions = new SmartTreeGrowInstruction();
					try {
						// Instructions are read before shared data. An IOException is rethrown
						// as an ACException and the state is marked Failed.
						instructions.readObject(instruction);
						sharedData.readObject(dataInput);
						mapper = new SmartTreeGrowsMapper(parameters, dataRecordChannel,
								dataModel, context, inContainer, sharedData, instructions);
					} catch (IOException e) {
						throw new ACException(e, ACMessages.UNKNOWN_ERROR);
					}
				} else if (jobType.equals(MapReduceJob.TREEGROW)) {
					NormalTreeGrowSharedData sharedData = new NormalTreeGrowSharedData();
					try {
						// TREEGROW needs only the shared data; the instruction stream is not read
						// on this path.
						sharedData.readObject(dataInput);
						mapper = new NormalTreeGrowsMapper(parameters, dataModel, sharedData,
								dataRecordChannel, inContainer, context);
					} catch (IOException e) {
						throw new ACException(e, ACMessages.UNKNOWN_ERROR);
					}
				}
			} else {
				log.info("Job:" + jobType.toString() + " ,No data valid in mapper!");
			}

			// Set even when no mapper was built, for example when there is no data.
			state = ACConstants.State.Finished;
		} catch (ACException e) {
			// Catches both ACExceptions thrown by the mapper constructors and those wrapped from
			// IOException above.
			state = ACConstants.State.Failed;
			log.error("Error occurred:" + e);
			throw e;
		} catch (Exception e) {
			// Other exceptions are wrapped without setting Failed, so state keeps its previous
			// value.
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
		log.debug("setInputData end");
	}

	@Override
	public void release() {
		log.debug("Enter release");

	}

}
