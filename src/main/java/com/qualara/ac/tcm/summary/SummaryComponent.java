/*
 * Exposes the TCM model summary as an analytic component that produces a container channel. All of
 * its work is handed to a DirectorLocalRunner built around a SummaryDirector, which runs that
 * director in-process. Calls for initialisation, input wiring and output are passed straight
 * through to the runner. The component keeps only the runner and a cancel flag.
 */
package com.qualara.ac.tcm.summary;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.tcm.summary.parameter.SupportedParameters;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;

public class SummaryComponent implements AnalyticComponent, ContainerProducer{

    public String copyright(){return "Copyright IBM Corp. 2011";}

    /**
     * Owns the SummaryDirector. Every init, input and output call is forwarded to this runner.
     */
    private DirectorLocalRunner localRunner;
    /**
     * Records whether cancel was requested. The shown code only sets it.
     */
    private CancelInfo cancelInfo;

    public SummaryComponent(){
        localRunner = new DirectorLocalRunner(new SummaryDirector());
        cancelInfo = new CancelInfo();
    }
    @Override
    public void cancel() {
        cancelInfo.setCancel();
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        // Uses the same supported parameter list as the director and the mapper component.
        return new ACComponentDescriptor("tcm", "summary_",
                "component of TCM models summary", SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
         localRunner.init(context, parameters);
    }

    /**
     * Holds no resources of its own, so release does nothing.
     */
    @Override
    public void release() {}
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
        // Returns whatever the director produced in postAnalyze. It is meaningful only after the
        // runner has executed.
        return localRunner.getContainerChannel();
    }
}
