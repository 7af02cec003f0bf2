package com.qualara.ac.association.wrapper;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.association.settings.SupportedParameters;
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

/**
 * Single thread wrapper component of star. It runs the star iterative execution
 * director locally through a DirectorLocalRunner.
 * 
 */
public class StarComponent implements AnalyticComponent, ContainerProducer, Progressable {
    private static final Logger log = Logger.getLogger(StarComponent.class);
    /**
     * For invoke of StarIterativeExecutionDirector
     */
    private DirectorLocalRunner localRunner;

    /**
     * constructor
     */
    public StarComponent() {
        // Each component owns one runner around a fresh StarIterativeExecutionDirector. init,
        // setInputData and getContainerChannel are passed straight through to it.
        localRunner = new DirectorLocalRunner(new StarIterativeExecutionDirector());
    }

    /**
     * Cancellation is not forwarded to the runner, so a director already running is not stopped
     * from here.
     */
    @Override
    public void cancel() {
    }

    @Override
    public float getProgress() {
        // Always reports 0, however far the director has run.
        return 0;
    }

    /**
     * get the container channel of the local runner.
     * 
     * @return ContainerChannel one container channel where to get the results
     */
    @Override
    public ContainerChannel getContainerChannel() {
        return localRunner.getContainerChannel();
    }

    /**
     * create a ComponentDescriptor for star component
     * 
     * @return ComponentDescriptor: the descriptor of star component
     */
    @Override
    public ComponentDescriptor getDescriptor() {
        // Registered under module "star" with component id "star_". This differs from "starMapper"
        // and "starReducer", which the plans look up by name.
        return new ACComponentDescriptor("star", "star_", "Single Thread Component of star",
                SupportedParameters.getSupportedParameters());
    }

    /**
     * init function
     * 
     * @param context the component context
     * @param parameters parameters to be initiated
     */
    @Override
    public void init(ComponentContext context, Parameters parameters) {
        localRunner.init(context, parameters);
    }

    /**
     * no implementation
     * 
     * @param inputContainers input containers
     */
    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
    }

    /**
     * set input record channels
     * 
     * @param inputData an Record channels traversable
     */
    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Input is handed to the runner unchanged. The debug line is written only after the runner
        // has accepted it.
        localRunner.setInputData(inputData);
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("[star component] setInputData()");
        }
    }

    /**
     * nothing to release
     */
    @Override
    public void release() {
        // The runner is not released here; only a debug line is written.
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("[star component] release()");
        }
    }
}
