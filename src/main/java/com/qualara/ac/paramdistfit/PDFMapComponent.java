/*
 * Runs the map side of one distribution-fitting job. init reads the job type. setInputData sorts
 * the input channels into one shared record and the data records, and builds a variable list from
 * the data's model. getRecordChannels then hands all of these to the factory, which builds the
 * mapper's output. The state moves from Loaded to Initialized to Running; it becomes Failed when
 * output fails, and Canceled on cancel.
 */
package com.qualara.ac.paramdistfit;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.paramdistfit.mr.MapReduceJob;
import com.qualara.ac.paramdistfit.mr.PDFMapReduceFactory;
import com.qualara.ac.paramdistfit.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.Record;

/**
 * The mapper of the distribution fitting's jobs (jobType in the parameters).
 */
public class PDFMapComponent implements AnalyticComponent, RecordProducer {

    private ACConstants.State state = ACConstants.State.Loaded;
    private MutableParameters parameters;
    private MapReduceJob job;
    private RecordIterator dataIter = null;
    private VarList varList = null;
    private Record sharedRecord = null;

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("lta", "pdf_map", "Parametric distribution fitting mapper",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters params) {
        parameters = new MutableParameters(params);
        // The job type chosen here decides, through the factory, what getRecordChannels produces.
        job = MapReduceJob.fromString(ParamParser.getParser(parameters).getString("jobType"));
        state = ACConstants.State.Initialized;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Input is taken only once and only after init; a call before init or a repeated call is
        // ignored.
        if (state != ACConstants.State.Initialized) {
            return;
        }
        state = ACConstants.State.Running;
        // Custom record channels are dropped before the rest are sorted.
        Traversable<RecordChannel> channels = AFUtils.filterOutCustomRecordChannels(inputData);
        while (channels.hasNext()) {
            RecordChannel channel = channels.next();
            if ("mapSharedDataChannel".equals(channel.getName())) {
                // Only the first record of the shared-data channel is kept.
                sharedRecord = channel.getRecordIterator().next();
            } else {
                // Any other channel counts as the data; if several arrive, the last one wins, and
                // its data model builds the variable list.
                dataIter = channel.getRecordIterator();
                varList = VarListHelper.createVarList(channel.getDataModel(), parameters);
            }
        }
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        try {
            // If setInputData never ran, the iterator, variable list and shared record passed here
            // are still null.
            return PDFMapReduceFactory.createMapOutput(job, parameters, varList, sharedRecord, dataIter);
        } catch (ACException e) {
            // An ACException keeps its own message; the state is set to Failed before it is
            // rethrown.
            state = ACConstants.State.Failed;
            throw e;
        } catch (RuntimeException e) {
            state = ACConstants.State.Failed;
            // Any other runtime failure is wrapped as an unknown error, so callers only ever see
            // ACException.
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    @Override
    public void cancel() {
        // Only records the state; the output already handed out is not stopped here.
        state = ACConstants.State.Canceled;
    }

    @Override
    public void release() {
    }
}
