/*
 * Prepares scoring without producing any records. setInputContainers reads a StatXML document, a
 * target/predictor graph and TSDPOutput.json from each container of the PMML XML type, and also
 * copies TSDPOutput.json into a new JSON container. getRecordChannels then turns the parameters
 * plus those parsed inputs into settings, and exposes two empty record channels that only carry
 * data models: the score-input schema and the pre-score output schema. getContainerChannel passes
 * the copied container downstream. The framework must call init, then setInputContainers with a
 * PMML container, before getRecordChannels, because that method dereferences statXMLParser and the
 * settings depend on all three inputs.
 */
package com.qualara.ac.tcm.score;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.output.OutDataModelHelper;
import com.qualara.ac.tcm.score.parameter.ParametersParser;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.ac.tcm.score.parameter.TCMScoreSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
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
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Analytics Components framework version of TS Pre-Process Score Component
 */
public class TCMPreScoreComponent implements AnalyticComponent, RecordProducer, ContainerProducer {
    /*
     * logger instance
     */
    private static final Logger log = Logger.getLogger(TCMPreScoreComponent.class);

    /** Analytic component context */
    private ComponentContext context = null;

    /** Analytic component parameters */
    private Parameters parameters = null;

    /* pre score settings */
    private TCMScoreSettings settings = null;

    /**
     * Holds the copy of TSDPOutput.json made in setInputContainers; it is returned through
     * getContainerChannel.
     */
    private ReadableContainer tsdpOutputContainer = null;
    // StatXML, it contains the entire VarList.
    private StatXMLParser statXMLParser = null;

    /**
     * Parsed TSDPOutput, later passed to ParametersParser when the settings are built.
     */
    private TSDPOutput tsdpOutput = null;

    /**
     * Created up front and filled in place by fromJSON rather than replaced.
     */
    private TargetPredictorGraph targetPredictGraph = new TargetPredictorGraph();

    /*
     * (non-Javadoc)
     *
     * @see com.qualara.analyticframework.componentapi.AnalyticComponent#cancel()
     */
    @Override
    public void cancel() {
    }

    /*
     * (non-Javadoc)
     *
     * @see com.qualara.analyticframework.componentapi.AnalyticComponent#getDescriptor()
     */
    @Override
    public ComponentDescriptor getDescriptor() {
        // Builds a new descriptor on each call, using the score parameter table, not the modeling
        // one.
        return new ACComponentDescriptor(
                "tcm",
                "tcm_score_prescore", "tcm score pre-score component",
                TCMScoreSupportedParameters.getSupportedParameters());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.qualara.analyticframework.componentapi.AnalyticComponent#init(com.qualara.analyticframework.componentapi.ComponentContext,
     * com.qualara.analyticframework.api.parameters.Parameters)
     */
    @Override
    public void init(ComponentContext context, Parameters parameters) {
        // Only stores its arguments; the parameters are parsed later in getRecordChannels, once
        // the input containers are known.
        this.context = context;
        this.parameters = parameters;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        // Walks every channel and every container in it. Containers whose mime-type attribute is
        // not the PMML XML type are opened and closed without being read.
        Traversable<ContainerChannel> containers = inputContainers.build();

        while (containers.hasNext()) {
            ContainerChannel containerChannel = containers.next();

            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Container channel name: " + containerChannel.getName());
            }

            ContainerIterator it = containerChannel.getContainerIterator();

            while (it.hasNext()) {
                ReadableContainer readCont = it.next();
                // The container is opened before its metadata and entries are read. The finally
                // block further down closes it even when parsing throws.
                readCont.open();
                try {

                // check the container based the mime type
                MetaData metaData = readCont.getMetaData();
                String mimeType = metaData.getAttribute("mime-type");

                if (mimeType.equals(MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType())) {
                    // The three entries are read in a fixed order: StatXML, graph, then
                    // TSDPOutput. A null data stream for any of them aborts with an ACException.
                    InputStream statXMLStream = readCont.getEntry("StatXML.xml").getData();
                    if (statXMLStream == null) {
                        throw new ACException(ACMessages.XML_PARSE_ERROR);
                    }

                    // parse the StatXML
                    try {
                        // The parser consumes the stream in its constructor, and the finally block
                        // closes the stream whether or not parsing succeeds.
                        this.statXMLParser = new StatXMLParser(statXMLStream);
                    } finally {
                        IOUtils.close(statXMLStream);
                    }

                    InputStream tcmGraph = readCont.getEntry("TCMGraph.json").getData();
                    if (tcmGraph == null) {
                        throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                    }

                    try {
                        this.targetPredictGraph.fromJSON(tcmGraph);
                    } finally {
                        IOUtils.close(tcmGraph);
                    }

                    InputStream tsdpOutputInstream = readCont.getEntry("TSDPOutput.json").getData();
                    if (tsdpOutputInstream == null) {
                        throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                    }

                    try {
                        // This parse consumes and closes the first TSDPOutput.json stream. That is
                        // why the copy below fetches the entry a second time.
                        this.tsdpOutput = new TSDPOutput(tsdpOutputInstream, false);
                    } finally {
                        IOUtils.close(tsdpOutputInstream);
                    }

                    // copy the TSDPOutput.json entry of the input ReadableContainer
                    // into a newly created JSON container.
                    try {
                        // The new container and its single entry are both tagged with the data-bin
                        // mime type.
                        WritableContainer writableContainer = context.getContainerService().buildContainer(
                                "JSON",
                                new MetaData(new Tuple2("mime-type",
                                        MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType())));

                        writableContainer.open();
                        OutputStream os = writableContainer.createEntry(new ContainerEntry(
                                "TSDPOutput.json",
                                new MetaData(new Tuple2("mime-type",
                                        MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType()))));

                        // The copy buffer holds 20 KB (20480 bytes). Bytes are moved in chunks
                        // until read stops returning a positive count.
                        byte[] buffer = new byte[1024 * 20];

                        int len = 0;
                        InputStream is = readCont.getEntry("TSDPOutput.json").getData();
                        try {
                            while ((len = is.read(buffer)) > 0) {
                                os.write(buffer, 0, len);
                            }

                            // The streams are closed here once the copy succeeds. The finally
                            // block closes them again so they are also released if the copy throws
                            // partway.
                            is.close();
                            os.close();
                        } finally {
                            IOUtils.close(is);
                            IOUtils.close(os);

                            // The writable container is closed before asReadableContainer is
                            // called on it.
                            writableContainer.close();
                        }

                        // When several PMML containers arrive, each one overwrites this field and
                        // the parsed fields, so the last one wins.
                        this.tsdpOutputContainer = writableContainer.asReadableContainer();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                } finally {
                    IOUtils.close(readCont);
                }
            }
        }
    }

    /**
     * The record channels are ignored, because everything the pre-score needs comes from the
     * containers.
     */
    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // no need to do anything for the input data channels.
    }

    @Override
    public void release() {
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // The settings must exist before the data models below are built, because both helpers
        // read this.settings. The StatXML VarList fills both VarList arguments.
        this.settings = ParametersParser.createSettings(this.parameters,
                this.tsdpOutput,
                this.statXMLParser.getVarList(),
                this.statXMLParser.getVarList(),
                this.targetPredictGraph);

        // The input-data channel is listed first and the pre-score output channel second, in that
        // order.
        DataModel inputDataModel = getInputDataModel();
        DataModel outputDataModel = getOutputDataModel();

        return AFUtils.toTraversable(
                createRecordChannel("preScoreInputRecordChannel", inputDataModel),
                createRecordChannel("preScoreOutputRecordChannel", outputDataModel));
    }

    /*
     * Pre-Score output node has 2 record channels. First channel holds the input data that will be fed to the
     * scoring component. The second record channel has the output of pre-score component.
     */
    private DataModel getInputDataModel() {
        // create the VarList for scoring operation
        VarList orgVarList = this.statXMLParser.getVarList();

        // Collects the distinct metric codes, taken from the last element of each dimMetricValue
        // array, keeping them in order of first appearance. Example: a target whose predictors
        // have [3,1], [4,1] and [2,7] yields [1, 7].
        List<Integer> metricValueList = new ArrayList<Integer>();
        List<String> targetNameList = TCMScoreUtils.getEntryNameList(
                this.targetPredictGraph, this.settings, this.settings.getForecastSpan(), 1);

        for (String target : targetNameList) {
            // For a target, the metrics come from its predictor series. Any other entry
            // contributes its own metric.
            if (this.targetPredictGraph.isTarget(target)) {
                Set<String> predictors = this.targetPredictGraph.getSeriesSet(
                        this.targetPredictGraph.getPredictorIndexSet(target));

                for (String predictor : predictors) {
                    int[] predictDimMetricValue = TCMScoreUtils.getFieldIDFromStr(predictor).getDimMetricValue();
                    if (!metricValueList.contains(predictDimMetricValue[predictDimMetricValue.length - 1])) {
                        metricValueList.add(predictDimMetricValue[predictDimMetricValue.length - 1]);
                    }
                }
            } else {
                int[] predictDimMetricValue = TCMScoreUtils.getFieldIDFromStr(target).getDimMetricValue();
                if (!metricValueList.contains(predictDimMetricValue[predictDimMetricValue.length - 1])) {
                    metricValueList.add(predictDimMetricValue[predictDimMetricValue.length - 1]);
                }
            }
        }

        // create the score input DataModel
        VarList scoreInputVarList = TCMScoreUtils.createScoreInputVarList(this.settings, orgVarList, metricValueList);
        // The score-input VarList keeps only the metrics collected above before it is turned into
        // a DataModel.
        OutDataModelHelper outDMHelper = new OutDataModelHelper();
        outDMHelper.buildOutputDataModel(this.settings, scoreInputVarList);

        return outDMHelper.getOutputDataModel();
    }

    /**
     * The output schema is derived from the full StatXML VarList through createOutputVarList.
     */
    private DataModel getOutputDataModel() {
        // create output VarList
        VarList outputVarList = TCMScoreUtils.createOutputVarList(this.settings, this.statXMLParser.getVarList());
        // create output DataModel
        OutDataModelHelper outDMHelper = new OutDataModelHelper();
        outDMHelper.buildOutputDataModel(this.settings, outputVarList);

        return outDMHelper.getOutputDataModel();
    }

    /**
     * Each channel declares a data model but hasNext always returns false, so downstream sees the
     * schema with zero records.
     */
    private RecordChannel createRecordChannel(final String channelName, final DataModel dataModel) {
        return new RecordChannel() {
            @Override
            public String getName() {
                return channelName;
            }

            @Override
            public RecordIterator getRecordIterator() {
                return new RecordIterator() {
                    @Override
                    public boolean hasNext() {
                        return false;
                    }

                    @Override
                    public Record next() {
                        return null;
                    }

                    public float getProgress() {
                        return 0;
                    }
                };
            }

            @Override
            public DataModel getDataModel() {
                return dataModel;
            }
        };
    }

    @Override
    public ContainerChannel getContainerChannel() {
        // Passes on the container copied in setInputContainers; it is null if no PMML container
        // was seen.
        return createContainerChannel(this.tsdpOutputContainer);
    }

    /**
     * Every getContainerIterator call builds a new one-element list, so each iteration restarts
     * and yields the same container once.
     */
    private ContainerChannel createContainerChannel(final ReadableContainer container) {
        return new ContainerChannel() {
            @Override
            public String getName() {
                return "tsdpInputConatainerChannel";
            }

            @Override
            public ContainerIterator getContainerIterator() {
                List<ReadableContainer> contanerList = new ArrayList<ReadableContainer>(1);
                contanerList.add(container);

                final Iterator<ReadableContainer> iter = contanerList.iterator();

                return new ContainerIterator() {
                    @Override
                    public boolean hasNext() {
                        return iter.hasNext();
                    }

                    @Override
                    public ReadableContainer next() {
                        return iter.next();
                    }

                    public float getProgress() {
                        return 0;
                    }
                };
            }
        };
    }
}
