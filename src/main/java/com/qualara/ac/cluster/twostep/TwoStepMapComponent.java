/*
 * Runs the map step of a two-step job as a framework component. init copies the given parameters,
 * adds the block count, task id and context seed, and reads the job name. setInputData then splits
 * the incoming channels into a shared-data stream and a record source. It builds the mapper for
 * that job name through TwoStepMapReduceFactory, feeds it the records and keeps its results.
 * getRecordChannels later hands those results out as one custom channel named "mapResultsChannel".
 * The state field enforces the call order: Loaded, then Initialized, then Running, ending in
 * Finished or Failed, or Canceled through cancel.
 */
package com.qualara.ac.cluster.twostep;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.cluster.twostep.base.TwoStepMapReduceFactory;
import com.qualara.ac.cluster.twostep.settings.SupportedParameters;
import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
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
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TwoStepMapComponent implements AnalyticComponent, Progressable,
		RecordProducer, MultiDataPass {

	private static final Logger log = Logger
			.getLogger(TwoStepMapComponent.class);

	/**
	 * Lifecycle phase. setInputData does work only when this is Initialized, so init must run
	 * first, and a second call to setInputData does nothing.
	 */
	private State state;
	/**
	 * Stays 0 until the channels are sorted, becomes 0.1 just before the mapper is built, and
	 * becomes 1.0 only on success; a failure leaves it at 0 or 0.1.
	 */
	private float progress;

	/**
	 * Copy of the init parameters plus the added engine keys. VarListHelper and the mapper both
	 * receive it.
	 */
	private MutableParameters parameters;
	private DataModel dataModel;
	/**
	 * Built from the data model of the record channel that setInputData keeps.
	 */
	private VarList varList;
	private String jobName;

	/**
	 * Null until setInputData succeeds. getRecordChannels reads whatever is held here at the
	 * moment next() is called, not when the traversal is created.
	 */
	private Map<String, ACSerializable> mapResults;

	public TwoStepMapComponent() {
		state = State.Loaded;
		progress = 0f;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.qualara.analyticframework.componentapi.AnalyticComponent#
	 * getDescriptor()
	 */
	@Override
	public ComponentDescriptor getDescriptor() {
		// Module "cluster" and id "twostep_mapper" are the same pair that
		// TwoStepMapReduceStatePlan names as its mapper target.
		return new ACComponentDescriptor("cluster", "twostep_mapper",
				"mapper component of twostep engine",
				SupportedParameters.getSupportedParameters());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.qualara.analyticframework.componentapi.AnalyticComponent#init(com.qualara
	 * .analyticframework.componentapi.ComponentContext,
	 * com.qualara.analyticframework.api.parameters.Parameters)
	 */
	@Override
	public void init(ComponentContext context, Parameters pars) {
		ContextProperties props = context.getProperties();
		// When the context has no "total.blocks" value, the count falls back to "1", so the
		// totalBlocks parameter is never null.
		String total_blocks = props.getAsString("total.blocks");
		if (total_blocks == null) {
			total_blocks = "1";
		}

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Total blocks: " + total_blocks);
		}

		int taskId = 0;
		// A missing task.id leaves taskId at 0. The id is stored as a string parameter, for
		// example "0".
		Integer value = props.getInt("task.id");
		if (null != value) {
			taskId = value;
		}
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("taskId: " + taskId);
		}

		// Save analytic_parameters
		parameters = new MutableParameters(pars);
		parameters.setParameter(Parameter.makeStringParam("totalBlocks",
				total_blocks));
		parameters.setParameter(Parameter.makeStringParam("taskID",
				Integer.toString(taskId)));
		// The context seed is stored as an int parameter, so the mapper can read it from the
		// parameters alone.
		parameters.setParameter(Parameter.makeIntParam("contextRandomSeed",
				context.getContextSeed()));
		ParamParser parser = ParamParser.getParser(parameters);
		// The job name is read from the merged parameters. In setInputData it selects which mapper
		// the factory builds.
		jobName = parser.getString("jobName");
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("jobName: " + jobName);
		}

		this.state = State.Initialized;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.qualara.analyticframework.componentapi.AnalyticComponent#release()
	 */
	@Override
	public void release() {

	}

	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> containers) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.qualara.analyticframework.componentapi.AnalyticComponent#setInputData
	 * (com.qualara.analyticframework.api.TraversableBuilder)
	 */
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> channels) {
		// A call before init, or one made while running or after Finished, Failed or Canceled,
		// returns without changing anything.
		if (this.state != State.Initialized) {
			return;
		}
		this.state = State.Running;
		try {
			RecordIterator recordIter = null;;
			DataInput dataInputStream = null;
			// Custom record channels are dropped first. Among the rest, "mapSharedDataChannel"
			// supplies the shared data, and any other channel becomes the record source; if
			// several such channels arrive, the last one sets the records, the data model and the
			// variable list.
			Traversable<RecordChannel> iter = AFUtils
					.filterOutCustomRecordChannels(channels);
			for(;iter.hasNext();) {
				RecordChannel channel = iter.next();
				String name = channel.getName();
				RecordIterator iterator = channel.getRecordIterator();
				if("mapSharedDataChannel".equals(name)) {
					// Only the first record of the shared channel is read and turned into a
					// DataInput. With no shared channel, the mapper receives null.
					dataInputStream = ACSerializationUtils
							.createDataInput(iterator.next());
				} else {
					recordIter = iterator;
					dataModel = channel.getDataModel();
					varList = VarListHelper.createVarList(dataModel, parameters);
				}
			}
			progress = 0.1f;
			TwoStepMapReduceFactory mrFactory = new TwoStepMapReduceFactory();
			Mapper mapper = mrFactory.createMapper(jobName);
			// The mapper must be initialized with the parameters, variables and shared data before
			// processRecords runs.
			mapper.initMapper(parameters, varList, dataInputStream);
			mapper.processRecords(recordIter);
			mapResults = mapper.getMapperResults();
		} catch (ACException e) {
			this.state = State.Failed;
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Error occurred:" + e + "Error message:"
						+ e.getMessage(), e);
			}
			throw e;
		} catch (Exception e) {
			this.state = State.Failed;
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Set input data error: " + e);
			}
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
		progress = 1.0f;
		this.state = State.Finished;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.qualara.analyticframework.componentapi.AnalyticComponent#cancel()
	 */
	@Override
	public void cancel() {
		// Only records the state. A setInputData call already under way carries on and then sets
		// Finished or Failed.
		this.state = State.Canceled;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.qualara.utilities.control.Progressable#getProgress()
	 */
	@Override
	public float getProgress() {
		return progress;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Yields exactly one channel: hasNext is true until the first next(), which builds the
		// channel from mapResults. Each call to getRecordChannels returns a fresh single-use
		// traversal.
		return new Traversable<RecordChannel>() {
			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				return RecordChannelHelper.generateCustomRecordChannelMultiChunks(
						"mapResultsChannel", mapResults);
			}
		};
	}

}
