/*
 * Runs the map side of data-parallel scoring. setInputContainers reads the model container with
 * MIME type PMML XML and loads three entries from it: StatXML.xml gives the parser and built-model
 * variable list, TCMGraph.json gives the target/predictor graph, and TSDPOutput.json gives the
 * time-series preparation output. setInputData sorts incoming channels into the shared-data
 * channel and the data channel. getRecordChannels then builds the settings from all of these and
 * creates the mapper's output channel. It therefore needs init, setInputContainers and
 * setInputData to have run first.
 */
package com.qualara.ac.tcm.score;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.score.mr.OutRecordChannelFactory;
import com.qualara.ac.tcm.score.parameter.ParametersParser;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.ac.tcm.score.parameter.TCMScoreSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.MetaData;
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
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.Closeable;
import java.io.InputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The mapper component for data parallel.
 */
public class TCMScoreDataParallelMapComponent implements AnalyticComponent, Progressable,
        RecordProducer {

    private final static Logger log = Logger
    .getLogger(TCMScoreDataParallelMapComponent.class);
    
    private ComponentContext context = null;

    private Parameters parameters = null;

    private TCMScoreSettings settings = null;

    private RecordChannel inputRecordChannel = null;
    
    private RecordChannel sharedDataChannel = null;

    /**
     * Set to the last PMML container seen.
     */
    private ReadableContainer tcmXMLContainer = null;

    private StatXMLParser statXMLParser = null;

    private TSDPOutput tsdpOutput = null;

    /**
     * Created at construction and filled in place by fromJSON.
     */
    private TargetPredictorGraph targetPredictGraph = new TargetPredictorGraph();
    
    private VarList inputDataVarList = null;
    
    private VarList builtModelDataVarList = null;

    public TCMScoreDataParallelMapComponent() {
    }

    @Override
    public void cancel() {
    }

    /**
     * Settings are built here, not in init, because they need the parsed model and the input
     * variable list. If no PMML container was supplied, statXMLParser is still null at this point.
     */
    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        settings = ParametersParser.createSettings(parameters, tsdpOutput, inputDataVarList, builtModelDataVarList, targetPredictGraph);
        // The maximum lag comes from the StatXML model, not from the parameters.
        settings.setMaxLag(statXMLParser.getLag());
        return OutRecordChannelFactory.createDataParallelMapOutChannle(settings, inputDataVarList, targetPredictGraph, inputRecordChannel, sharedDataChannel, builtModelDataVarList);
    }

    @Override
    public float getProgress() {
        return 0;
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tcm",
                "tcm_score_dataParallel_mapper", "tcm score data parallel mapper component",
                TCMScoreSupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        this.context = context;
        this.parameters = parameters;
    }

    @SuppressWarnings("resource")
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
                // Each container is opened here and closed in the finally block below, whether or
                // not it matched the MIME type.
                readCont.open();
                try {
                MetaData metaData = readCont.getMetaData();
                String mimeType = metaData.getAttribute("mime-type");

                // Only the PMML container is parsed; any other container is just opened and
                // closed.
                if (mimeType.equals(MimeType.APPLICATION_VND_SPSS_PMML_XML
                        .getMimeType())) {
                    tcmXMLContainer = readCont;
                    if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug(readCont.getEntriesSet());
                    }
                    InputStream statXMLStream = null;
                    statXMLStream = readCont.getEntry("StatXML.xml").getData();
                    // A missing StatXML stream is reported as an XML parse error, while the other
                    // two missing entries are reported as an invalid input container.
                    if (statXMLStream == null) {
                        throw new ACException(ACMessages.XML_PARSE_ERROR,
                                new Object[0]);
                    }
                    statXMLParser = new StatXMLParser(statXMLStream);
                    // The variable list of the built model comes from the StatXML data model and
                    // parameters, not from the incoming data.
                    builtModelDataVarList = VarListHelper.createVarList(
                            statXMLParser.getDataModel(),
                            statXMLParser.getParameters());
                    IOUtils.close(new Closeable[]{statXMLStream});

                    // load graph data
                    InputStream tcmGraph = readCont.getEntry("TCMGraph.json").getData();

                    if (tcmGraph == null) {
                        throw new ACException(Messages.INVALID_INPUT_CONTAINER,
                                new Object[0]);
                    }
                    targetPredictGraph.fromJSON(tcmGraph);
                    IOUtils.close(new Closeable[]{tcmGraph});

                    // Load TSDPOutput data
                    InputStream tsdpOutputInstream = readCont.getEntry(
                            "TSDPOutput.json").getData();
                    if (tsdpOutputInstream == null) {
                        throw new ACException(Messages.INVALID_INPUT_CONTAINER,
                                new Object[0]);
                    }
                    // Each entry stream is closed right after parsing, before the next entry is
                    // read.
                    tsdpOutput = new TSDPOutput(tsdpOutputInstream, false);
                    IOUtils.close(new Closeable[]{tsdpOutputInstream});
                }
                } finally {
                IOUtils.close(new Closeable[]{readCont});
                }
            }
        }
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        Traversable<RecordChannel> inputChannels = AFUtils
                .filterOutCustomRecordChannels(inputData);
        while (inputChannels.hasNext()) {
            RecordChannel channel = inputChannels.next();
            if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("Channel name " + channel.getName());
            }
            // The channel with this exact name carries the data shared from the driver; every
            // other channel is treated as input data. If there are several, the last one wins for
            // both inputRecordChannel and inputDataVarList.
            if (channel.getName().equals("DataParallelMapSharedData")) {
                sharedDataChannel = channel;
            } else {
                inputRecordChannel = channel;
                inputDataVarList = VarListHelper.createVarList(channel.getDataModel(), parameters);
            }
        }
    }

    @Override
    public void release() {
    }
}
