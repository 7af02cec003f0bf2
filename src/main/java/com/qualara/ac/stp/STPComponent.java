package com.qualara.ac.stp;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.stp.parameters.SupportedParameters;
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
 * Component of STP
 *
 */
public class STPComponent implements AnalyticComponent, Progressable, ContainerProducer {

    private static final Logger log = Logger.getLogger(STPComponent.class);

    /** represents the percentage of progress; 0 until the output container channel is retrieved, then 100 */
    private float progress = 0.0f;

    /** runner excutes local */
    private DirectorLocalRunner localRunner;

    public STPComponent() {
        // Every lifecycle call is forwarded to this runner, which wraps its own new STP director,
        // so each component drives exactly one director.
        localRunner = new DirectorLocalRunner(new STPIterativeExecutionDirector());

        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("Load STP");
        }
    }

    /**
     * @return parameters of component
     */
    @Override
    public ComponentDescriptor getDescriptor() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("Enter getDescriptor");
        }
        ComponentDescriptor desc = new ACComponentDescriptor("stp", "stp_", "STP engine", SupportedParameters.getSupportedParameters());
        return desc;
    }

    /**
     * retrieve output container channel
     * @return output container
     */
    @Override
    public ContainerChannel getContainerChannel() {
        // Progress jumps from 0 to 100 when the output channel is requested, before any container
        // is read; no intermediate value is reported.
        progress = 100;
        return localRunner.getContainerChannel();
    }

    /** cancellation is not supported */
    public void cancel() {
    }

    /**
     * initialize component
     * @param context component context
     * @param parameters input parameters
     */
    public void init(ComponentContext context, Parameters parameters) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("Initialize");
        }
        // Context and parameters go to the runner unchanged; this class does no validation of its
        // own.
        localRunner.init(context, parameters);
    }

    /** set container data input */
    public void setInputContainers(TraversableBuilder<ContainerChannel> container) {
        // does NOT accept container input for now
    }

    /** set data input */
    public void setInputData(TraversableBuilder<RecordChannel> data) {
        // Record input is the only input forwarded; container input is ignored.
        localRunner.setInputData(data);
    }

    public void release() {

    }

    /** @return progress: 0 before the output container channel is retrieved, 100 afterwards */
    public float getProgress() {
        return progress;
    }

}
