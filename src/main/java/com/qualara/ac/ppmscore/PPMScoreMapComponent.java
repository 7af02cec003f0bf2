/*
 * Passes records through unchanged as the mapper stage registered under "ppm": it builds the
 * record channels given in setInputData and returns that same traversable from getRecordChannels.
 * It uses the same supported parameters as PPMScoreComponent. The init, container-input, cancel
 * and release methods only log. setInputData must be called before getRecordChannels, or the
 * output is null.
 */
package com.qualara.ac.ppmscore;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.ppmscore.settings.PPMScoreSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PPMScoreMapComponent implements AnalyticComponent, RecordProducer {

    /**
     * Returns a fixed notice string that no other method in this class uses.
     */
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    private static final Logger log = Logger.getLogger(PPMScoreMapComponent.class);
    /**
     * Stays null until setInputData runs, and is then replaced on each later call.
     */
    private Traversable<RecordChannel> recordChannels = null;

    @Override
    public ComponentDescriptor getDescriptor() {

        if (log.isEnabledFor(Level.INFO)) {
            log.info("getDescriptor");
        }

        return new ACComponentDescriptor("ppm", "score_mapper", "mapper component of PPMScore engine", PPMScoreSupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        if (log.isEnabledFor(Level.INFO)) {
            // Context and parameters are ignored, since this mapper needs no settings to pass
            // records through.
            log.info("init");
        }
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> containerBuilder) {
        if (log.isEnabledFor(Level.INFO)) {
            // The container builder is never built, so any input containers are dropped.
            log.info("setInputContainers");
        }
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> dataBuilder) {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("setInputData");
        }

        // Each call builds the record traversable once. A second call replaces the earlier one
        // rather than adding to it.
        recordChannels = dataBuilder.build();
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("getRecordChannels");
        }

        // Returns the built input object itself, not a copy or transformed view, so downstream
        // consumers read the same channels that came in.
        return this.recordChannels;
    }

    @Override
    public void cancel() {
        if (log.isEnabledFor(Level.INFO)) {
            // Only logs, and recordChannels is not cleared.
            log.info("cancel");
        }
    }

    @Override
    public void release() {
        if (log.isEnabledFor(Level.INFO)) {
            // Only logs, and recordChannels is not cleared.
            log.info("release");
        }
    }
}
