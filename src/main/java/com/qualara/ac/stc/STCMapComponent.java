/*
 * Acts as the map side of one STC map-reduce step, chosen by the "jobType" parameter. init copies
 * the parameters and fixes the job type. setInputData then sorts the incoming record channels into
 * shared data, ignored instructions and the data channel, and runs the matching mapper while the
 * state moves from Initialized through Running to Finished. getRecordChannels later hands out one
 * output channel named "mapResultsChannel", built from what runMapper left in mapperResult or
 * initMapper, so it must be used after setInputData.
 */
package com.qualara.ac.stc;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.stc.base.MapReduceJob;
import com.qualara.ac.stc.initcomp.InitCompMapper;
import com.qualara.ac.stc.prepare.PrepareMapper;
import com.qualara.ac.stc.settings.STCSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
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
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class STCMapComponent implements AnalyticComponent, Progressable,
		RecordProducer {

	public void cancel() {
	}

	/**
	 * The Parameters for this algorithm
	 */
	private Parameters parameters;
	/**
	 * Set from the data channel in setInputData and passed with recIter to the mapper.
	 */
	private DataModel dataModel = null;

	/**
	 * The logger of this class.
	 */
	private static final Logger log = Logger.getLogger(STCMapComponent.class);

	/**
	 * This attribute's value describes
	 * the algorithm's state during init, run and finish processes.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;

	/**
	 * A object contains mapper results.
	 */
	private Map<String, ACSerializable> mapperResult = null;
	/**
	 * Iterator over the input data records.
	 */
	private RecordIterator recIter = null;
	/**
	 * Shared data read from the shared data channel.
	 */
	private DataInput dataInput = null;
	private float progress = 0.0f;
	/**
	 * The VarList instance saves variable data
	 */
	private VarList varList = null;

	/**
	 * Indicate which job will be executed in Map phase.
	 */
	MapReduceJob jobType = MapReduceJob.PREPARE;

	/**
	 * Holds whichever channel setInputData's loop handled last, whatever its name.
	 */
	protected RecordChannel recordChannel;

	/**
	 * Built only for the INITCOMPUTE job; stays null for other job types or when no data records
	 * arrived.
	 */
	private InitCompMapper initMapper;
	
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Enter getRecordChannels");
		}
		// The traversable yields exactly one element: hasNext is true until the first call to
		// next.
		return new Traversable<RecordChannel>() {
			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				RecordChannel result = null;
				// jobType is read when next is called, not when the traversable is created. For
				// PREPARE the stored mapper result map becomes a multi-chunk custom channel; for
				// INITCOMPUTE the mapper's own output channel is renamed and returned; any other
				// case, including ESTIMATION or a null initMapper, yields null.
				if (jobType.equals(MapReduceJob.PREPARE)) {
					result = RecordChannelHelper
							.generateCustomRecordChannelMultiChunks(
									"mapResultsChannel", mapperResult);
				}
				else if(jobType.equals(MapReduceJob.INITCOMPUTE) && initMapper != null)
				{
					initMapper.setOutputChannelName("mapResultsChannel");
					result = initMapper.getOutputRecordChannel();
				}
				return result;
			}
		};
	}

	public float getProgress() {
		return progress;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Enter getDescriptor");
		}
		return new ACComponentDescriptor("stc",
				"stc_mapper", "mapper component of spatial temporal cluster",
				STCSupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Enter init");
		}
		this.state = ACConstants.State.Initialized;
		this.parameters = new Parameters(parameters);
		// The raw "jobType" string is cast to StringParamValue and mapped to a MapReduceJob, so
		// the job is fixed before any data arrives.
		StringParamValue paramValue = (StringParamValue) parameters
				.getParameter("jobType").getValue();
		this.jobType = MapReduceJob.fromString(paramValue.getValue());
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
		try {
			// Custom channels are dropped first; the rest are told apart only by name.
			Traversable<RecordChannel> iter = AFUtils
					.filterOutCustomRecordChannels(inputData);
			while (iter.hasNext()) {
				recordChannel = iter.next();
				String name = recordChannel.getName();
				if (log.isEnabledFor(Level.INFO)) {
					log.info("Current channel name: " + name);
				}
				if (name.equals("mapSharedDataChannel")) {
					RecordIterator it = recordChannel.getRecordIterator();
					// Only the first record of the shared data channel is read, and only its field
					// 0; a non-opaque value leaves dataInput unchanged.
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
						// The buffer's backing array becomes a byte stream readable through
						// DataInput.
						ByteArrayInputStream inStream = new ByteArrayInputStream(
								byteBuff.array());
						this.dataInput = new DataInputStream(inStream);
					}
				} else if (name.equals("mapInstructions")) {
					// instructions channel is ignored
				} else {
					// Parse the input data channel
					this.dataModel = recordChannel.getDataModel();
					this.recIter = recordChannel.getRecordIterator();
					// create varlist based on dataModel and parameters
					this.varList = VarListHelper.createVarList(dataModel,
							parameters);
					// Marking Initialized here lets the run below start once a data channel has
					// been seen; if init was never called and no data channel arrived, the state
					// stays Loaded and nothing runs.
					this.state = ACConstants.State.Initialized;
				}
			}

			if (this.state == ACConstants.State.Initialized) {
				this.state = ACConstants.State.Running;
				// With an absent or empty data iterator the mapper is skipped but the state still
				// becomes Finished, leaving mapperResult and initMapper null.
				if (this.recIter != null && this.recIter.hasNext()) {
					runMapper();
				}
				this.state = ACConstants.State.Finished;
			}
			
		} catch (ACException e) {
			// Only an ACException marks the component Failed before being rethrown; any other
			// exception is wrapped in an ACException with UNKNOWN_ERROR.
			this.state = ACConstants.State.Failed;
			if (log.isEnabledFor(Level.INFO)) {
				log.info("Error occurred:" + e);
			}
			throw e;
		} catch (Exception e) {
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
		if (log.isEnabledFor(Level.INFO)) {
			log.info("setInputData end");
		}
	}

	@Override
	public void release() {
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Enter release");
		}
	}

	/**
	 * PREPARE runs eagerly: the PrepareMapper is given recIter and runs process, and its result
	 * map is kept for getRecordChannels. INITCOMPUTE only constructs an InitCompMapper over the
	 * same iterator, and its records are fetched later through getOutputRecordChannel. ESTIMATION
	 * does no work here.
	 */
	private void runMapper() {
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Run mapper algorithm.");
		}

		if (this.jobType == MapReduceJob.PREPARE) {
			PrepareMapper theMapper = new PrepareMapper();
			theMapper.initMapper(parameters, dataModel, recIter);
			// run mapper job
			theMapper.process();
			// get the result after Map finish
			mapperResult = theMapper.getMapperResults();
		}
		else if (this.jobType == MapReduceJob.INITCOMPUTE)
		{
			initMapper = new InitCompMapper(parameters, dataModel, recIter);
			
		}
		else if (this.jobType == MapReduceJob.ESTIMATION)
		{
		}
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Finished processing records in MR job "
					+ this.jobType.toString());
		}
	}
}
