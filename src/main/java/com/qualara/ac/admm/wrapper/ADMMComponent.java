/*
 * Runs the admm director inside this component by wrapping it in a DirectorLocalRunner, which is
 * built once in the constructor and kept for the component's lifetime. init, setInputData and
 * getContainerChannel pass straight through to that runner. The descriptor uses the same supported
 * parameter list as the director. Input containers are not taken here, and release only logs.
 */
package com.qualara.ac.admm.wrapper;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.admm.setting.SupportedParameters;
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

public class ADMMComponent  implements AnalyticComponent, ContainerProducer, Progressable{

    private static final Logger log = Logger.getLogger(ADMMComponent.class);

    /**
     * Holds the one director this component drives, so every forwarding method works on the same
     * director state.
     */
    private DirectorLocalRunner localRunner;

    public ADMMComponent() {
        localRunner = new DirectorLocalRunner(new ADMMDirector());
    }

    public void cancel() {
    }

    public float getProgress() {
        return 0;
    }

    public ContainerChannel getContainerChannel() {
        return localRunner.getContainerChannel();
    }

    /**
     * A new descriptor is built on each call, using the same supported parameter list the director
     * reports.
     */
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("admm", "admm_", "Single Thread Component of admm", SupportedParameters.getSupportedParameters());
    }

    public void init(ComponentContext componentContext, Parameters parameters) {
		localRunner.init(componentContext, parameters);
	}

    public void setInputContainers(TraversableBuilder<ContainerChannel> traversableBuilder) {
    }

	public void setInputData(TraversableBuilder<RecordChannel> traversableBuilder) {
        // The level check skips the debug calls when debug logging is off.
        if (log.isEnabledFor(Level.DEBUG))
            log.debug("[admm component] setInputData() Enter");
        localRunner.setInputData(traversableBuilder);
        if (log.isEnabledFor(Level.DEBUG))
            log.debug("[admm component] setInputData() Exit");
    }

    public void release() {
        if (log.isEnabledFor(Level.DEBUG))
            log.debug("[admm component] release()");
    }
}
