/*
 * Runs on the mapper side of the distributed model selection. It loads the target/predictor graph
 * from the TCM PMML container, picks up the "mapInstructions" record channel, and builds its
 * output record channels through OutRecordChannelFactory. init only stores the parameters, and the
 * settings are parsed in getRecordChannels. So init, setInputContainers and setInputData must all
 * run before getRecordChannels. The graph, container and instructions are held in fields between
 * these calls.
 */
package com.qualara.ac.tcm.summary;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.summary.output.OutRecordChannelFactory;
import com.qualara.ac.tcm.summary.parameter.ParametersParser;
import com.qualara.ac.tcm.summary.parameter.SummarySetting;
import com.qualara.ac.tcm.summary.parameter.SupportedParameters;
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

public class SummaryMapComponent implements AnalyticComponent, RecordProducer {
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    private final static Logger log = Logger.getLogger(SummaryMapComponent.class);
    /**
     * Stored as received. Parsing into setting is deferred to getRecordChannels.
     */
    private Parameters parameters = null;
    private SummarySetting setting = new SummarySetting();
    /**
     * Stays null if no input channel is named "mapInstructions".
     */
    private RecordChannel instructions = null;
    /**
     * The last PMML container seen. The reference is kept after the container is closed, for use
     * by the output channels.
     */
    private ReadableContainer tcmXMLContainer = null;
    private TargetPredictorGraph targetPredictGraph = new TargetPredictorGraph();

    /**
     * The component has no cancellation handling.
     */
    @Override
    public void cancel() {
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tcm",
                "summary_mapper",
                "mapper component of TCM models summary",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        // get TCM XML target and Predictor container
        Traversable<ContainerChannel> containerChannels = inputContainers.build();
        // All container channels are scanned, and any container with the PMML mime type is read.
        while (containerChannels.hasNext()) {
            ContainerChannel containerChannel = containerChannels.next();
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Container channel name: " + containerChannel.getName());
            }
            ContainerIterator it = containerChannel.getContainerIterator();
            while (it.hasNext()) { //check it is TCM xml container
                ReadableContainer readCont = it.next();
                readCont.open();
                MetaData metaData = readCont.getMetaData();
                String mimeType = metaData.getAttribute("mime-type");
                if (mimeType.equals(MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType())) {
                    // Assigned before the graph check, so the field points at this container even
                    // if that check throws.
                    tcmXMLContainer = readCont;
                    InputStream tcmGraph = readCont.getEntry("TCMGraph.json").getData();
                    if (tcmGraph == null) {
                        // The container is closed before throwing, so a missing graph entry does
                        // not leave it open.
                        IOUtils.close(readCont);
                        throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                    }
                    // Each PMML container found loads its graph into the same TargetPredictorGraph
                    // instance.
                    targetPredictGraph.fromJSON(tcmGraph);
                    IOUtils.close(tcmGraph);
                }
                IOUtils.close(readCont);
            }
        }
    }
    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Custom record channels are filtered out, so only regular data channels are matched by
        // name.
        Traversable<RecordChannel> inputChannels = AFUtils.filterOutCustomRecordChannels(inputData);

        while (inputChannels.hasNext()) {
            RecordChannel channel = inputChannels.next();
            if(log.isEnabledFor(Level.DEBUG)) {
                log.debug("Channel name " + channel.getName());
            }
            // If several channels share this name, the last one wins.
            if (channel.getName().equals("mapInstructions")) {
                instructions = channel;
            }
        }
    }

    @Override
    public void release() {
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Re-parses the settings on each call, so setting reflects the parameters given to init.
        ParametersParser.parse(setting,parameters);
        return OutRecordChannelFactory.createSelectorMapOutChannle(setting,
                instructions, targetPredictGraph, tcmXMLContainer);
    }

}
