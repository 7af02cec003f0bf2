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
import com.qualara.ac.stc.estimation.EstimationMapper;
import com.qualara.ac.stc.settings.STCSettings;
import com.qualara.ac.stc.settings.STCSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is main class of stc mapper component.
 * 
 */
public class STCTaskParallelMapComponent implements
		AnalyticComponent, RecordProducer, ContainerProducer, Progressable {

	/** The parameters input by customers. */
	private Parameters parameters;

	/** The input data. */
	private DataModel dataModel = null;

	/** Log4j declaration. */
	private static final Logger log = Logger
			.getLogger(STCTaskParallelMapComponent.class);

	/** The progression at this moment. */
	private float progress = 0.0f;

	/** Metadata for input data. */
	private VarList varList = null;

	/** MapReduce Job Type */
	private MapReduceJob jobType = MapReduceJob.PREPARE;

	/** Input data channel */
	protected RecordChannel recordChannel;

	/** The current state of this ac. */
	private ACConstants.State state = ACConstants.State.Loaded;

	/** The component context passed from AF framework */
	private ComponentContext context;

	/** Estimation Mapper */
	private EstimationMapper estMapper;

	/** Input RecordIterator */
	private RecordIterator recIter;

	/** MapSharedData RecordChannel */
	private RecordChannel shareDataRecordChannel;

	/** MapInstruction RecordChannel */
	private RecordChannel instructionRecordChannel;

	/** Map results defined by AF */
	private Map<String, ACSerializable> mapperResult = null;

	/**
	 * Cancel.
	 */
	public void cancel() {
		// Ignored
	}

	/**
	 * Gets the record channels as the component output.
	 * 
	 * @return the record channels result
	 */
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Yields at most one channel. Estimation returns the estimation mapper's record channel,
		// other job types wrap mapperResult, and there is no channel at all when mapperResult is
		// null.
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Enter getRecordChannels");
		}
		return new Traversable<RecordChannel>() {
			boolean hasNext = true;

			public boolean hasNext() {
				// For non-estimation jobs a null mapperResult ends the traversal before next() is
				// reached, so the wrapping helper is never handed null.
				if (jobType != MapReduceJob.ESTIMATION) {
					if (mapperResult == null) {
						hasNext = false;
					}
				}
				return hasNext;
			}

			public RecordChannel next() {
				// Cleared first so the traversal stops after this single channel, whichever branch
				// supplies it.
				hasNext = false;
				RecordChannel result = null;

				// Estimation result
				if (jobType == MapReduceJob.ESTIMATION) {
					// Relies on estMapper existing for ESTIMATION jobs; init creates one and
					// runMapper replaces it with the mapper that processed the records.
					result = estMapper.getRecordChannel();
				} else {
					result = RecordChannelHelper
							.generateCustomRecordChannelMultiChunks(
									"mapResultsChannel", mapperResult);
				}

				return result;
			}
		};
	}

	/**
	 * Gets the container channel(s) as the component output.
	 * 
	 * @return the container channels result
	 */
	public ContainerChannel getContainerChannel() {
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Enter getContainerChannel");
		}
		// Only the estimation mapper produces containers. Every other job type gets a channel
		// whose iterator is empty from the start.
		if (jobType == MapReduceJob.ESTIMATION) {
			return estMapper.getContainerChannel();
		}

		return new ContainerChannel() {

			public ContainerIterator getContainerIterator() {
				return new ContainerIterator() {

					public boolean hasNext() {
						return false;
					}

					public ReadableContainer next() {
						return null;
					}

					public float getProgress() {
						return 0;
					}
				};
			}

			public String getName() {
				return "estimationMapperOutputContainerChannel";
			}
		};
	}

	/**
	 * Gets the component descriptor.
	 * 
	 * @return the descriptor
	 */
	public ComponentDescriptor getDescriptor() {
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Enter getDescriptor");
		}
		return new ACComponentDescriptor("stc", "stc_parallel_mapper",
				"mapper component of spatial temporal cluster",
				STCSupportedParameters.getSupportedParameters());
	}

	/**
	 * Initialize the component with the parameters set by customers and the
	 * component context.
	 * 
	 * @param context
	 *            the component context
	 * @param parameters
	 *            the parameters set by customers
	 */
	public void init(ComponentContext context, Parameters parameters) {
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Enter init");
		}
		this.context = context;

		this.parameters = new Parameters(parameters);

		// Set job type
		StringParamValue value = (StringParamValue) this.parameters.getParameter("jobType").getValue();
		// The jobType parameter is read as a string value. Its text selects the MapReduce job, and
		// with it the branches taken here and in runMapper.
		String jobTypeStr = value.getValue();
		this.jobType = MapReduceJob.fromString(jobTypeStr);
		
		// Created here so the output getters have a mapper even if no data channel ever arrives.
		if (this.jobType == MapReduceJob.ESTIMATION) {
			this.estMapper = new EstimationMapper();
		}

		if (log.isEnabledFor(Level.INFO)) {
			log.info("init end");
		}
	}

	/**
	 * Release resources in the algorithm.
	 */
	public void release() {
		// Do nothing
	}

	/**
	 * Set the containers as the component input.
	 * 
	 * @param containerChannels
	 *            the container channels
	 */
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> containerChannels) {
		// Ignored
	}

	/**
	 * Reads the input channels and runs the mapper algorithm.
	 * 
	 * @param inputData
	 *            the input record channels
	 */
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Enter setInputData");
		}
		try {
			// Filter out CustomRecordChannel
			Traversable<RecordChannel> iter = AFUtils
					.filterOutCustomRecordChannels(inputData);

			// The two named channels are side inputs for the mapper. Every other channel is taken
			// as the record data, and if several arrive the last one wins.
			while (iter.hasNext()) {
				this.recordChannel = iter.next();
				String name = recordChannel.getName();
				if (log.isEnabledFor(Level.INFO)) {
					log.info("Current channel name: " + name);
				}

				if (name.equals("mapSharedDataChannel")) {
					this.shareDataRecordChannel = recordChannel;
					continue;
				}
				if (name.equals("mapInstructions")) {
					this.instructionRecordChannel = recordChannel;
					continue;
				}

				this.dataModel = recordChannel.getDataModel();
				this.recIter = recordChannel.getRecordIterator();
				this.varList = VarListHelper.createVarList(this.dataModel,
						this.parameters);

				// Reached only when a data channel is seen, so input made only of side channels
				// never runs the mapper.
				state = ACConstants.State.Initialized;
			}

			if (state == ACConstants.State.Initialized) {
				state = ACConstants.State.Running;

				runMapper();

				state = ACConstants.State.Finished;
			}
		} catch (ACException e) {
			state = ACConstants.State.Failed;
			if (log.isEnabledFor(Level.INFO)) {
				log.info("Error occurred:" + e);
			}

			// An ACException is rethrown unchanged after the state becomes Failed. Any other
			// exception is wrapped as UNKNOWN_ERROR.
			throw e;
		} catch (Exception e) {
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
		if (log.isEnabledFor(Level.INFO)) {
			log.info("setInputData end");
		}
	}

	/**
	 * Runs the mapper algorithm.
	 */
	private void runMapper() {
		// Settings are parsed and validated for every job type, but only ESTIMATION goes on to
		// process records.
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Run mapper algorithm.");
		}

		STCSettings settings = new STCSettings();
		settings.parseAndValidation(parameters, varList, dataModel);

		if (this.jobType == MapReduceJob.ESTIMATION) {
			// Estimation process records.
			this.estMapper = new EstimationMapper();
			// Order kept: the mapper is initialised with the shared-data channel, then given the
			// instructions, then fed the records.
			estMapper.initMapper(context, parameters, varList, dataModel,
					this.shareDataRecordChannel);

			estMapper.setInstruction(this.instructionRecordChannel);
			this.estMapper.processRecords(recIter);
		} 

		if (log.isEnabledFor(Level.INFO)) {
			log.info("Finish run mapper algorithm.");
		}
	}

	/**
	 * Get the progress of the algorithm, which represents how much work of the
	 * total has been finished.
	 * 
	 * @return the progression
	 */
	public float getProgress() {
		return progress;
	}
}
