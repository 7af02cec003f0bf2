/*
 * Exposes the TCM engine as an analytic component. It forwards init, the input containers and the
 * input data to a local runner that wraps a TCMDirector, and returns that runner's output channel
 * as its own container channel. cancel and release do nothing.
 */
package com.qualara.ac.tcm.modeling;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.tcm.modeling.parameter.SupportedParameter;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;

public class TCMComponent implements AnalyticComponent, ContainerProducer {

	/** {@inheritDoc} */
	public String copyright() {
		return "Copyright Northwind Ltd. 2011";
	}
	
	/**
	 * One runner and director per component instance, created at construction so every forwarded
	 * call reaches the same director state.
	 */
	private DirectorLocalRunner localRunner = new DirectorLocalRunner(new TCMDirector());

	@Override
	public void cancel() {
	}

	@Override
	public ComponentDescriptor getDescriptor() {
	    // Uses component id "tcm", prefix "tcm_", and the same supported parameter list that the
	    // director's descriptor reports.
	    return new ACComponentDescriptor("tcm", "tcm_", "TCM engine",
                SupportedParameter.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
	    localRunner.init(context, parameters);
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
    
    @Override
    public ContainerChannel getContainerChannel() {
        return localRunner.getContainerChannel();
    }
}
