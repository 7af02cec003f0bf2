/*
 * Mapper side of the TCM AR calculator, as its descriptor names it: it produces forecast output
 * record channels from a saved model container and input records. setInputContainers parses the
 * StatXML, the target-predictor graph and the TSDP output, and keeps the model container.
 * setInputData sorts the incoming record channels into instructions and data. getRecordChannels
 * then builds an ARSetting and passes everything gathered to OutRecordChannelFactory. init must
 * come before setInputData, which uses the stored parameters to build the input VarList.
 */
package com.qualara.ac.tcm.ar;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.ar.output.OutRecordChannelFactory;
import com.qualara.ac.tcm.ar.parameter.ARSetting;
import com.qualara.ac.tcm.ar.parameter.ParametersParser;
import com.qualara.ac.tcm.ar.parameter.SupportedParameters;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.score.TCMScoreMapComponent;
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
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ARMapComponent implements AnalyticComponent, RecordProducer {
    private static final Logger log = Logger.getLogger(TCMScoreMapComponent.class);
    /**
     * Raw init parameters, read later by setInputData and getRecordChannels.
     */
    private Parameters parameters = null;
    private ARSetting settings = null;
    private RecordChannel inputRecord = null;
    /**
     * The mapInstructions channel, passed through unchanged to the output factory.
     */
    private RecordChannel instructions = null;
    /**
     * The last PMML-typed container seen, which is handed to the output factory.
     */
    private ReadableContainer tcmXMLContainer = null;
    private StatXMLParser statXMLParser = null;
    private TSDPOutput tsdpOutput = null;
    private TargetPredictorGraph targetPredictGraph = new TargetPredictorGraph();
    private VarList inputDataVarList = null;
    /**
     * Variable list of the saved model, built from the StatXML data model and its parameters.
     */
    private VarList builtModelDataVarList = null;

    public String copyright(){
        return "Copyright Example Vendor 2011";
    }

    public void cancel() {
        // do nothing
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Settings are built here rather than in init because they need tsdpOutput, the input
        // VarList and the graph, which only arrive through setInputContainers and setInputData. No
        // message service is passed, unlike in ARDirector.
        this.settings = ParametersParser.createSetting(this.parameters, null,
                                                       this.tsdpOutput, this.inputDataVarList,
                                                       this.targetPredictGraph);

        return OutRecordChannelFactory.createForecastMapOutChannel(this.settings,
                                                                   this.inputDataVarList,
                                                                   this.inputRecord,
                                                                   this.instructions,
                                                                   this.tcmXMLContainer,
                                                                   this.builtModelDataVarList);
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tcm",
                                         "ar_mapper",
                                         "mapper component of TCM AR calculator",
                                         SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext componentContext, Parameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> builder) {
        // Walks every container of every channel, opening and closing each one. Only PMML-typed
        // containers are parsed, and a later one replaces an earlier one's parsed state. Unlike
        // ARDirector.setContainers, this neither counts entries nor checks per-series files, and
        // finding no PMML container raises nothing here.
        Traversable<ContainerChannel> containers = builder.build();
        while (containers.hasNext()) {
            ContainerChannel containerChannel = containers.next();
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Container channel name: " + containerChannel.getName());
            }
            ContainerIterator it = containerChannel.getContainerIterator();
            while (it.hasNext()) {
                ReadableContainer readCont = it.next();
                readCont.open();
                InputStream statXMLStream = null;
                InputStream tcmGraph = null;
                InputStream tsdpOutputInSteam = null;
                try {
                MetaData metaData = readCont.getMetaData();
                String mimeType = metaData.getAttribute("mime-type");
                if (mimeType.equals(MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType())) {
                    // The reference is stored before parsing starts, so it is set even if a later
                    // read throws.
                    this.tcmXMLContainer = readCont;
                    statXMLStream = readCont.getEntry("StatXML.xml").getData();
                    if (statXMLStream == null) {
                        throw new ACException(ACMessages.XML_PARSE_ERROR);
                    }
                    statXMLParser = new StatXMLParser(statXMLStream);
                    this.builtModelDataVarList = VarListHelper.createVarList(this.statXMLParser.getDataModel(),
                                                                             this.statXMLParser.getParameters());
                    IOUtils.close(statXMLStream);
                    tcmGraph = readCont.getEntry("TCMGraph.json").getData();
                    if (tcmGraph == null) {
                        throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                    }
                    this.targetPredictGraph.fromJSON(tcmGraph);
                    IOUtils.close(tcmGraph);
                    tsdpOutputInSteam = readCont.getEntry("TSDPOutput.json").getData();
                    if (tsdpOutputInSteam == null) {
                        throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                    }
                    this.tsdpOutput = new TSDPOutput(tsdpOutputInSteam, false);
                    IOUtils.close(tsdpOutputInSteam);
                }
                } finally {
                    // Closes any stream left open when a read above throws; the container is
                    // closed in every case.
                    IOUtils.close(statXMLStream);
                    IOUtils.close(tcmGraph);
                    IOUtils.close(tsdpOutputInSteam);
                    IOUtils.close(readCont);
                }
            }
        }
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> builder) {
        // Custom channels are removed first, so only ordinary record channels are sorted below.
        Traversable<RecordChannel> inputChannels = AFUtils.filterOutCustomRecordChannels(builder);
        while (inputChannels.hasNext()) {
            RecordChannel channel = inputChannels.next();
            if(log.isEnabledFor(Level.DEBUG))  {
                log.debug("Channel name " + channel.getName());
            }
            // Channels are told apart by name alone: mapInstructions and mapSharedData are
            // reserved, and any other channel is the data input. If several data channels arrive,
            // the last one wins.
            if (channel.getName().equals("mapInstructions")) {
                this.instructions = channel;
            }
            else
            if (channel.getName().equals("mapSharedData")) {
                // do nothing, ignore when map is executed
            }
            else {
                this.inputRecord = channel;
                // Uses the parameters stored by init, so init must have run first.
                this.inputDataVarList = VarListHelper.createVarList(channel.getDataModel(), parameters);
            }
        }
    }

    @Override
    public void release() {
        // Do nothing
    }

}
