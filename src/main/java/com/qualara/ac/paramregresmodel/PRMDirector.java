/*
 * Runs the iterative lifetime regression: init parses the parameters against the data model into
 * settings and a variable list, then builds the controller that plans every job. The framework
 * alternates getExecutionPlan and postAnalyze until finished reports the controller Finished.
 * setDataModel has to come before init, because init reads the model. Once the controller
 * finishes, postAnalyze writes the StatXML and PMML containers, and getContainerChannel offers
 * them from then on.
 */
package com.qualara.ac.paramregresmodel;

import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.paramregresmodel.base.enums.MapReduceJob;
import com.qualara.ac.paramregresmodel.mr.PRMController;
import com.qualara.ac.paramregresmodel.output.PRMPMMLExporter;
import com.qualara.ac.paramregresmodel.output.PRMStatXMLExporter;
import com.qualara.ac.paramregresmodel.settings.PRMSettings;
import com.qualara.ac.paramregresmodel.settings.SettingParser;
import com.qualara.ac.paramregresmodel.settings.SupportedParameters;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.container.ContainerService;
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
import java.util.List;

/**
 * Fits parametric regression models of lifetimes (lta/prm): runs the plans of the regression's
 * controller, handing it each job's results, until it has finished, then exports its StatXML and
 * PMML.
 */
public class PRMDirector implements IterativeExecutionDirector, DataModelConsumer, ContainerProducerDirector {

    /**
     * Stored by setDataModel, then read by init to build the variable list and by the StatXML
     * exporter.
     */
    private DataModel dataModel;
    private MutableParameters parameters;
    private PRMSettings settings;
    private PRMController controller;
    private ContainerService containerService;
    private ApplicationInfo appInfo;
    /**
     * Stays empty until the controller finishes, then holds the StatXML and PMML containers in
     * that order; its emptiness guards the export.
     */
    private final List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();

    @Override
    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor("lta", "prm", "Parametric regression of lifetimes",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    public void setDataModel(DataModel model) {
        this.dataModel = model;
    }

    @Override
    public void init(Parameters params, DirectorContext context) {
        parameters = new MutableParameters(params);
        VarList varList = VarListHelper.createVarList(dataModel, parameters);
        settings = new PRMSettings();
        // The parser fills settings before the controller is built, because the controller is
        // given these settings.
        SettingParser.parse(settings, parameters, varList);
        containerService = context.getContainerService();
        appInfo = context.getApplicationInfo();
        controller = new PRMController(settings, varList, parameters, context.getMessageService());
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        return controller.getExecutionPlan();
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
        // With a subject field the data preparation's records are passed on: the later plans read
        // them (their IterationSource).
        boolean passOn = controller.getMrJob() == MapReduceJob.DATA_PREP && settings.getSubjectFieldIndex() != -1;
        controller.processReducerResults(results);
        if (passOn) {
            // Hands the records back to the framework rather than discarding them, so the later
            // plans can read them.
            return results;
        }
        // The isEmpty test makes the export happen once, even if postAnalyze runs again after the
        // controller has finished.
        if (controller.getState() == State.Finished && outputContainers.isEmpty()) {
            outputContainers.add(XMLHelper.writeStatXML2Container(containerService,
                    new PRMStatXMLExporter(parameters, dataModel, settings, controller.getOutputStats())));
            outputContainers.add(XMLHelper.writePMML2Container(containerService,
                    new PRMPMMLExporter(controller.getOutputStats(), appInfo)));
        }
        // Apart from the passed-on records, no job's results reach the framework; they go only to
        // the controller.
        return new DirectorExecutionResults();
    }

    @Override
    public boolean finished() {
        return controller.getState() == State.Finished;
    }

    @Override
    public int getNumIterationsHint() {
        return 8;
    }

    @Override
    public ContainerChannel getContainerChannel() {
        // Before the export there is no output, and null is returned instead of an empty channel.
        if (outputContainers.isEmpty()) {
            return null;
        }
        return new ContainersResult("prmOutputContainerChannel", outputContainers).asContainerChannel();
    }
}
