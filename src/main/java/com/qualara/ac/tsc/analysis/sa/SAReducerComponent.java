/*
 * Builds the reducer's output record channel for a time series analysis step, using metadata and
 * records gathered by the framework's earlier calls. The framework calls init first, then
 * setInputContainers, then setInputData, then getRecordChannels. setInputContainers sorts
 * containers into a standalone TSDPOutput and a model container wrapped in a ContainerParser.
 * setInputData separates the shared-data record from the records to process. getRecordChannels
 * merges all of this into an SASettings and hands everything to OutRecordChannelFactory.
 */
package com.qualara.ac.tsc.analysis.sa;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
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
import com.qualara.ac.tsc.score.mapreduce.ScoreSharedData;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.io.IOUtils;

import java.io.Closeable;
import java.io.InputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SAReducerComponent implements AnalyticComponent, RecordProducer {

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    
    private static final Logger log = Logger.getLogger(SAReducerComponent.class);

    // Component Context
    private Parameters parameters = null;
    private SASettings settings = null;
    private ComponentContext context = null;

    // Input record channels
    private RecordChannel inputRecordChannel = null;

    // Input readable containers
    private ReadableContainer tsContainer = null;
    /**
     * Parser over the container that has more than one entry; it supplies the model's data model
     * and a second TSDPOutput that is compared with the standalone one.
     */
    private ContainerParser conParser = null;

    // TSDPOutput read from the input container that holds only TSDPOutput.json
    private TSDPOutput tsdpOutput = null;

    /**
     * Taken from the shared data record in setInputData; stays null if no shared-data channel
     * arrives.
     */
    private VarList inputDataVarList = null;
    /**
     * Built from conParser's data model in setInputContainers.
     */
    private VarList builtModelVarList = null;

    // Shared data in the timeseries task
    private ScoreSharedData sharedData = null;

    public void cancel() {
        return;
    }

    @SuppressWarnings("unchecked")
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // A fresh SASettings is built on every call, so nothing carries over from an earlier call.
        settings = new SASettings();
        ACMessageService acMsgSrv = new ACMessageService(context.getMessageService());
        // Parse the parameters
        ParameterParser.parseSASettings(settings, parameters, tsdpOutput, builtModelVarList, inputDataVarList, conParser, acMsgSrv);
        
        if (inputDataVarList != null) {
            // The field at the values index must use a ListEncoder, since the cast fails
            // otherwise. Its element count is the number of time points in each series.
            ListEncoder encoder = (ListEncoder) inputDataVarList.getVar(settings.getValuesFieldIndex()).getEncoder();
            settings.setNumOfTimePoints(encoder.getElementCount());
        }

        // Get the relative index.
        int index = ScoreUtils.getRelativeIndex(conParser.getTsdpOutput(), this.tsdpOutput);
        settings.setTsIndex(index);
        
        // With 10 time points, an index of 7 satisfies 7 < 9, so future values exist. An index of
        // 9, the last point, does not.
        if (index < settings.getNumOfTimePoints() - 1) {
            settings.setHasFutureValues(true);
        }

        settings.setDataEncoded(tsdpOutput.getEncodeFlag());
        return OutRecordChannelFactory.createReduceOutputChannel(settings, 
                inputDataVarList, builtModelVarList, inputRecordChannel, sharedData, tsContainer, conParser);
    }

    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tsc", "sa_reducer", "sa reducer component of of time series engine", 
                SASupportedParameters.getSupportedParameters());
    }

    /**
     * Wraps the given parameters in MutableParameters so they can be adjusted later, for example
     * during parameter parsing.
     */
    public void init(ComponentContext context, Parameters parameters) {
        this.context = context;
        this.parameters = new MutableParameters(parameters);
    }

    @SuppressWarnings("unchecked")
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        Traversable<ContainerChannel> containers = inputContainers.build();
        while (containers.hasNext()) {
            ContainerChannel containerChannel = containers.next();
            if (log.isEnabledFor(Level.DEBUG))
                log.debug("Container channel name: " + containerChannel.getName());
            
            ContainerIterator it = containerChannel.getContainerIterator();
            while (it.hasNext()) {
                ReadableContainer readCont = it.next();
                readCont.open();
                
                if (log.isEnabledFor(Level.DEBUG))
                    log.debug("Readable container name: " + readCont.getName());
                
                // A container with at most one entry is treated as holding only TSDPOutput.json; a
                // container with more entries is the model container.
                if (readCont.getEntriesSet().size() <= 1) {
                    // The container only has one entry: TSDPOutput.json
                    InputStream is = readCont.getEntry("TSDPOutput.json").getData();
                    if (is != null) {
                        // If several such containers arrive, each one overwrites tsdpOutput, so
                        // the last one wins.
                        tsdpOutput = new TSDPOutput(is, true, true);
                        IOUtils.close(readCont);
                        continue;
                    }
                    else {
                        IOUtils.close(readCont);
                        throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                    }
                }
                else {
                    IOUtils.close(readCont);
                    // As with tsdpOutput, a later model container replaces an earlier parser and
                    // container.
                    conParser = new ContainerParser(readCont);
                    builtModelVarList = VarListHelper.createVarList(conParser.getDataModel(), parameters);  
                    tsContainer = readCont;
                }
                
            }
        }
        
        // Both TSDPOutputs and the parser are required; missing any of them fails the whole
        // component before records are read.
        if (conParser == null || conParser.getTsdpOutput() == null || tsdpOutput == null) 
            throw new ACException(Messages.INVALID_INPUT_CONTAINER);
    }

    public void setInputData(TraversableBuilder<com.qualara.analyticframework.api.pull.RecordChannel> inputData) {
        // Custom channels are dropped first, so only the shared-data channel and data channels
        // remain.
        Traversable<RecordChannel> inputChannels = AFUtils.filterOutCustomRecordChannels(inputData);
        while (inputChannels.hasNext()) {
            RecordChannel channel =  inputChannels.next();
            if (channel.getName().equals("DataParallelReduceSharedData")) {
                // Get the shared data in the timeseries task
                RecordIterator iter = channel.getRecordIterator();
                // Only the first record of the shared-data channel is read. It carries the
                // serialized ScoreSharedData, which also supplies the input variable list.
                sharedData = ACSerializationUtils.readObject(ScoreSharedData.class, iter.next());
                inputDataVarList = sharedData.getInputVarList();
            }
            else {
                // Every other channel is taken as the data input; with several, the last one is
                // kept.
                inputRecordChannel = channel;
            }
        }
    }

    public void release() {
    }
}
