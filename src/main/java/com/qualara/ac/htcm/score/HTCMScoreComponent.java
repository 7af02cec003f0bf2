/*
 * Exposes the HTCM score engine as an analytic component by handing all of its work to a
 * DirectorLocalRunner that wraps an HTCMScoreDirector. The framework's context, parameters, input
 * containers and input data pass straight through init and the setters to that runner. The output
 * is only the runner's last record channel, wrapped as a one-element traversable. Cancellation
 * sets a flag on a CancelInfo object held by this component.
 */
package com.qualara.ac.htcm.score;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.htcm.score.setting.SupportedParameter;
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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is the entry point of TCM score. 
 */
public class HTCMScoreComponent implements AnalyticComponent, RecordProducer
{
    public String copyright()
    {
        return "Copyright IBM Corp. 2011";
    }
	private static final Logger log = Logger.getLogger(HTCMScoreComponent.class);
	/**
	 * Each component instance has its own runner and director, so each instance keeps its own
	 * inputs and plan state.
	 */
	private DirectorLocalRunner localRunner = new DirectorLocalRunner(
			new HTCMScoreDirector());
	private CancelInfo cancelInfo = new CancelInfo(); 

	@Override
	public void cancel() {
		// Only records the request in cancelInfo; nothing is stopped or released here.
		cancelInfo.setCancel();
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels()
	{
		// Only the runner's last record channel is exposed, so the result always has exactly one
		// element.
		return AFUtils.toTraversable(new RecordChannel[]{localRunner.getLastRecordChannel()});
	} 
	
	@Override
	public ComponentDescriptor getDescriptor() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("+");
		}
		// Module id "htcm" with component id "score_"; the supported parameter list is the same
		// one the director's descriptor uses.
		return new ACComponentDescriptor("htcm", "score_",
				"HTCM Score engine",
				SupportedParameter.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		localRunner.init(context,parameters);

	}

	@Override
	public void release() {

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
