/*
 * Runs the STC algorithm locally as a container-producing component by forwarding the framework's
 * calls to one DirectorLocalRunner that drives an STCIterativeExecutionDirector. Parameters reach
 * the runner in init and input record channels reach it in setInputData, and the runner supplies
 * the resulting container channel; input containers are not used.
 */
package com.qualara.ac.stc;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.stc.settings.STCSupportedParameters;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.utilities.control.Progressable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Component implementation for STC algorithm.
 * 
 */
public class STCComponent implements AnalyticComponent, ContainerProducer,
		Progressable {
	/**
	 * The logger of this class.
	 */
	private static final Logger log = Logger.getLogger(STCComponent.class);

	/**
	 * The STCDirector instance used for Local execution
	 */
	private DirectorLocalRunner localRunner;

	/**
	 * Ctor
	 */
	public STCComponent() {
		// One runner and director are created per component instance and kept for its whole life,
		// so init, setInputData and getContainerChannel all act on the same runner state.
		this.localRunner = new DirectorLocalRunner(
				new STCIterativeExecutionDirector());
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Load sort spec");
		}
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Enter getDescriptor");
		}
		// The descriptor publishes the same STC parameter set that the map and reduce components
		// report.
		return new ACComponentDescriptor("stc", "stc_",
				"signle stc", STCSupportedParameters
						.getSupportedParameters());
	}

	@Override
	public ContainerChannel getContainerChannel() {
		return localRunner.getContainerChannel();
	}

	@Override
	public void cancel() {
	}

	@Override
	public void init(ComponentContext ctx, Parameters parameters) {
		if (log.isEnabledFor(Level.INFO)) {
			log.info("Initialize");
		}
		this.localRunner.init(ctx, parameters);
	}

	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		this.localRunner.setInputData(inputData);
	}

	@Override
	public void release() {
	}

	@Override
	public float getProgress() {
		return 0;
	}

}
