/*
 * Runs the reduce step of a two-step job as a framework component, mirroring the map component.
 * init copies the parameters, adds the block count and context seed, and reads the job name.
 * setInputData treats "redSharedDataChannel" as shared data and any other channel as the mapper
 * output to merge. It builds the reducer for the job through TwoStepMapReduceFactory, merges the
 * mapper output and keeps the reduce results. getRecordChannels later publishes those results as
 * one channel named "redResultsChannel".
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
import com.qualara.ac.acmapreduce.Reducer;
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
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TwoStepReduceComponent implements AnalyticComponent,
		Progressable, RecordProducer {

	private static final Logger log = Logger
			.getLogger(TwoStepReduceComponent.class);

	/**
	 * Lifecycle phase. setInputData works only when this is Initialized, so init must come first
	 * and repeat calls do nothing.
	 */
	private State state;
	private float progress;

	private MutableParameters parameters;
	private String jobName;

	/**
	 * Null until setInputData succeeds. The channel built by getRecordChannels carries whatever is
	 * held here when next() is called.
	 */
	private Map<String, ACSerializable> redResults;

	public TwoStepReduceComponent() {
		state = State.Loaded;
		progress = 0f;
	}

	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("cluster", "twostep_reducer",
				"reducer component of twostep engine",
				SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters pars) {
		ContextProperties props = context.getProperties();
		// A missing "total.blocks" value becomes "1". Unlike the mapper, no task id is added here.
		String total_blocks = props.getAsString("total.blocks");
		if (total_blocks == null) {
			total_blocks = "1";
		}

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Total blocks: " + total_blocks);
		}

		// Save analytic_parameters
		parameters = new MutableParameters(pars);
		parameters.setParameter(Parameter.makeStringParam("totalBlocks",
				total_blocks));
		parameters.setParameter(Parameter.makeIntParam("contextRandomSeed",
				context.getContextSeed()));
		ParamParser parser = ParamParser.getParser(parameters);
		// The job name decides which reducer the factory builds.
		jobName = parser.getString("jobName");
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("jobName: " + jobName);
		}

		this.state = State.Initialized;
	}

	@Override
	public void release() {

	}

	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> containers) {

	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> channels) {
		// Returns at once unless init has run and no run has started or ended.
		if (this.state != State.Initialized) {
			return;
		}
		this.state = State.Running;
		try {
			RecordIterator recordIter = null;
			DataInput dataInputStream = null;
			// Once custom channels are filtered out, the last non-shared channel becomes the
			// source of mapper output records.
			Traversable<RecordChannel> iter = AFUtils
					.filterOutCustomRecordChannels(channels);
			while (iter.hasNext()) {
				RecordChannel channel = iter.next();
				String name = channel.getName();
				RecordIterator iterator = channel.getRecordIterator();
				if ("redSharedDataChannel".equals(name)) {
					// Only the first record of the shared-data channel is decoded. Without that
					// channel, the reducer gets a null stream.
					dataInputStream = ACSerializationUtils
							.createDataInput(iterator.next());
				} else {
					recordIter = iterator;
				}
			}
			progress = 0.1f;
			TwoStepMapReduceFactory mrFactory = new TwoStepMapReduceFactory();
			Reducer reducer = mrFactory.createReducer(jobName);
			// The reducer is given no variable list, so reduce logic must work from the parameters
			// and shared data alone.
			reducer.initReducer(parameters, null, dataInputStream);
			// Merging consumes the iterator over the mapper output records; after it returns, the
			// results are read from the reducer.
			reducer.mergeMapperResults(recordIter);
			redResults = reducer.getReduceResults();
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

	@Override
	public void cancel() {
		this.state = State.Canceled;
	}

	@Override
	public float getProgress() {
		return progress;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Single-use traversal: it yields one channel, then hasNext returns false.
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
						"redResultsChannel", redResults);
			}
		};
	}

}
