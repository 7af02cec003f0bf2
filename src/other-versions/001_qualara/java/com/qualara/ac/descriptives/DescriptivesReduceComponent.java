package com.qualara.ac.descriptives;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.control.Progressable;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reducer component implementation for descriptives analytic component.
 * 
 * 
 * 
 */
public class DescriptivesReduceComponent implements AnalyticComponent,
		Progressable, RecordProducer {

	private static Logger log;
	private Parameters parameters;
	private String mrJob;
	/**
	 * Source of the output channel built in ZipChannelTraversable. It must be filled before that
	 * traversal's next() is called.
	 */
	private Map<String, ACSerializable> reducerResult;
	private ACConstants.State deState;

	public DescriptivesReduceComponent() {
		throw new Error("Unresolved compilation problems: \n\tThe import com.qualara.ac.descriptives.settings.DESupportedParameters cannot be resolved\n\tDESupportedParameters cannot be resolved\n");
	}

	/**
	 * Get the component descriptor
	 */
	public ComponentDescriptor getDescriptor() {
		throw new Error("Unresolved compilation problem: \n\tDESupportedParameters cannot be resolved\n");
	}

	/**
	 * initialization method. This is used for reading the reduce mapper results
	 * and get the results
	 */
	public void init(ComponentContext context, Parameters parameters) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * release the resources after usage
	 */
	public void release() {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Cancel the computation
	 */
	public void cancel() {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Get the progress details
	 */
	public float getProgress() {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * obtain the container channel
	 */
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> containerBuilder) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Get the input record channels
	 */
	public void setInputData(TraversableBuilder<RecordChannel> dataBuilder) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Get the actual results and serialize them in output
	 * 
	 * @param path
	 * @param reducerOutputs
	 */
	private void runJob(String path, Traversable<RecordChannel> reducerOutputs) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * get the record channels
	 */
	public Traversable<? extends RecordChannel> getRecordChannels() {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Generate the record channel for reducer result
	 */
	class ZipChannelTraversable implements Traversable<RecordChannel> {

		/**
		 * Single-shot traversal: true until the first next() call, so callers that check hasNext()
		 * see exactly one channel.
		 */
		boolean hasNext;

		ZipChannelTraversable() {
			// Every new instance starts unconsumed, so each traversal of the reducer output needs
			// a fresh instance.
			hasNext = true;
		}

		public boolean hasNext() {
			return hasNext;
		}

		public RecordChannel next() {
			// The flag only guards hasNext(). Calling next() again still builds and returns
			// another channel.
			hasNext = false;
			// The channel is built on each next() call from reducerResult as it stands then. Later
			// changes to the map show up in channels built afterwards, but not in ones already
			// returned.
			return DEUtility.generateZipCustomRecordChannel("redResultsChannel", reducerResult);
		}
	}
}
