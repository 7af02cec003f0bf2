/*
 * Runs the mapper half of the spatial temporal cluster job. The framework first calls init, which
 * reads the jobType parameter. It then calls setInputData, which sorts the incoming channels into
 * shared data, skipped instructions and one data channel. When that data channel has records, the
 * mapper for the job type is run or created. getRecordChannels then exposes a single output
 * channel named mapResultsChannel. The content of that channel depends on the job type: PREPARE
 * returns serialized local statistics, INITCOMPUTE returns the mapper's own output channel, and
 * any other job type returns null.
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

import org.apache.log4j.Logger;

/**
 * STC map component class
 * 
 */
public class STCMapComponent implements AnalyticComponent, Progressable, RecordProducer {
	/**
	 * AC parameters to use
	 */
	private Parameters parameters;

	/**
	 * Data model of input file
	 */
	private DataModel dataModel=null;

	/**
	 * Logger
	 */
	private static final Logger log = Logger.getLogger(STCMapComponent.class);

	/**
	 * AC state tracker
	 */
	private ACConstants.State state = ACConstants.State.Loaded;

	/**
	 * Mapper results
	 */
	private Map<String, ACSerializable> mapperResult = null;

	/**
	 * Records iterator
	 */
	private RecordIterator recIter = null;

	/**
	 * Mapper shared data
	 */
	private DataInput dataInput = null;

	/**
	 * Progress tracker
	 */
	private float progress = 0;

	/**
	 * Built from the data channel's model and the parameters whenever a data channel is seen.
	 */
	private VarList varList = null;

	/**
	 * Stays PREPARE until init replaces it with the parsed jobType parameter.
	 */
	MapReduceJob jobType = MapReduceJob.PREPARE;

	/**
	 * Holds the most recent channel processed by setInputData, so once that method has finished it
	 * refers to the last channel seen.
	 */
	protected RecordChannel recordChannel;

	private InitCompMapper initMapper;

	/**********************************************************************************
	 * Function: cancel() 
	 *  This method starts a request to stop the analytic component's execution.
     **********************************************************************************/
	public void cancel() {

	}

	/**********************************************************************************
	 * Function: getRecordChannels() 
	 *  Returns output record channels.
     **********************************************************************************/
	public Traversable<? extends RecordChannel> getRecordChannels() {
		log.info("Enter getRecordChannels");
		return new Traversable<RecordChannel>() {
			// Makes the traversal one-shot: the first call to next clears it, so callers see
			// exactly one element.
			boolean hasNext = true;

			public boolean hasNext() {
				return hasNext;
			}

			public RecordChannel next() {
				hasNext = false;
				RecordChannel result = null;
				// In PREPARE mode mapperResult stays null when no data channel with records was
				// seen, because runMapper never ran.
				if (jobType.equals(MapReduceJob.PREPARE)) {
					result = RecordChannelHelper
							.generateCustomRecordChannelMultiChunks("mapResultsChannel",
									mapperResult);
				} else if (jobType.equals(MapReduceJob.INITCOMPUTE) && initMapper != null) {
					// The name is set before the channel is requested, so the returned channel
					// carries the mapResultsChannel name the reducer side looks for.
					initMapper.setOutputChannelName("mapResultsChannel");
					result = initMapper.getOutputRecordChannel();
				}

				// Null when the job type is neither PREPARE nor INITCOMPUTE, or when no
				// INITCOMPUTE mapper was created because there were no records.
				return result;
			}
		};
	}

	/**********************************************************************************
	 * Function: getProgress() 
	 *  Provides the status of the analytic-component execution progress.
     **********************************************************************************/
	public float getProgress() {
		return progress;
	}

	/**********************************************************************************
	 * Function: getDescriptor() 
     **********************************************************************************/
	public ComponentDescriptor getDescriptor() {
		log.info("Enter getDescriptor");
		return new ACComponentDescriptor("stc", "stc_mapper",
				"mapper component of spatial temporal cluster", STCSupportedParameters.getSupportedParameters());
	}

	/**********************************************************************************
	 * Function: init() 
	 *  The Init function is called by the analytic workflow.
     **********************************************************************************/
	public void init(ComponentContext context, Parameters parameters) {
		log.info("Enter init");
		state = ACConstants.State.Initialized;
		// The component keeps its own Parameters object, built by copy-construction from the ones
		// passed in.
		this.parameters = new Parameters(parameters);
		// Assumes jobType is present and holds a string value; another value type makes the cast
		// throw ClassCastException.
		StringParamValue paramValue = (com.qualara.analyticframework.api.parameters.values.StringParamValue) parameters
				.getParameter("jobType").getValue();
		jobType = MapReduceJob.fromString(paramValue.getValue());
		log.info("init end");
	}

	/**********************************************************************************
	 * Function: setInputContainers() 
	 *  This function sets all the containers that the component will use - both input and output containers.
     **********************************************************************************/
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {

	}

	/**********************************************************************************
	 * Function: setInputData() 
	 *  This method sets all the input record channels.
     **********************************************************************************/
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		try {
			// Custom channels are removed first, so only the named shared-data, instruction and
			// data channels reach the loop.
			Traversable<RecordChannel> iter = AFUtils
					.filterOutCustomRecordChannels(inputData);
			while (iter.hasNext()) {
				recordChannel = iter.next();
				String name = recordChannel.getName();
				log.info("Current channel name: " + name);
				// Only the first record of this channel is read, and only its field 0. When that
				// field is opaque, the backing array of its buffer is wrapped for DataInput reads.
				if (name.equals("mapSharedDataChannel")) {
					// name is mapSharedDataChannel
					RecordIterator it = recordChannel.getRecordIterator();
					Record inRec = it.next();
					DataVal val = inRec.getField(0);
					log.info("val toString: " + val);
					if (DataVal.DataType.OPAQUE == val.getDataType()) {
						ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
						log.info("Buffer size of shared data in mapper: "
								+ byteBuff.array().length);
						ByteArrayInputStream inStream = new ByteArrayInputStream(
								byteBuff.array());
						dataInput = new DataInputStream(inStream);
					}
					
				} else if (name.equals("mapInstructions")) {
					// name is mapInstructions
					continue;
				} else {
					// Any channel that is neither shared data nor instructions is taken as the
					// data channel; if several arrive, the last one replaces the earlier ones.
					dataModel = recordChannel.getDataModel();
					recIter = recordChannel.getRecordIterator();
					// Generate variable list for mapper calculation
					varList = VarListHelper.createVarList(dataModel, parameters);
					// Setting this here lets the run proceed even if init was skipped, as long as
					// a data channel was found.
					state = ACConstants.State.Initialized;
				}
			}

			// When neither init nor a data channel moved the state to Initialized, nothing runs
			// and the state is left unchanged.
			if (state == ACConstants.State.Initialized) {
				state = ACConstants.State.Running;

				// runMapper is skipped both when no data channel arrived and when the data channel
				// is empty, so the outputs stay unset.
				if (recIter != null) {
					if (recIter.hasNext()) {
						runMapper();
					}
				}

				// Finished is recorded even when the mapper was skipped.
				state = ACConstants.State.Finished;
			}

		} catch (ACException e) {
			// A component error marks the run Failed before it is rethrown. Other exceptions are
			// wrapped with UNKNOWN_ERROR and leave the state as it was.
			state = ACConstants.State.Failed;
			log.info("Error occurred:" + e);
			throw e;
		} catch (Exception e) {
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
		log.info("setInputData end");
	}

	/**********************************************************************************
	 * Function: release() 
	 *  Deallocates system resources before the GC call finalize().
     **********************************************************************************/
	public void release() {
		log.info("Enter release");
	}

	/**********************************************************************************
	 * Function: runMapper() 
	 *  Initialize STC mapper
     **********************************************************************************/
	private void runMapper() {
		log.info("Run mapper algorithm.");

		// PREPARE reads the whole record iterator right here and keeps the results for
		// getRecordChannels.
		if (jobType == MapReduceJob.PREPARE) {
			
			/// Run mapper to calculate local statistics of assigned data for global job preparation
			PrepareMapper theMapper = new PrepareMapper();
			theMapper.initMapper(parameters, dataModel, recIter);
			theMapper.process();

			// Get mapper results
			mapperResult = theMapper.getMapperResults();

		} else if (jobType == MapReduceJob.INITCOMPUTE) { 
			
			/// Create the mapper for the initial computation; its output channel is built on request
			initMapper = new InitCompMapper(parameters, dataModel, recIter);

		} else if (jobType == MapReduceJob.ESTIMATION) {
	
		}
		log.info("Finished processing records in MR job "
				+ jobType.toString());
	}
}
