/*
 * Holds the state of a record-producing descriptives map component and exposes its single output
 * record channel through an inner one-shot traversable. That traversable reads the outer
 * outputRecordChannel field at the moment next() is called, so the channel must be assigned
 * beforehand. Each traversable instance keeps its own flag, so every fresh instance yields the
 * channel once more.
 */
package com.qualara.ac.descriptives;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import org.apache.log4j.Logger;

/**
 * Mapper component implementation for descriptives analytic component.
 * 
 * 
 * 
 */
public class DescriptivesMapComponent implements AnalyticComponent, Progressable, RecordProducer {

	private static Logger log;
	private Parameters parameters;
	private DataModel dataModel;
	private VarList varList;
	/**
	 * Read by OutputChannelTraversable.next(), which returns whatever this field holds at that
	 * moment; if it has never been assigned, Java's default makes that null.
	 */
	private RecordChannel outputRecordChannel;
	private ACConstants.State deState;
	private float progress;
	private CancelInfo cancelInfo;

	private String mrJob;	

	public DescriptivesMapComponent() {
		throw new Error("Unresolved compilation problems: \n\tThe import com.qualara.ac.descriptives.settings.DESupportedParameters cannot be resolved\n\tDESupportedParameters cannot be resolved\n");
	}
	
	/**
	 * Get the component descriptor
	 */
	public ComponentDescriptor getDescriptor() {
		throw new Error("Unresolved compilation problem: \n\tDESupportedParameters cannot be resolved\n");
	}

	/**
	 * initialization with parameters
	 */
	public void init(ComponentContext context, Parameters parameters) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * release call for finishing the analytic component
	 */
	public void release() {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * cancel the running job
	 */
	public void cancel() {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Get the progress for running the job
	 */
	public float getProgress() {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Get the output record channels
	 */
	public Traversable<? extends RecordChannel> getRecordChannels() {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Traversable that yields the single output record channel once
	 */
	class OutputChannelTraversable implements Traversable<RecordChannel> {

		/**
		 * Per-instance flag that lets a hasNext()/next() loop run exactly once, yielding one
		 * channel.
		 */
		boolean hasNext;

		OutputChannelTraversable() {
			// Starts true so a freshly built traversable reports one pending channel.
			hasNext = true;
		}

		public boolean hasNext() {
			return hasNext;
		}

		public RecordChannel next() {
			// The flag is cleared without being checked first, so a second call still returns the
			// same channel while hasNext() stays false.
			hasNext = false;
			return outputRecordChannel;
		}
	}
	
	/**
	 * Set the input container channels
	 */
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainerBuilder) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * set the input data record channel
	 */
	public void setInputData(TraversableBuilder<RecordChannel> inputDataBuilder) {
		throw new Error("Unresolved compilation problem: \n");
	}


}
