/*
 * Wraps an SDPDirector in a DirectorLocalRunner so the director's iterative map-reduce run can act
 * as one analytic component producing both containers and records. Initialization and input
 * setters are passed straight to the runner. The container channel and the last record channel are
 * then read back from it.
 */
package com.qualara.ac.sdp;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.sdp.settings.SDPSupportedParameters;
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

/**
 * SDP engine composite component. It uses SDP director (via DirectorLocalRunner)
 */
public class SDPComponent implements AnalyticComponent, Progressable, ContainerProducer, RecordProducer
{
	// internals
	private DirectorLocalRunner localRunner = new DirectorLocalRunner(new SDPDirector());

	public ComponentDescriptor getDescriptor()
	{
		return new ACComponentDescriptor("sdp", "sdp_", "sdp engine", //$NON-NLS-1$ //$NON-NLS-2$
				SDPSupportedParameters.getSupportedParameters());
	}

	/**
	 * Nothing is released here; the runner and the director it holds are left untouched.
	 */
	public void release()
	{
	}

	public void cancel()
	{
	}

	/**
	 * Context and parameters go straight to the runner; this class keeps no copy of them.
	 */
	public void init(ComponentContext context, Parameters parameters)
	{
		localRunner.init(context, parameters);
	}

	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers)
	{
		localRunner.setInputContainers(inputContainers);
	}

	public void setInputData(TraversableBuilder<RecordChannel> inputData)
	{
		localRunner.setInputData(inputData);
	}

	public float getProgress()
	{
		// Progress is a constant 1.0, whatever state the runner is in.
		return 1.0f;
	}

	public ContainerChannel getContainerChannel()
	{
		return localRunner.getContainerChannel();
	}

	public Traversable<? extends RecordChannel> getRecordChannels()
	{
		// Only the runner's final record channel is exposed, wrapped as a one-element traversable.
		return AFUtils.toTraversable(new RecordChannel[] { localRunner.getLastRecordChannel() });
	}

}
