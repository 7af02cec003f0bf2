/*
 * Exposes the TCM AR calculator as a framework component by handing all real work to an ARDirector
 * run through a DirectorLocalRunner. Initialization and input wiring are forwarded to the runner,
 * which drives the director through its init, execution plan and postAnalyze steps. The output is
 * whatever record channel the runner produced last. Cancellation reaches the director through the
 * CancelInfo object that the component and the director share.
 */
package com.qualara.ac.tcm.ar;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.tcm.ar.parameter.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;

public class ARComponent implements AnalyticComponent, RecordProducer {
    /**
     * Field initializers run in textual order, so the director has to be declared before the
     * runner and cancelInfo, because both read it when they are initialized.
     */
    private ARDirector director = new ARDirector();
    private DirectorLocalRunner localRunner = new DirectorLocalRunner(director);
    private CancelInfo cancelInfo = director.cancelInfo;

    public String copyright(){
        return "Copyright Example Vendor 2011";
    }

    public void cancel() {
        // This sets the flag on the director's own CancelInfo object; the director checks that
        // flag during its init.
        cancelInfo.setCancel();
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // This only has content after the runner has executed the director; the single last
        // channel is wrapped as a Traversable.
        return AFUtils.toTraversable(this.localRunner.getLastRecordChannel());
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tcm",
                                         "ar_",
                                         "component of TCM AR calculator",
                                         SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext componentContext, Parameters parameters) {
        localRunner.init(componentContext, parameters);
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> builder) {
        localRunner.setInputContainers(builder);
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> builder) {
        localRunner.setInputData(builder);
    }

    @Override
    public void release() {
        // Do nothing
    }

}
