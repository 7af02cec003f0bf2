/*
 * Merges the results the mappers sent for one job, named by the "jobType" parameter, into a single
 * result and sends it as one custom output channel. init only reads the job type. setInputData
 * looks up the job's result class, reads every result record of every input channel except the
 * shared-data one, and merges them into the first one read. getRecordChannels then yields one
 * channel holding the merged result under key "1", the same key the mapper uses.
 */
package com.qualara.ac.generalizedlinear;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.generalizedlinear.base.GLEConstants;
import com.qualara.ac.generalizedlinear.base.GLEMRResult;
import com.qualara.ac.generalizedlinear.base.MapReduceJob;
import com.qualara.ac.generalizedlinear.linear.LinearRegMRResult;
import com.qualara.ac.generalizedlinear.model.GLEPostEstimationMRResult;
import com.qualara.ac.generalizedlinear.modelpreparation.ModelPreMRResult;
import com.qualara.ac.generalizedlinear.modelselection.base.ModelSelectFetchDataMRResult;
import com.qualara.ac.generalizedlinear.modelselection.base.ModelSelectPreMRResult;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncMRResult;
import com.qualara.ac.generalizedlinear.modelselection.sample.PreSampleMRResult;
import com.qualara.ac.generalizedlinear.optimizer.GLEEstimationMRResult;
import com.qualara.ac.generalizedlinear.settings.GLESupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.control.Progressable;

import java.util.HashMap;
import java.util.Map;

/**
 * Reducer component of the generalized linear engine: merges the results the mappers sent for
 * the job the "jobType" parameter names and sends the merged result as a custom channel.
 */
public class GLEReduceComponent implements AnalyticComponent, Progressable, RecordProducer {

	private ACConstants.State state = ACConstants.State.Loaded;
	/**
	 * UNKNOWN stands for a missing or unrecognized job; resultClass throws on it.
	 */
	private MapReduceJob job = MapReduceJob.UNKNOWN;
	/**
	 * Filled by setInputData; the map is left empty when no result arrived.
	 */
	private Map<String, ACSerializable> reduced = null;

	/**
	 * @return the class of the result of a job
	 */
	public static Class<? extends GLEMRResult> resultClass(MapReduceJob job) {
		// Each job maps to the class its results are read as; MODEL_PREPARATION and the other jobs
		// not listed here throw an internal error.
		switch (job) {
		case MODEL_PREPARATION:
			return ModelPreMRResult.class;
		case LINEAR_REGRESSION:
			return LinearRegMRResult.class;
		case ESTIMATION:
		case POST_ESTIMATION:
			return GLEEstimationMRResult.class;
		case POST_DEVIANCE_PEARSON:
			return GLEPostEstimationMRResult.class;
		case MODELSELECTION_PRESAMPLE:
			return PreSampleMRResult.class;
		case MODELSELECTION_FETCHDATA_WITHOUTSAMPLE:
			return ModelSelectFetchDataMRResult.class;
		case MODELSELECTION_PREPARATION:
			return ModelSelectPreMRResult.class;
		case MODELSELECTION_SELECTION:
			return DistLinkFuncMRResult.class;
		default:
			throw new ACException(ACMessages.INTERNAL_ERROR, "jobType " + job);
		}
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor(GLEConstants.MODULE_ID, GLEConstants.REDUCER_COMPONENT_ID,
				GLEConstants.REDUCER_COMPONENT_DESCRIPTION, GLESupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		ParamParser parser = ParamParser.getParser(parameters);
		// A missing parameter, or a name fromString gives null for, becomes UNKNOWN; the error
		// only shows later, when setInputData asks resultClass.
		MapReduceJob jobType = parser.hasParam("jobType") ? MapReduceJob.fromString(parser.getString("jobType")) : null;
		job = jobType == null ? MapReduceJob.UNKNOWN : jobType;
		state = ACConstants.State.Initialized;
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Runs only once, from Initialized, so a second call does nothing.
		if (state != ACConstants.State.Initialized) {
			return;
		}
		state = ACConstants.State.Running;
		// The class is looked up before any channel is read, so an unknown job fails before
		// reading and leaves the state at Running.
		Class<? extends GLEMRResult> cls = resultClass(job);
		GLEMRResult merged = null;
		// Custom channels are not filtered out here, because the mappers' results arrive as custom
		// channels.
		Traversable<RecordChannel> channels = inputData.build();
		while (channels.hasNext()) {
			RecordChannel channel = channels.next();
			if (GLEConstants.REDUCER_SHAREDDATE_NAME.equals(channel.getName())) {
				continue;
			}
			RecordIterator records = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(channel.getRecordIterator());
			while (records.hasNext()) {
				// Every record is read as the job's class; the first one becomes the target, and
				// each later one is merged into it in arrival order.
				GLEMRResult result = ACSerializationUtils.readObject(cls, records.next());
				if (merged == null) {
					merged = result;
				} else {
					merged.merge(result);
				}
			}
		}
		reduced = new HashMap<String, ACSerializable>();
		if (merged != null) {
			reduced.put("1", merged);
		}
		state = ACConstants.State.Finished;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		return new Traversable<RecordChannel>() {
			// Always yields one channel, even when the map is empty.
			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				// The channel is built from the reduced map at the moment next is called, not when
				// the traversable is created.
				return RecordChannelHelper.generateCustomRecordChannelMultiChunks(GLEConstants.REDUCER_OUTPUT_RECORDCHANNEL_NAME, reduced);
			}
		};
	}

	@Override
	public float getProgress() {
		return state == ACConstants.State.Finished ? 1f : 0f;
	}

	@Override
	public void cancel() {
	}

	@Override
	public void release() {
	}
}
