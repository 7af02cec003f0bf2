/*
 * Exposes the TSDP engine as one analytic component that runs its whole director locally. Every
 * lifecycle and data call is forwarded to a DirectorLocalRunner that wraps a new TSDPDirector. The
 * caller first calls init and supplies input containers and records. Record output then comes from
 * the runner's last record channel, and container output from the runner's container channel.
 */
package com.qualara.ac.tsdp;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.tsdp.settings.TSDPSupportedParameters;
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

public class TSDPComponent implements AnalyticComponent, RecordProducer, ContainerProducer {
    /**
     * There is one runner per component instance, so state set up by init is still there for the
     * later setter and getter calls.
     */
    private DirectorLocalRunner localRunner = new DirectorLocalRunner(new TSDPDirector());


    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor(
                "tsdp",
                "tsdp_",
                "tsdp engine",
                TSDPSupportedParameters.getSupportedParameters());
    }

    /**
     * Nothing is held directly by this class, so release and cancel do nothing and the runner is
     * left untouched.
     */
    @Override
    public void release() {

    }

    @Override
    public void cancel() {

    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Wraps the single channel returned by the runner into a one-element traversable, which is
        // the form the framework expects.
        return AFUtils.toTraversable(localRunner.getLastRecordChannel());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        localRunner.init(context, parameters);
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
    public ContainerChannel getContainerChannel() {
        return localRunner.getContainerChannel();
    }
}
