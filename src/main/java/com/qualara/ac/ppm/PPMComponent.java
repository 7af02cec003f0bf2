/*
 * Runs the PPM engine by wrapping a PPMIterativeExecutionDirector in a DirectorLocalRunner and
 * delegating the component lifecycle to it. init hands the context and parameters to the runner,
 * setInputData forwards the record input, and getContainerChannel returns the runner's output
 * channel. Input containers are not used. Progress is reported as only two values: 0 before the
 * output channel is requested and 100 after.
 */
package com.qualara.ac.ppm;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.ppm.settings.SupportedParameters;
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
 * The PPMComponent runs locally with a PPMIterativeExecutionDirector.
 *
 */
public class PPMComponent implements AnalyticComponent, Progressable, ContainerProducer {

    private static final Logger log = Logger.getLogger(PPMComponent.class);
    private float progress = 0;
    /**
     * Created with the component and shared by init, setInputData and getContainerChannel, so all
     * three act on one director instance.
     */
    private DirectorLocalRunner localRunner = new DirectorLocalRunner(new PPMIterativeExecutionDirector());

    public PPMComponent() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("Load PPM");
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("Enter getDescriptor");
        }
        // A new descriptor is built on every call from the current supported parameter list.
        return new ACComponentDescriptor("ppm",
                "ppm_", "PPM engine",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    public ContainerChannel getContainerChannel() {
        // Set before delegating, so progress reads 100 even if the runner throws while producing
        // the channel.
        progress = 100;
        return localRunner.getContainerChannel();
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("Initialize");
        }
        localRunner.init(context, parameters);
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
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
        return progress;
    }
}
