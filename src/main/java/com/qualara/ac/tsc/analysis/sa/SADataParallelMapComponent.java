/*
 * Produces the mapper output for data-parallel SA runs. init keeps the context and parameters.
 * setInputContainers sorts incoming containers into the standalone TSDP output and the built-model
 * container, and setInputData picks the data channel and the shared-data channel.
 * getRecordChannels then parses the model container, fills SASettings from everything gathered and
 * asks OutRecordChannelFactory for the output channel. It reads only fields set by those earlier
 * calls, so they must run before it. cancel, getProgress and release do no work.
 */
package com.qualara.ac.tsc.analysis.sa;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.analysis.output.OutRecordChannelFactory;
import com.qualara.ac.tsc.analysis.parameter.ParameterParser;
import com.qualara.ac.tsc.analysis.parameter.SASettings;
import com.qualara.ac.tsc.analysis.parameter.SASupportedParameters;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Data parallel mapper component of SA for Time series engine
 */
public class SADataParallelMapComponent implements AnalyticComponent,
        Progressable, RecordProducer {
    private static Logger log =
            Logger.getLogger(SADataParallelMapComponent.class.getName());

    private ComponentContext context = null;
    private Parameters parameters = null;
    private SASettings settings = null;
    private ReadableContainer tsContainer = null;
    private ContainerParser conParser = null;
    private TSDPOutput inputTsdpOutput = null;
    private RecordChannel recordChannel = null;
    private RecordChannel sharedDataChannel = null;
    private DataModel dataModel = null;
    private VarList inputDataVarList = null;
    private VarList builtModelVarList = null;

    @Override
    public void cancel() {
        // do nothing
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Parses the container kept by setInputContainers and derives the built-model variable
        // list from its data model using the same parameters.
        conParser = new ContainerParser(tsContainer);
        builtModelVarList =
                VarListHelper.createVarList(conParser.getDataModel(), parameters);

        // Both TSDP outputs are required: the one inside the model container and the standalone
        // one read from the single-entry container. If either is missing, the input is rejected.
        if (conParser.getTsdpOutput() == null || inputTsdpOutput == null) {
            throw new ACException(Messages.INVALID_INPUT_CONTAINER);
        }
        settings = new SASettings();
        ACMessageService acMsgSrv = new ACMessageService(context
                .getMessageService());
        // Fills settings from the parameters, both variable lists and the parser. The values field
        // index used just below comes from this step.
        ParameterParser.parseSASettings(settings, parameters,
                inputTsdpOutput, builtModelVarList,
                inputDataVarList, conParser, acMsgSrv);
        // With no data channel, the time point count is not set here. Otherwise it is the element
        // count of the list-encoded values field; for example, 24 values per series gives 24.
        if (inputDataVarList != null) {
            ListEncoder encoder = (ListEncoder) inputDataVarList.getVar(
                    settings.getValuesFieldIndex()).getEncoder();
            settings.setNumOfTimePoints(encoder.getElementCount());
        }

        // set time series index for target time value
        int index = ScoreUtils.getRelativeIndex(conParser.getTsdpOutput(),
                inputTsdpOutput);
        // The index is stored so the output channel knows which time position is the target.
        settings.setTsIndex(index);
        // Future values exist when the index lies before the last time point. With 10 points the
        // last index is 9, so index 7 sets the flag and index 9 leaves it unset.
        if (index < settings.getNumOfTimePoints() - 1) {
            settings.setHasFutureValues(true);
        }
        // The encode flag comes from the standalone TSDP output, not the model container.
        settings.setDataEncoded(inputTsdpOutput.getEncodeFlag());
        // map only output
        return OutRecordChannelFactory.createDataParallelMapOutChannel(
                settings, inputDataVarList, builtModelVarList,
                recordChannel, sharedDataChannel, tsContainer,
                conParser);
    }

    @Override
    public float getProgress() {
        // No progress tracking; zero is returned at every stage.
        return 0f;
    }

    @Override
    public void release() {
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tsc", "sa_data_parallel_mapper",
                "SA data parallel mapper component of of time series engine",
                SASupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        this.context = context;
        this.parameters = parameters;
    }

    @Override
    public void setInputContainers(
            TraversableBuilder<ContainerChannel> inputContainers) {
        // Containers are classified by entry count, not by channel name. One with at most one
        // entry must carry TSDPOutput.json, and any larger one is taken as the model container. If
        // several of either kind arrive, the last one seen wins.
        Traversable<ContainerChannel> containers = inputContainers.build();
        while (containers.hasNext()) {
            ContainerChannel containerChannel = containers.next();
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Container channel name: "
                        + containerChannel.getName());
            }
            ContainerIterator it = containerChannel.getContainerIterator();
            while (it.hasNext()) {
                ReadableContainer readCont = it.next();
                // Opened so its entries can be read; each branch below closes it again.
                readCont.open();
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("Readable container name: "
                            + readCont.getName());
                }
                // a container with at most one entry holds the TSDP output
                if (readCont.getEntriesSet().size() <= 1) {
                    InputStream is =
                            readCont.getEntry("TSDPOutput.json")
                                    .getData();
                    // A null data stream means this small container holds no TSDP output. It is
                    // closed before the exception leaves both loops.
                    if (is != null) {
                        inputTsdpOutput = new TSDPOutput(is, true, true);
                        IOUtils.close(readCont);
                    } else {
                        IOUtils.close(readCont);
                        throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                    }
                } else {
                    IOUtils.close(readCont);
                    // Only the reference is kept here; getRecordChannels parses it later.
                    tsContainer = readCont;
                }
            }
        }
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Custom record channels are removed before the remaining channels are sorted by name.
        Traversable<RecordChannel> inputChannels =
                AFUtils.filterOutCustomRecordChannels(inputData);
        while (inputChannels.hasNext()) {
            RecordChannel channel = inputChannels.next();
            if (log.isInfoEnabled()) {
                log.info("Channel name " + channel.getName());
            }
            // The channel named DataParallelMapSharedData is passed through as shared data. Any
            // other channel is the data input. If several data channels arrive, the last one wins,
            // together with the variable list built from its data model.
            if (channel.getName().equals("DataParallelMapSharedData")) {
                sharedDataChannel = channel;
            } else {
                recordChannel = channel;
                inputDataVarList =
                        VarListHelper.createVarList(channel.getDataModel(),
                                parameters);
            }
        }
    }
}
