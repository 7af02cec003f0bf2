/*
 * Exposes the linear SVM engine as a component that produces containers, by handing the work to a
 * DirectorLocalRunner that drives an SVMIterativeExecutionDirector. Parameters arrive through
 * init, records through setInputData, and the fitted model containers are read back through
 * getContainerChannel. All three calls go to the same runner and director.
 */
package com.qualara.ac.svm;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.svm.settings.SVMSupportedParameters;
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

public class SVMComponent implements AnalyticComponent, ContainerProducer, Progressable {

	private static final Logger log = Logger.getLogger(SVMComponent.class);

	/**
	 * Created once in the constructor. Because init, setInputData and getContainerChannel all
	 * forward to it, they act on one director instance.
	 */
	private DirectorLocalRunner localRunner;

	public SVMComponent() {
		this.localRunner = new DirectorLocalRunner(
				new SVMIterativeExecutionDirector());
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Load SVM");
		}
	}

	public ComponentDescriptor getDescriptor() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Enter getDescriptor");
		}
		// Uses the same supported parameter set as the director, mapper and reducer descriptors,
		// so all four accept the same settings.
		return new ACComponentDescriptor("svm", "svm_",
				"linear support vector machine",
				SVMSupportedParameters.getSupportedParameters());
	}

	public ContainerChannel getContainerChannel() {
		return this.localRunner.getContainerChannel();
	}

	public void cancel() {

	}

	public void init(ComponentContext context, Parameters parameters) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Initialize");
		}
		this.localRunner.init(context, parameters);
	}

	public void setInputContainers(TraversableBuilder<ContainerChannel> paramTraversable) {

	}

	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		this.localRunner.setInputData(inputData);
	}

	public void release() {
	}

	public float getProgress() {
		return 0;
	}

}
