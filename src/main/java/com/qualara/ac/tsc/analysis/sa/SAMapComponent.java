/*
 * Produces the mapper output for SA runs driven by a map instruction. init keeps the context and
 * parameters. setInputContainers sorts containers into the standalone TSDP output and the model
 * container, and setInputData reads the MapInstruction and the data channel. getRecordChannels
 * then parses the model container, builds SASettings and hands everything to
 * OutRecordChannelFactory for the task map output. It reads only fields set by those calls, so
 * they must precede it. cancel, getProgress and release do no work.
 */
package com.qualara.ac.tsc.analysis.sa;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ComponentUtils;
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
import com.qualara.ac.tsc.score.mapreduce.MapInstruction;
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
 * Mapper component of SA for Time series engine
 */
public class SAMapComponent implements AnalyticComponent, RecordProducer,
        Progressable {
    private static Logger log = Logger.getLogger(SAMapComponent.class.getName());

    private ComponentContext context = null;
    private Parameters parameters = null;
    private SASettings settings = null;
    private ReadableContainer tsContainer = null;
    private ContainerParser conParser = null;
    private TSDPOutput inputTsdpOutput = null;
    private RecordChannel recordChannel = null;
    private MapInstruction instruction = null;
    private DataModel dataModel = null;
    private VarList inputDataVarList = null;
    private VarList builtModelVarList = null;

    @Override
    public void cancel() {
        // do nothing
    }

    @Override
    public float getProgress() {
        // No progress tracking; zero is returned at every stage.
        return 0f;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Parses the container kept by setInputContainers and derives the built-model variable
        // list from its data model.
        conParser = new ContainerParser(tsContainer);
        builtModelVarList =
                VarListHelper.createVarList(conParser.getDataModel(), parameters);

        // Both the model container's own TSDP output and the standalone one are required. If
        // either is missing, the input is rejected.
        if (conParser.getTsdpOutput() == null || inputTsdpOutput == null) {
            throw new ACException(Messages.INVALID_INPUT_CONTAINER);
        }
        settings = new SASettings();
        ACMessageService acMsgSrv = new ACMessageService(context
                .getMessageService());
        // Fills settings from the parameters, both variable lists and the parser, including the
        // values field index used next.
        ParameterParser.parseSASettings(settings, parameters,
                inputTsdpOutput, builtModelVarList,
                inputDataVarList, conParser, acMsgSrv);

        // Without a data channel, the time point count is not set here. Otherwise it equals the
        // element count of the list-encoded values field.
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
        // With 48 time points the last index is 47: index 40 marks future values, while index 47
        // does not.
        if (index < settings.getNumOfTimePoints() - 1) {
            settings.setHasFutureValues(true);
        }
        // The encode flag is taken from the standalone TSDP output.
        settings.setDataEncoded(inputTsdpOutput.getEncodeFlag());

        // map only output
        return OutRecordChannelFactory.createTaskMapOutChannle(
                settings, instruction, recordChannel, inputDataVarList,
                tsContainer, builtModelVarList, conParser);
    }

    @Override
    public void release() {
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tsc", "sa_mapper",
                "SA mapper component of of time series engine",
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
        Traversable<ContainerChannel> containers = inputContainers.build();
        while (containers.hasNext()) {
            ContainerChannel containerChannel = containers.next();
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Container channel name: " + containerChannel.getName());
            }
            ContainerIterator it = containerChannel.getContainerIterator();
            while (it.hasNext()) {
                ReadableContainer readCont = it.next();
                // Opened so its entries can be read; each branch below closes it again.
                readCont.open();
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("Readable container name: " + readCont.getName());
                }
                // a container with at most one entry holds the TSDP output
                if (readCont.getEntriesSet().size() <= 1) {
                    // Only a single-entry or empty container reaches this line. Its
                    // TSDPOutput.json entry must have data, or the input is rejected after
                    // closing.
                    InputStream is =
                            readCont
                                    .getEntry("TSDPOutput.json")
                                    .getData();
                    if (is != null) {
                        inputTsdpOutput = new TSDPOutput(is, true, true);
                        IOUtils.close(readCont);
                    } else {
                        IOUtils.close(readCont);
                        throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                    }
                } else {
                    IOUtils.close(readCont);
                    // Only the reference is kept. With several multi-entry containers, the last
                    // one wins, and getRecordChannels parses it later.
                    tsContainer = readCont;
                }
            }
        }
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        Traversable<RecordChannel> iter =
                AFUtils.filterOutCustomRecordChannels(inputData);
        RecordChannel recChannel = null;
        while (iter.hasNext()) {
            recChannel = iter.next();
            String name = recChannel.getName();
            // The map shared-data channel is skipped here, unlike the data-parallel mapper, which
            // keeps its shared channel.
            if ("mapSharedDataChannel".equals(name)) {
                continue;
            }
            if (name.equals("mapInstructions")) {
                // Reads a MapInstruction object from this channel. getRecordChannels passes it to
                // the output factory.
                instruction =
                        ComponentUtils.readObject(
                                MapInstruction.class, recChannel);
            } else {
                // Any other channel is the data input. The last such channel wins, along with its
                // data model and variable list.
                recordChannel = recChannel;
                dataModel = recChannel.getDataModel();
                inputDataVarList =
                        VarListHelper.createVarList(dataModel, parameters);
            }
        }
    }
}
