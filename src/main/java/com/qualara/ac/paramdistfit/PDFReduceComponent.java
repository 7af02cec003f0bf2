/*
 * Runs the reduce side of one distribution-fitting job. init reads the job type. setInputData
 * keeps the shared record and the channel of map results. getRecordChannels passes them to the
 * factory, which builds the reducer's output. Unlike the mapper, it filters no channels and builds
 * no variable list. The state follows the same Loaded, Initialized, Running path, with Failed on
 * error and Canceled on cancel.
 */
package com.qualara.ac.paramdistfit;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.paramdistfit.mr.MapReduceJob;
import com.qualara.ac.paramdistfit.mr.PDFMapReduceFactory;
import com.qualara.ac.paramdistfit.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.Record;

/**
 * The reducer of the distribution fitting's jobs (jobType in the parameters).
 */
public class PDFReduceComponent implements AnalyticComponent, RecordProducer {

    private ACConstants.State state = ACConstants.State.Loaded;
    private MutableParameters parameters;
    private MapReduceJob job;
    private RecordChannel mapResults = null;
    private Record sharedRecord = null;

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("lta", "pdf_reduce", "Parametric distribution fitting reducer",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters params) {
        parameters = new MutableParameters(params);
        // The job type decides, through the factory, which reduction getRecordChannels performs.
        job = MapReduceJob.fromString(ParamParser.getParser(parameters).getString("jobType"));
        state = ACConstants.State.Initialized;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Input is taken only once and only after init; other calls are ignored.
        if (state != ACConstants.State.Initialized) {
            return;
        }
        state = ACConstants.State.Running;
        // Every channel is built and sorted, custom ones included.
        Traversable<RecordChannel> channels = inputData.build();
        while (channels.hasNext()) {
            RecordChannel channel = channels.next();
            if ("redSharedDataChannel".equals(channel.getName())) {
                // Only the first record of the shared-data channel is kept.
                sharedRecord = channel.getRecordIterator().next();
            } else {
                // The whole channel is kept, not just its iterator; if several non-shared channels
                // arrive, the last one wins.
                mapResults = channel;
            }
        }
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        try {
            // Without a prior setInputData, the shared record and map results passed here are
            // null.
            return PDFMapReduceFactory.createReduceOutput(job, parameters, sharedRecord, mapResults);
        } catch (ACException e) {
            // An ACException is rethrown unchanged after the state is set to Failed.
            state = ACConstants.State.Failed;
            throw e;
        } catch (RuntimeException e) {
            state = ACConstants.State.Failed;
            // Other runtime failures are wrapped as unknown errors.
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    @Override
    public void cancel() {
        // Only the state changes; nothing already produced is stopped.
        state = ACConstants.State.Canceled;
    }

    @Override
    public void release() {
    }
}
