/*
 * Runs PPM scoring by passing every lifecycle call to a DirectorLocalRunner wrapped around a
 * PPMScoreExecutionDirector, and returns that runner's container channel as its output. The runner
 * holds all input and scoring state, and the component only logs and forwards. Progress is a
 * two-value flag that moves from 0 to 100 when the output channel is requested. Cancel and release
 * only log.
 */
package com.qualara.ac.ppmscore;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.ppmscore.settings.PPMScoreSupportedParameters;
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

public class PPMScoreComponent implements AnalyticComponent, Progressable, ContainerProducer {

    private static final Logger log = Logger.getLogger(PPMScoreComponent.class);
    /**
     * Only ever holds 0 or 100, because getContainerChannel is the only place that changes it.
     */
    private float progress = 0;
    /**
     * Created once in the constructor. It receives the context, parameters and both input
     * builders, so it must be the same instance that later serves getContainerChannel.
     */
    private DirectorLocalRunner localRunner;

    public PPMScoreComponent() {
        localRunner = new DirectorLocalRunner(new PPMScoreExecutionDirector());
        if (log.isEnabledFor(Level.INFO)) {
            log.info("load STPScore");
        }
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("getDescriptor");
        }
        // Shares its supported parameter list with PPMScoreMapComponent, which uses the same first
        // name "ppm" but a different second name.
        return new ACComponentDescriptor("ppm", "score_", "PPMScore engine", PPMScoreSupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("init");
        }
        // Context and parameters go to the runner unchanged and are not kept here.
        localRunner.init(context, parameters);
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> containerBuilder) {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("setInputContainers");
        }
        // The builder is handed over unbuilt, so the runner decides when to build the traversable.
        localRunner.setInputContainers(containerBuilder);
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> dataBuilder) {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("setInputData");
        }
        localRunner.setInputData(dataBuilder);
    }

    @Override
    public ContainerChannel getContainerChannel() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("getContainerChannel");
        }
        //Update the progress to finish 100%
        this.progress = 100.00f;
        return localRunner.getContainerChannel();
    }

    @Override
    public float getProgress() {
        return this.progress;
    }

    @Override
    public void cancel() {
        if (log.isEnabledFor(Level.INFO)) {
            // Only logs and does not forward anything to localRunner.
            log.info("cancel");
        }
    }

    @Override
    public void release() {
        if (log.isEnabledFor(Level.INFO)) {
            // Only logs and does not forward anything to localRunner.
            log.info("release");
        }
    }
}
