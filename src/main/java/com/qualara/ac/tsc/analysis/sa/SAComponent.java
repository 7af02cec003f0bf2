/*
 * Runs the SA director inside a single local component: each framework call to init,
 * setInputContainers or setInputData is forwarded to a DirectorLocalRunner wrapping a fresh
 * SADirector. The component's output is whatever record channel the runner produced last.
 */
package com.qualara.ac.tsc.analysis.sa;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.tsc.analysis.parameter.SASupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;

public class SAComponent implements AnalyticComponent, RecordProducer {

	@Override
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	private DirectorLocalRunner localRunner;
	private CancelInfo cancelInfo;

	public SAComponent() {
		// One runner and one director per component instance. The director is created here and
		// never exposed, so its state is reached only through the runner.
		this.localRunner = new DirectorLocalRunner(new SADirector());
		this.cancelInfo = new CancelInfo();
	}

	@Override
	public void cancel() {
		// Only raises the flag held in cancelInfo. The runner and director are not touched by this
		// call.
		cancelInfo.setCancel();
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Wraps the runner's last record channel as a one-element traversable. No other director
		// output is exposed by this component.
		return AFUtils.toTraversable(new RecordChannel[] { localRunner
				.getLastRecordChannel() });
	}

	@Override
	public void release() {

	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tsc", "sa_", // local component
				"SA local component of time series engine",
				SASupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		localRunner.init(context, parameters);
	}

	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {
		localRunner.setInputContainers(inputContainers);
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		localRunner.setInputData(inputData);
	}
}
