/*
 * Runs the reduce side of TCM scoring. It loads the same model pieces from its input containers as
 * the map side, but its working state comes from a serialized TCMScoreSharedData record rather
 * than from map instructions. After init, setInputContainers and setInputData fill the fields, and
 * the first output request parses the settings from them. Re-estimate jobs run reEstimate2 on one
 * mapper that both output methods share; other jobs get a reduce record output or a container
 * output from MapReduceFactory.
 */
package com.qualara.ac.tcm.score;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.MutableParameters;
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
import com.qualara.ac.tcm.score.mr.MapReduceFactory;
import com.qualara.ac.tcm.score.mr.OutContainerChannelFactory;
import com.qualara.ac.tcm.score.mr.OutRecordChannelFactory;
import com.qualara.ac.tcm.score.mr.TCMScoreSharedData;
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
import com.qualara.analyticframework.api.pull.RecordIterator;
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

public class TCMScoreReduceComponent
    implements AnalyticComponent, RecordProducer, ContainerProducer
{
    private static final Logger log = Logger.getLogger(TCMScoreReduceComponent.class);
    /**
     * Holds the init parameters wrapped in MutableParameters; this wrapper, not the raw object, is
     * what the settings parser receives.
     */
    private MutableParameters parameters = null;
    private TCMScoreSettings settings = null;
    private ComponentContext context = null;

    private RecordChannel inputRecordChannel = null;
    private ReadableContainer tcmXMLContainer = null;
    private ReadableContainer tsdpContainer = null;

    private StatXMLParser statXMLParser = null;
    private TSDPOutput tsdpOutput = null;
    private TargetPredictorGraph targetPredictGraph = new TargetPredictorGraph();
    private VarList inputDataVarList = null;
    private VarList builtModelDataVarList = null;
    /**
     * Deserialized from the first record of the DataParallelReduceSharedData channel; it also
     * supplies inputDataVarList, so both stay null if that channel never arrives.
     */
    private TCMScoreSharedData sharedData = null;
    /**
     * Built on the first output request of a re-estimate job and shared by both output methods, so
     * reEstimate2 runs once per component.
     */
    private TCMReestimateMapper reestimateMapper = null;
    /**
     * Set after the first settings parse; both output methods check it, so a second output call
     * does not parse again.
     */
    private boolean isSettingParsed = false;

    @Override
    public void cancel()
    {

    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels()
    {
        if (!isSettingParsed)
        {
            // Settings need tsdpOutput, the VarLists and the graph from the input setters, so
            // parsing waits for the first output call.
            settings = ParametersParser.createSettings(parameters, tsdpOutput, inputDataVarList, builtModelDataVarList, targetPredictGraph);
            isSettingParsed =true;
        }
        if (settings.getCurJobType() == MRJobType.RE_ESTIMATE)
        {
            if (reestimateMapper == null)
            {

                // Unlike the map side, the mapper gets the shared data in place of an instruction
                // entry list, and it runs reEstimate2.
                reestimateMapper = new TCMReestimateMapper(settings, context, inputDataVarList, builtModelDataVarList,
                        sharedData, tcmXMLContainer, tsdpContainer, inputRecordChannel);
                reestimateMapper.reEstimate2();
            }
            return OutRecordChannelFactory.createReestimateOutChannel(reestimateMapper);
        }
        // Other job types get a reduce record output that combines the input records with the
        // shared data, the graph and the model VarList.
        return MapReduceFactory.createReduceOutput(settings, inputDataVarList, inputRecordChannel, sharedData, targetPredictGraph,
                tcmXMLContainer, builtModelDataVarList);
    }

    @Override
    public ContainerChannel getContainerChannel()
    {
        if (!isSettingParsed)
        {
            settings = ParametersParser.createSettings(parameters, tsdpOutput, inputDataVarList, builtModelDataVarList, targetPredictGraph);
            isSettingParsed =true;
        }
        // If this method runs first, the mapper it builds is reused by a later getRecordChannels
        // call, so reEstimate2 is not repeated.
        if (settings.getCurJobType() == MRJobType.RE_ESTIMATE)
        {
            if (reestimateMapper == null)
            {
                reestimateMapper = new TCMReestimateMapper(settings, context, inputDataVarList, builtModelDataVarList,
                        sharedData, tcmXMLContainer, tsdpContainer, inputRecordChannel);
                reestimateMapper.reEstimate2();
            }
            return OutContainerChannelFactory.outputReestimateContainer(reestimateMapper);
        }
        // Other job types reuse the map-side container output; null goes in the instructions slot
        // because the reducer keeps no instructions channel.
        return MapReduceFactory.createMapContainerChannelOutput(settings, context,inputDataVarList, builtModelDataVarList,
                inputRecordChannel, null, tcmXMLContainer, tsdpContainer);
    }

    @Override
    public ComponentDescriptor getDescriptor()
    {
        return new ACComponentDescriptor("tcm","tcm_score_reducer","tcm score reducer component", TCMScoreSupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters)
    {
        this.context = context;
        // Wrapping here means every later use, including the settings parse, sees the
        // MutableParameters form.
        this.parameters = new MutableParameters(parameters);
    }
    
    @Override
    public void release()
    {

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
                // The PMML container must hold StatXML.xml, TCMGraph.json and TSDPOutput.json. The
                // StatXML data model and its stored parameters build builtModelDataVarList, the
                // graph is filled from JSON, and the TSDP output is parsed. A later PMML container
                // replaces all three.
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
                    builtModelDataVarList = VarListHelper.createVarList(statXMLParser.getDataModel(), statXMLParser.getParameters());
                    IOUtils.close(statXMLStream);

                    InputStream tcmGraph = readCont.getEntry("TCMGraph.json").getData();
                    if (tcmGraph == null)
                    {
                        throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                    }
                    targetPredictGraph.fromJSON(tcmGraph);
                    IOUtils.close(tcmGraph);

                    InputStream tsdpOutputInstream = readCont.getEntry("TSDPOutput.json").getData();
                    if (tsdpOutputInstream == null)
                    {
                        throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                    }
                    tsdpOutput = new TSDPOutput(tsdpOutputInstream, false);
                    IOUtils.close(tsdpOutputInstream);
                }
                else if (mimeType.equals(MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType())
                    || mimeType.equals(MimeType.APPLICATION_JSON.getMimeType())) // TSDP writes its output as JSON
                {
                    InputStream tsdpOutputInstream = readCont.getEntry("TSDPOutput.json").getData();
                    if (tsdpOutputInstream == null)
                    {
                        throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                    }
                    IOUtils.close(tsdpOutputInstream);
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
        // Custom record channels are dropped first. Any channel other than
        // DataParallelReduceSharedData becomes the record input to reduce, and with several such
        // channels the last one is kept.
        Traversable<RecordChannel> inputChannels = AFUtils.filterOutCustomRecordChannels(inputData);
        while (inputChannels.hasNext())
        {
            RecordChannel channel = inputChannels.next();
            if (channel.getName().equals("DataParallelReduceSharedData"))
            {
                // Only the first record is read and deserialized, and the input VarList comes from
                // it rather than from the parameters as on the map side.
                RecordIterator iter = channel.getRecordIterator();
                sharedData = ACSerializationUtils.readObject(TCMScoreSharedData.class, iter.next());
                inputDataVarList = sharedData.getVarList();
            }
            else
            {
                inputRecordChannel = channel;
            }
        }
    }

}
