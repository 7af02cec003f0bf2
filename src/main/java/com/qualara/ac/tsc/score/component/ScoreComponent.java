/*
 * Scoring component that hands its whole lifecycle to a local runner built around a ScoreDirector
 * and publishes the runner's last record channel as its only output.
 */
package com.qualara.ac.tsc.score.component;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.tsc.score.settings.TSScoreSupportedParameters;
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

public class ScoreComponent implements AnalyticComponent, RecordProducer {

	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	/**
	 * The runner is created together with the component; init, setInputContainers and setInputData
	 * are passed to it unchanged.
	 */
	private DirectorLocalRunner localRunner = new DirectorLocalRunner(
			new ScoreDirector());
	/**
	 * Holds the cancel request made through cancel().
	 */
	private CancelInfo cancelInfo = new CancelInfo();

	@Override
	public void cancel() {
		// Cancelling only sets the flag in cancelInfo and stops nothing directly.
		cancelInfo.setCancel();
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Wraps the runner's last record channel as a single-element traversable; the runner must
		// already have been given its inputs.
		return AFUtils.toTraversable(new RecordChannel[] {localRunner.getLastRecordChannel()});
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tsc", "score_",
				"score local component of time series engine",
				TSScoreSupportedParameters.getSupportedParameters());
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

	@Override
	public void release() {
	}

}
