/*
 * Runs the map side of one ADMM pass inside the analytic framework. init stores the context,
 * copies the parameters and reads the task id used as an offset. setInputData sorts the incoming
 * channels into a shared-data byte stream and client data, and once a non-SharedData channel has
 * arrived it builds a mapper and keeps its results in mapResult. getRecordChannels then hands
 * those results back as a single channel, so it only has content after setInputData has run the
 * mapper. In no-data mode input is ignored and no channel is produced.
 */
package com.qualara.ac.admm.wrapper;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.admm.mr.ADMMMapper;
import com.qualara.ac.admm.mr.ADMMOptimMapper;
import com.qualara.ac.admm.mr.ClientOptimMapper;
import com.qualara.ac.admm.setting.SupportedParameters;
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
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ADMMMapComponent implements AnalyticComponent, RecordProducer, Progressable, MultiDataPass {
	private static final Logger log = Logger.getLogger(ADMMMapComponent.class);

	/**
	 * Framework context from init, handed on to the mapper in runMapper.
	 */
	ComponentContext context = null;
	private Parameters parameters;
	/**
	 * Byte stream over the opaque field 0 of the SharedData record; stays null if that field is
	 * not opaque or no SharedData channel arrives.
	 */
	private DataInput admmDataInput = null;
	/**
	 * Collects every non-SharedData input channel plus, when present, the opaque field 1 of the
	 * SharedData record wrapped as its own channel; all of it goes to the mapper.
	 */
	private List<RecordChannel> clientInputData = new ArrayList<RecordChannel>();
	/**
	 * Filled by runMapper; stays null if the mapper never runs.
	 */
	protected Map<String, ACSerializable> mapResult = null;
	/**
	 * Task id from the context properties, or 0 when the property is absent; forwarded to the
	 * mapper.
	 */
	private Integer offset = 0;
	/**
	 * Moves from Loaded to Initialized when a data channel is seen, then to Running and Finished
	 * around runMapper, or to Failed on an ACException.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;
	private boolean isNoDataMode = false;

	@Override
	public void cancel() {
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("[admm mapcomponent] getRecordChannels()");
		}
		if(isNoDataMode) // In no-data mode an empty channel iterator is returned.
			return ComponentUtils.getEmptyChannelIter();
		else {
			// One-shot traversal: the first next() clears hasNext, so exactly one channel is
			// yielded, built from whatever mapResult holds at that moment.
			return new Traversable<RecordChannel>() {
				boolean hasNext = true;
				@Override
				public boolean hasNext() {
					return hasNext;
				}
				@Override
				public RecordChannel next() {
					hasNext = false;
					return RecordChannelHelper.generateCustomRecordChannelMultiChunks("mapResultsChannel", mapResult);
				}
			};

		}
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("admm", "admmMapper", "Mapper Component of admm", SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.context = context;
		this.parameters = new Parameters(parameters);
		this.isNoDataMode = context.isNoDataMode();
		String totalBlocks = context.getProperties().getAsString("total.blocks");

		if(totalBlocks == null) {
			totalBlocks = "1";
		}

		// getInt yields an Integer that may be null, so offset keeps its default 0 when task.id is
		// not set.
		Integer idValue = context.getProperties().getInt("task.id");

		if(idValue != null) {
			offset = idValue;
		}
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("[admm mapcomponent] setInputData() Enter");
		}
		// Returning here leaves state at Loaded, so the mapper never runs and mapResult stays
		// null.
		if(isNoDataMode) {
			return;
		}

		try {
			// Custom framework channels are dropped so only data channels reach the loop.
			Traversable<RecordChannel> iter =
					AFUtils.filterOutCustomRecordChannels(inputData);

			while(iter.hasNext()) {
				RecordChannel recordChannel = iter.next();
				String name = recordChannel.getName();

				if(name.equals("SharedData")) { // ADMM shared data
					RecordIterator it = recordChannel.getRecordIterator();
					Record inRec = it.next(); // SharedData contains only one record.

					DataVal val = inRec.getField(0);

					// Field 0 is used only when it is opaque; the buffer's backing array is
					// wrapped in a DataInputStream for the mapper to read.
					if(DataVal.DataType.OPAQUE == val.getDataType()) {
						ByteBuffer byteBuff = ((OpaqueVal)val).getVal();
						ByteArrayInputStream inStream =	new ByteArrayInputStream(byteBuff.array());
						admmDataInput = new DataInputStream(inStream);
					}

					if(inRec.getNumFields() > 1) { // Client Component has shared data generated for Mapper
						val = inRec.getField(1);

						if(DataVal.DataType.OPAQUE == val.getDataType()) {
							// The second field becomes a channel named after field 1 of this
							// channel's data model, so the mapper sees it alongside the other
							// client channels.
							clientInputData.add(ComponentUtils.asRecordChannel(recordChannel.getDataModel().getFields().getField(1).getName(), (OpaqueVal)val));
						}
					}
				} else {
					// Any channel not named SharedData counts as client data and marks the
					// component ready to run the mapper.
					clientInputData.add(recordChannel);
					state = ACConstants.State.Initialized;
				}
			}

			// The mapper runs only if at least one non-SharedData channel arrived; SharedData
			// alone leaves mapResult null.
			if(state == ACConstants.State.Initialized) {
				state = ACConstants.State.Running;
				runMapper();
				state = ACConstants.State.Finished;
			}
		} catch(ACException e) {
			state = ACConstants.State.Failed;
			throw e;
		} catch(Exception e) {
			// Any other exception is rethrown wrapped as an ACException with the unknown-error
			// message.
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}

		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("[admm mapcomponent] setInputData() Exit");
		}
	}

	@Override
	public void release() {
	}

	@Override
	public float getProgress() {
		return 0f;
	}

	/**
	 * Chooses the mapper from the optimizationMethod parameter, gives it the shared-data stream,
	 * client channels and task offset, and keeps its result map for output.
	 */
	private void runMapper() {
		ParamParser parser = ParamParser.getParser(parameters);
		String optMethod = parser.getString("optimizationMethod");
		ADMMMapper mapper = createMappper(optMethod);
		mapper.initMapper(context, parameters, admmDataInput, clientInputData, offset);
		mapResult = mapper.getMapperResults();
	}

	/**
	 * ClientDefined selects ClientOptimMapper; every other value, including unrecognised ones,
	 * selects ADMMOptimMapper. method must not be null, since equals is called on it.
	 */
	private ADMMMapper createMappper(String method) {
		ADMMMapper mapper = null;

		if(method.equals("ClientDefined")) {
			mapper = new ClientOptimMapper();
		} else {
			mapper = new ADMMOptimMapper();
		}

		return mapper;
	}
}
