/*
 * The framework calls setDataModel and then init, which builds the Controller from the parameters,
 * that data model and the context, so setDataModel must come first. It then alternates
 * getExecutionPlan and postAnalyze until finished reports true. Every method but getDescriptor and
 * setDataModel uses the controller, so all of them need init to have run. Once the controller
 * finishes, it exports into outputContainers, and getContainerChannel serves that list.
 */
package com.qualara.ac.ebtspe;

import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.ebtspe.base.Constant;
import com.qualara.ac.ebtspe.base.Controller;
import com.qualara.ac.ebtspe.setting.SupportedParameter;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.ContainersResult;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The director of event-based time series pattern exploration: runs the passes its Controller
 * plans (time discretization, value discretization, one pattern mining pass per level, data
 * output), hands it the reducer results of each, and when it is finished writes the pattern model
 * (PatternXML) and the StatXML. The discretized data of the data output pass is its record result.
 */
public class EBTSPEIterativeExecutionDirector implements IterativeExecutionDirector, DataModelConsumer,
        ContainerProducerDirector {
    private DataModel dataModel;
    private Controller controller;
    /**
     * Stays empty until the controller is finished and exports into it, so a container channel
     * taken earlier holds nothing.
     */
    private final List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();

    @Override
    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor(Constant.MODULE_ID, Constant.DIRECTOR_COMPONENT_ID,
                Constant.DIRECTOR_COMPONENT_DESCRIPTION, SupportedParameter.getSupportedParameters());
    }

    @Override
    public void setDataModel(DataModel dataModel) {
        this.dataModel = dataModel;
    }

    @Override
    public void init(Parameters parameters, DirectorContext context) {
        controller = new Controller(parameters, dataModel, context);
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        // Null tells the framework there is no further pass to run.
        return controller.isFinished() ? null : controller.getExecutionPlan();
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
        // Read from the current job before controller.postAnalyze runs; it decides both what the
        // controller is handed and what this method returns.
        boolean dataOutput = controller.getCurrentJob().isDataOutputJob();
        Iterator<DirectorExecutionResults.Result> it = results.iterator();
        // An empty result set is rejected even for the data output pass, whose records are not
        // read here.
        if (!it.hasNext()) {
            throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
        }
        // Only the first result's records go to the controller; any further results are ignored.
        controller.postAnalyze(dataOutput ? null : it.next().asRecordChannel().getRecordIterator());
        if (controller.isFinished()) {
            controller.export(outputContainers);
        }
        // Only the data output pass gives the framework a record result; the other passes return
        // null.
        return dataOutput ? results : null;
    }

    @Override
    public boolean finished() {
        return controller.isFinished();
    }

    @Override
    public int getNumIterationsHint() {
        return controller.getNumIterationsHint();
    }

    @Override
    public ContainerChannel getContainerChannel() {
        // Builds a new channel on each call over the same shared list.
        return new ContainersResult("EBTSPEOutputContainerChannel", outputContainers).asContainerChannel();
    }
}
