/*
 * Produces containers for the analytic framework by passing all work to a DirectorLocalRunner
 * built around an SRFIterativeExecutionDirector. Init, both input setters and getContainerChannel
 * are forwarded unchanged to that one runner, which is the component's only state. Cancel, release
 * and progress reporting do nothing here.
 */
package com.qualara.ac.srf;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.srf.settings.SRFSupportedParameters;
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

public class SRFComponent implements AnalyticComponent,
        ContainerProducer, Progressable {

    private static final Logger log
            = Logger.getLogger(SRFComponent.class);
    /**
     * Created once in the constructor, so every forwarded call reaches the same runner and shares
     * its state.
     */
    private DirectorLocalRunner localRunner;

    public SRFComponent() {
        localRunner = new DirectorLocalRunner(new SRFIterativeExecutionDirector());
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("Enter getDescriptor");
        }
        // A new descriptor is built on each call, taking its parameter list from
        // SRFSupportedParameters.
        return new ACComponentDescriptor("srf", "srf_", "signle srf",
                SRFSupportedParameters.getSupportedParameters());
    }

    @Override
    public ContainerChannel getContainerChannel() {
        return localRunner.getContainerChannel();
    }

    /**
     * Empty, so the runner is never told to stop.
     */
    @Override
    public void cancel() {
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("Initialize");
        }
        // Context and parameters go to the runner as given, with no checks here.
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
    public void release() {

    }

    @Override
    public float getProgress() {
        // Always reports zero, whatever the runner has done.
        return 0;
    }
}
