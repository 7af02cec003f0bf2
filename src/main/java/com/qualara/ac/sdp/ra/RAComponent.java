/*
 * Exposes the RA director as a single local analytic component. Every input setter and output
 * getter is forwarded to a DirectorLocalRunner that wraps one RADirector created in the
 * constructor. Whatever order the framework uses for init, input and output calls therefore
 * reaches the director through the runner.
 */
package com.qualara.ac.sdp.ra;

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

public class RAComponent implements AnalyticComponent, Progressable, ContainerProducer, RecordProducer{

	/**
	 * Owns the director for the lifetime of this component; every delegating method below goes
	 * through this one runner.
	 */
	private DirectorLocalRunner localRunner = null;

    public RAComponent() {
        localRunner = new DirectorLocalRunner(new RADirector());
    }

    @Override
    public ComponentDescriptor getDescriptor() {

        return new ACComponentDescriptor(
        		"sdp", 
        		"ra_", 
        		"ra component of SDP engine", 
        		SDPSupportedParameters.getSupportedParameters());
    }

    @Override
    public void release() {
    
    }

    @Override
    public void cancel() {
    	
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
    public float getProgress() {

        // Progress is fixed at complete rather than derived from the runner.
        return 1.0f;
    }

    @Override
    public ContainerChannel getContainerChannel() {
        // Returns whatever channel the runner obtains from the director; the director hands out a
        // channel only after its last job has finished.
        return localRunner.getContainerChannel();
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Only the runner's last record channel is offered, wrapped as a one-element traversable.
        return AFUtils.toTraversable(new RecordChannel[] { localRunner.getLastRecordChannel() });
    }

}
