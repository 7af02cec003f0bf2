/*
 * Runs the map side of TCM scoring inside the analytic framework. The framework calls init, then
 * hands over model containers and record channels, and later asks for output as records or as a
 * container. setInputContainers loads the StatXML data model, the target-predictor graph and the
 * TSDP output from the PMML container, and it keeps a separate TSDP data container. setInputData
 * sorts the record channels by name. The first output request builds the settings from all of
 * these, so both setters must have run by then; re-estimate jobs go through one shared
 * TCMReestimateMapper, and other job types are handed to MapReduceFactory.
 */
package com.qualara.ac.tcm.score;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.score.mapper.TCMReestimateMapper;
import com.qualara.ac.tcm.score.mr.MRJobType;
import com.qualara.ac.tcm.score.mr.MapInstruction;
import com.qualara.ac.tcm.score.mr.MapReduceFactory;
import com.qualara.ac.tcm.score.mr.OutContainerChannelFactory;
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
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TCMScoreMapComponent
    implements AnalyticComponent, RecordProducer, ContainerProducer
{
    private static final Logger log = Logger.getLogger(TCMScoreMapComponent.class);
    private ComponentContext context = null;
    private Parameters parameters = null;
    private TCMScoreSettings settings = null;

    private RecordChannel inputRecord = null;
    private RecordChannel sharedData = null;
    private RecordChannel instructions = null;
    private ReadableContainer tcmXMLContainer = null;
    private ReadableContainer tsdpContainer = null;

    private StatXMLParser statXMLParser = null;
    private TSDPOutput tsdpOutput = null;
    /**
     * Created up front so fromJSON can fill it; if no PMML container arrives it stays empty and is
     * still passed to the settings parser and the output factories.
     */
    private TargetPredictorGraph targetPredictGraph = new TargetPredictorGraph();
    private VarList inputDataVarList = null;
    private VarList builtModelDataVarList = null;
    /**
     * Built on the first output request of a re-estimate job and shared by both output methods, so
     * the re-estimate work runs once per component.
     */
    private TCMReestimateMapper reestimateMapper = null;
    /**
     * Set after the first parserSetting call; both output methods check it, so settings are parsed
     * once whichever output the framework asks for first.
     */
    private boolean isSettingParsed = false;

    @Override
    public void cancel()
    {

    }

    @Override
    public ComponentDescriptor getDescriptor()
    {
        return new ACComponentDescriptor("tcm", "tcm_score_mapper", "tcm score mapper component", TCMScoreSupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters)
    {
        this.context = context;
        this.parameters = parameters;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers)
    {
        Traversable<ContainerChannel> containers = inputContainers.build();
        while (containers.hasNext())
        {
            ContainerChannel containerChannel = containers.next();
            if (log.isEnabledFor(Level.DEBUG))
            {
                log.debug("Container channel name: " + containerChannel.getName());
            }
            ContainerIterator it = containerChannel.getContainerIterator();
            while (it.hasNext())
            {
                ReadableContainer readCont = it.next();
                // Every container in every channel is opened, sorted by its mime-type attribute
                // and closed in the finally block, even when a required entry is missing and
                // ACException is thrown.
                readCont.open();
                try
                {
                MetaData metaData = readCont.getMetaData();
                String mimeType = metaData.getAttribute("mime-type");
                // A PMML container holds the built model: StatXML.xml, TCMGraph.json and
                // TSDPOutput.json are all required. If several PMML containers arrive, the last
                // one's values replace the earlier ones.
                if (mimeType.equals(MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType()))
                {
                    tcmXMLContainer = readCont;
                    InputStream statXMLStream = null;
                    statXMLStream = readCont.getEntry("StatXML.xml").getData();
                    if (statXMLStream == null)
                    {
                        throw new ACException(ACMessages.XML_PARSE_ERROR);
                    }

                    statXMLParser = new StatXMLParser(statXMLStream);
                    // The built-model VarList comes from the StatXML data model plus the
                    // parameters stored in that XML, not from the component's own parameters.
                    builtModelDataVarList = VarListHelper.createVarList(statXMLParser.getDataModel(), statXMLParser.getParameters());
                    IOUtils.close(statXMLStream);

                    InputStream tcmGraph = readCont.getEntry("TCMGraph.json").getData();
                    if (tcmGraph == null)
                    {
                        throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                    }
                    targetPredictGraph.fromJSON(tcmGraph);
                    IOUtils.close(tcmGraph);

                    InputStream tsdpOutputInSteam = readCont.getEntry("TSDPOutput.json").getData();
                    if (tsdpOutputInSteam == null)
                    {
                        throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                    }
                    tsdpOutput = new TSDPOutput(tsdpOutputInSteam, false);
                    IOUtils.close(tsdpOutputInSteam);
                }
                else if (mimeType.equals(MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType())
                    || mimeType.equals(MimeType.APPLICATION_JSON.getMimeType())) // TSDP writes its output as JSON
                {
                    InputStream tsdpOutputInSteam = readCont.getEntry("TSDPOutput.json").getData();
                    if (tsdpOutputInSteam == null)
                    {
                        throw new ACException(ACMessages.XML_PARSE_ERROR);
                    }
                    IOUtils.close(tsdpOutputInSteam);
                    tsdpContainer = readCont;
                }
                }
                finally
                {
                IOUtils.close(readCont);
                }
            }

        }
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData)
    {
        // Custom record channels are removed first, and the remaining channels are routed by their
        // names.
        Traversable<RecordChannel> inputChannels = AFUtils.filterOutCustomRecordChannels(inputData);
        while (inputChannels.hasNext())
        {
            RecordChannel channel = inputChannels.next();
            if (log.isEnabledFor(Level.DEBUG))
            {
                log.debug("Channel name " + channel.getName());
            }

            if (channel.getName().equals("mapInstructions"))
            {
                instructions = channel;
            }
            else if (channel.getName().equals("mapSharedData"))
            {
                sharedData = channel;
            }
            else
            {
                // Any channel not named mapInstructions or mapSharedData is taken as the data to
                // score, with a VarList built from the component parameters; with several such
                // channels the last one wins.
                inputRecord = channel;
                inputDataVarList = VarListHelper.createVarList(channel.getDataModel(), parameters);
            }
        }
    }

    @Override
    public void release()
    {

    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels()
    {
        // Settings depend on tsdpOutput, both VarLists and the graph, so they are parsed here
        // rather than in init, after the input setters have filled those fields.
        if (!isSettingParsed)
        {
            parserSetting();
            isSettingParsed =true;
        }
        if (settings.getCurJobType() == MRJobType.RE_ESTIMATE)
        {
            if (reestimateMapper == null)
            {
                // The instructions channel is read as one MapInstruction object, and its entry
                // list goes to the re-estimate mapper.
                MapInstruction instruction = ComponentUtils.readObject(MapInstruction.class, instructions);
                reestimateMapper = new TCMReestimateMapper(settings, context, inputDataVarList, builtModelDataVarList, instruction.getEntryList(), 
                        tcmXMLContainer, tsdpContainer, inputRecord);
                // reEstimate runs before any output channel is created, so the output factory
                // reads results that are already computed.
                reestimateMapper.reEstimate();
            }
            return OutRecordChannelFactory.createReestimateOutChannel(reestimateMapper);
        }
        // Other job types get a record output built from the shared-data and instruction channels
        // together with the model pieces.
        return MapReduceFactory.createMapRecordChannelOutput(settings, inputDataVarList, targetPredictGraph, inputRecord, sharedData, 
                instructions, tcmXMLContainer, builtModelDataVarList);
    }

    @Override
    public ContainerChannel getContainerChannel()
    {
        if (!isSettingParsed)
        {
            parserSetting();
            isSettingParsed =true;
        }
        // Uses the same lazy parse and shared mapper as getRecordChannels: if this method is
        // called first, a later getRecordChannels reuses the mapper instead of re-estimating.
        if (settings.getCurJobType() == MRJobType.RE_ESTIMATE)
        {
            if (reestimateMapper == null)
            {
                MapInstruction instruction = ComponentUtils.readObject(MapInstruction.class, instructions);
                reestimateMapper = new TCMReestimateMapper(settings, context, inputDataVarList, builtModelDataVarList, instruction.getEntryList(), 
                        tcmXMLContainer, tsdpContainer, inputRecord);
                reestimateMapper.reEstimate();
            }
            return OutContainerChannelFactory.outputReestimateContainer(reestimateMapper);
        }
        // For other job types, the container output receives the TSDP container and context
        // instead of the graph and shared-data channel used by the record output.
        return MapReduceFactory.createMapContainerChannelOutput(settings, context,inputDataVarList, builtModelDataVarList,
                inputRecord, instructions, tcmXMLContainer, tsdpContainer);
    }

    /**
     * Combines the parameters with everything loaded from the inputs into TCMScoreSettings; the
     * job type read from it later picks the output path.
     */
    private void parserSetting()
    {
        settings = ParametersParser.createSettings(parameters, tsdpOutput, inputDataVarList, builtModelDataVarList, targetPredictGraph);
    }

}
