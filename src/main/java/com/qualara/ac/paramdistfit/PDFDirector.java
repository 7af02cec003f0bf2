/*
 * Runs the parametric distribution fit as an iterative director. init parses the parameters into
 * settings and a variable list and builds the controller from them. Each iteration runs the
 * controller's plan, and postAnalyze feeds the first result's records back to the controller. The
 * loop stops once the controller reports Finished. The controller holds the same output container
 * list that getContainerChannel reports.
 */
package com.qualara.ac.paramdistfit;

import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.paramdistfit.mr.PDFController;
import com.qualara.ac.paramdistfit.settings.PDFParameterParser;
import com.qualara.ac.paramdistfit.settings.PDFSettings;
import com.qualara.ac.paramdistfit.settings.SupportedParameters;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.ContainersResult;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fits parametric lifetime distributions (lta/paramdistfit): runs the plans of the fitting's
 * controller, handing it each job's results, until it has finished, then exports its StatXML and
 * PMML.
 */
public class PDFDirector implements IterativeExecutionDirector, DataModelConsumer, ContainerProducerDirector {

    /**
     * Set through setDataModel and read by init, so the data model must be set before init runs;
     * otherwise init works with null.
     */
    private DataModel dataModel;
    private PDFController controller;
    /**
     * Passed to the controller in init; because the field is final, the list the controller holds
     * is the one getContainerChannel reports.
     */
    private final List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();

    @Override
    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor("lta", "paramdistfit", "Parametric distribution fitting",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    public void setDataModel(DataModel model) {
        this.dataModel = model;
    }

    @Override
    public void init(Parameters params, DirectorContext context) {
        MutableParameters parameters = new MutableParameters(params);
        VarList varList = VarListHelper.createVarList(dataModel, parameters);
        PDFSettings settings = new PDFSettings();
        // Fills settings from the parameters and variable list before the controller is built from
        // them.
        new PDFParameterParser().parsePDF(settings, parameters, varList);
        controller = new PDFController(context.getContainerService(), context.getMessageService(), outputContainers,
                context.getApplicationInfo(), dataModel, settings, varList, parameters);
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        return controller.getExecutionPlan();
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
        Iterator<DirectorExecutionResults.Result> it = results.iterator();
        // Only the first result is read, and with no results the controller is given null records;
        // the helper filters the record iterator before the controller sees it.
        RecordIterator records = it.hasNext() ? RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(
                it.next().asRecordChannel().getRecordIterator()) : null;
        controller.consumeReducerResults(records);
        // Checked after the results are consumed, so the export runs in the same call whose
        // results finish the fit.
        if (controller.getState() == State.Finished) {
            try {
                controller.export();
            } catch (IOException e) {
                // A failed export surfaces as an ACException carrying the StatXML export message.
                throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
            }
        }
        return new DirectorExecutionResults();
    }

    @Override
    public boolean finished() {
        return controller.getState() == State.Finished;
    }

    @Override
    public int getNumIterationsHint() {
        // Only a hint; the loop ends on finished(), not after this count.
        return 2;
    }

    @Override
    public ContainerChannel getContainerChannel() {
        // With no containers added there is no channel at all, rather than an empty one.
        if (outputContainers.isEmpty()) {
            return null;
        }
        return new ContainersResult("pdfOutputContainerChannel", outputContainers).asContainerChannel();
    }
}
