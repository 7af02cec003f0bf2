/*
 * Exposes time-series model scoring to the analytic framework as a component that produces both
 * containers and record channels. Initialisation, input containers and input data are all handed
 * to a DirectorLocalRunner that wraps a TCMScoreDirector. The outputs are then read back from the
 * same runner: its container channel and its last record channel. Cancel requests are recorded in
 * a CancelInfo instance.
 */
package com.qualara.ac.tcm.score;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.tcm.score.parameter.TCMScoreSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.control.Progressable;

public class TCMScoreComponent implements
		AnalyticComponent,
		ContainerProducer,
		RecordProducer,
		Progressable {

	/**
	 * Every framework call below that does work is passed to this runner, so it holds all scoring
	 * state.
	 */
	private DirectorLocalRunner localRunner = new DirectorLocalRunner(new TCMScoreDirector());
	/**
	 * Reported by getProgress and never changed in this class, so progress always reads zero.
	 */
	private float progress = 0.0f;
	private CancelInfo cancelInfo = new CancelInfo();

	@Override
	public ComponentDescriptor getDescriptor() {
		return (new ACComponentDescriptor(
					"tcm",
					"score_",
					"tcm score component",
					TCMScoreSupportedParameters.getSupportedParameters()));
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
	    localRunner.init(context, parameters);
	}

	@Override
	public void release() {
		// Do nothing
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		localRunner.setInputContainers(inputContainers);
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		localRunner.setInputData(inputData);
	}

	@Override
	public float getProgress() {
	    return progress;
	}

	@Override
	public void cancel() {
		cancelInfo.setCancel();
	}

	@Override
	public ContainerChannel getContainerChannel() {
		return localRunner.getContainerChannel();
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Only the runner's last record channel is exposed, wrapped as a single-element
		// Traversable.
		return AFUtils.toTraversable(localRunner.getLastRecordChannel());
	}

}
