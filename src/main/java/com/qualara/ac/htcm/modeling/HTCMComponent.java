/*
 * Exposes the HTCM engine as an analytic component that produces containers, handing the work to a
 * DirectorLocalRunner that wraps a new HTCMDirector. The framework calls init, passes in input
 * containers and data, and later reads the produced container channel; each of these calls is
 * forwarded to the runner as is. getDescriptor builds its descriptor from the supported parameter
 * list, while cancel and release only log.
 */
package com.qualara.ac.htcm.modeling;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.htcm.modeling.setting.SupportedParameter;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class HTCMComponent implements AnalyticComponent, ContainerProducer {

    public String copyright() {
        return "Copyright Example Corp. 2011";
    };

    // -----------------------------------------------------------------------------
    // logging module
    // -----------------------------------------------------------------------------
    private static final Logger log = Logger.getLogger(HTCMComponent.class);


    // -----------------------------------------------------------------------------
    // local runner for the component
    // -----------------------------------------------------------------------------
    private DirectorLocalRunner localRunner;

    /**
     * constructor with local runner configured
     */
    public HTCMComponent() {
        // Each component builds its own director, so parsed settings and output containers are not
        // shared between component instances.
        localRunner = new DirectorLocalRunner(new HTCMDirector());
    }

    public void init(ComponentContext context, Parameters parameters) {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("+");
        }

        localRunner.init(context, parameters);

        if (log.isEnabledFor(Level.INFO)) {
            log.info("-");
        }
    }

    /**
     * A cancel request is ignored here; no running work is interrupted.
     */
    public void cancel() {
    }

    public ComponentDescriptor getDescriptor() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("+");
        }

        // Uses the same supported-parameter list as HTCMDirector's descriptor, with "htcm_" as the
        // second argument where the director passes "htcm".
        return new ACComponentDescriptor("htcm", "htcm_", "HTCM engine", SupportedParameter.getSupportedParameters());
    }

    public void release() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("+");
        }
    }

    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("+");
        }

        localRunner.setInputContainers(inputContainers);

        if (log.isEnabledFor(Level.INFO)) {
            log.info("-");
        }
    }

    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("+");
        }

        localRunner.setInputData(inputData);

        if (log.isEnabledFor(Level.INFO)) {
            log.info("-");
        }
    }

    public ContainerChannel getContainerChannel() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("+");
        }

        // No null check is made, so callers get the runner's result exactly as returned.
        return localRunner.getContainerChannel();
    }

}
