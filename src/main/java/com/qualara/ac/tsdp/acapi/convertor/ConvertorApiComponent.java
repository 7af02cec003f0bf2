/*
 * Turns one input container into a single JSON entry that lists the time points between a start
 * index and an end index. Calls must come in order: init stores the context and parameters, then
 * setInputContainers picks the input channel, resolves the index range through
 * ConvertorApiSettings, and builds the output container at once. getContainerChannel exposes that
 * container. It yields nothing if iterated before setInputContainers has run. For each index the
 * JSON holds the time value, whether the point lies past the observed data, and its offset from
 * the last observation.
 */
package com.qualara.ac.tsdp.acapi.convertor;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.JsonParamConvertor;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.datetime.DateTimeNormalizer;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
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
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.json.JsonWriter;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Convertor API component that writes the requested time points as JSON.
 */
public class ConvertorApiComponent implements AnalyticComponent, ContainerProducer {

    /**
     * Only the first channel handed to setInputContainers is kept here.
     */
    protected ContainerChannel inputContainerChannel;
    protected ComponentContext context;
    /**
     * A mutable copy of the parameters from init; it is read both for validation and when echoing
     * the settings into the JSON.
     */
    protected MutableParameters parameters;
    /**
     * Holds the resolved convertor and the inclusive start and end indices that the JSON writers
     * read.
     */
    protected ConvertorApiSettings settings;
    /**
     * Each buildOutputContainer call adds one container to this list.
     */
    protected List<ReadableContainer> outputs = new ArrayList<ReadableContainer>(1);

    public ConvertorApiComponent() {
    }

    /*
     * (non-Javadoc)
     * @see
     * com.qualara.analyticframework.componentapi.AnalyticComponent#cancel()
     */
    @Override
    public void cancel() {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.qualara.analyticframework.componentapi.componenttype.ContainerProducer
     * #getContainerChannel()
     */
    @Override
    public ContainerChannel getContainerChannel() {
        // The channel wraps the live list, and each getContainerIterator call makes a new
        // iterator, so a container added later shows up in later iterations.
        return asContainerChannel(outputs, "outputContainerChannel");
    }

    /*
     * (non-Javadoc)
     * @see
     * com.qualara.analyticframework.componentapi.AnalyticComponent#getDescriptor()
     */
    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tsdp", "convertor",
                "Convertor component of TSDP engine",
                ConvertorApiSupportedParams.getSupportedParameters());
    }

    /*
     * (non-Javadoc)
     * @see
     * com.qualara.analyticframework.componentapi.AnalyticComponent#init(com.qualara
     * .analyticframework.componentapi.ComponentContext,
     * com.qualara.analyticframework.api.parameters.Parameters)
     */
    @Override
    public void init(ComponentContext context, Parameters parameters) {
        // init must run before setInputContainers, which reads both the context and the
        // parameters.
        this.context = context;
        this.parameters = new MutableParameters(parameters);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.qualara.analyticframework.componentapi.AnalyticComponent#setInputContainers
     * (com.qualara.analyticframework.api.TraversableBuilder)
     */
    @Override
    public void setInputContainers(
            TraversableBuilder<ContainerChannel> inputContainers) {
        // Any channels after the first are ignored; with none, the null check below throws.
        Traversable<ContainerChannel> iter = inputContainers.build();
        if (iter.hasNext()) {
            ContainerChannel channel = iter.next();
            this.inputContainerChannel = channel;
        }
        if (this.inputContainerChannel == null) {
            throw new ACException(ACMessages.JSON_NOT_EXISTING);
        }

        // Parsing can throw ACException for missing or out-of-range times, so no output is built
        // for bad parameters.
        this.settings = new ConvertorApiSettings();
        settings.parseAndValidateParams(this.parameters,
                this.inputContainerChannel);

        // The output is written eagerly here, not when getContainerChannel is called.
        buildOutputContainer();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.qualara.analyticframework.componentapi.AnalyticComponent#setInputData
     * (com.qualara.analyticframework.api.TraversableBuilder)
     */
    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.analyticframework.componentapi.AnalyticComponent#release()
     */
    @Override
    public void release() {
    }

    private void buildOutputContainer() {
        // The same metadata is given to both the container and its one entry.
        MetaData meta = new MetaData(new Tuple2<String, String>("mime-type",
                MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType()));
        WritableContainer writableContainer = this.context
                .getContainerService().buildContainer("JSON", meta);
        // The container is opened before createEntry, which needs it open.
        writableContainer.open();
        OutputStream os = writableContainer.createEntry(new ContainerEntry(
                "TIME_POINTS.json", meta));
        try {
            // The JSON bytes are written as UTF-8.
            Writer writer = new OutputStreamWriter(os, "UTF-8");
            JsonWriter jsonWriter = new JsonWriter(writer, false);

            // The fields from writeJson are wrapped in one top-level object.
            jsonWriter.openObject();
            writeJson(jsonWriter, this.settings);
            jsonWriter.closeObject();
            // Flushing and closing the writer completes the entry stream before the container
            // itself is closed.
            writer.flush();
            writer.close();
            writableContainer.close();
        } catch (Exception e) {
            // Any failure, including from the JSON writers, is rethrown as an internal-error
            // ACException.
            throw new ACException(e, ACMessages.INTERNAL_ERROR);
        } finally {
            // Closing it again after the close above does nothing.
            writableContainer.close();
        }
        // The readable view is added only after a successful write, because an exception skips
        // this line.
        this.outputs.add(writableContainer.asReadableContainer());
    }

    /**
     * example: <json><code>
     * {"settings":{...},"timePoints": [...], 
     * "futureFlags": [true|false], "referIndexFromLastObservation":[...]}
     * </code></json>
     * 
     * @param jsonWriter
     * @param settings
     */
    private void writeJson(JsonWriter jsonWriter, ConvertorApiSettings settings) {

        // The "settings" field repeats the component's parameters, converted to JSON.
        JSONObject jsonSettings = JsonParamConvertor
                .params2Json(this.parameters);
        jsonWriter.field("settings", jsonSettings);

        DateTimeConvertor convertor = settings.getDateTimeConvertor();
        int start = settings.getStartIndex();
        int end = settings.getEndIndex();
        writeJsonTimePoints(jsonWriter, convertor, start, end);
    }

    private void writeJsonTimePoints(JsonWriter jsonWriter,
            DateTimeConvertor convertor, int start, int end) {
        //get time point values based on the input type
        ConvertorSettings convertorSettings = convertor.getConvertorSettings();
        // Standard date-time intervals write one value per point. Other intervals write each point
        // as an array of its cyclic components.
        if (TimeInterval.isStdDateTime(convertorSettings.getTimeInterval())) {
            jsonWriter.field("timePoints");
            jsonWriter.openArray();
            // The range is inclusive, so start 3 and end 5 give three entries.
            for (int i = start; i <= end; i++) {
                jsonWriter.value(convertor.mapIndex2Time(i));
            }
            jsonWriter.closeArray();
        } else {
            // The normalizer converts each mapped time back into its cyclic parts.
            DateTimeNormalizer normalizer = new DateTimeNormalizer(
                    convertorSettings, VariableStorage.Integer); 
            //there is no reason to use other type, because it is integers
            
            jsonWriter.field("timePoints");
            jsonWriter.openArray();
            for (int i = start; i <= end; i++) {
                // Each component comes back as a double and is written truncated to long.
                double[] nonStdTime = normalizer.back2NonStdDateTime(convertor
                        .mapIndex2Time(i));
                jsonWriter.openArray();
                for (double d : nonStdTime) {
                    jsonWriter.value((long) d);
                }
                jsonWriter.closeArray();
            }
            jsonWriter.closeArray();
        }

        //if future time point or not
        jsonWriter.field("futureFlags");
        jsonWriter.openArray();
        for (int i = start; i <= end; i++) {
            // An index equal to or above the observed point count is a future point. With 10
            // points, indices 8 to 11 give false, false, true, true.
            if (i < convertor.getNumOfPoints()) {
                jsonWriter.value(false);
            } else {
                jsonWriter.value(true);
            }
        }
        jsonWriter.closeArray();

        //reference point
        jsonWriter.field("referIndexFromLastObservation");
        jsonWriter.openArray();
        for (int i = start; i <= end; i++) {
            // The offset counts from the last observed index, which is numOfPoints - 1. With 10
            // points, index 8 gives -1, 9 gives 0, and 11 gives 2.
            jsonWriter.value(i - (convertor.getNumOfPoints() - 1));
        }
        jsonWriter.closeArray();
    }

    /**
     * Builds a channel named by name that walks the given list.
     */
    private ContainerChannel asContainerChannel(
            final List<ReadableContainer> outputs, final String name) {
        return new ContainerChannel() {
            @Override
            public ContainerIterator getContainerIterator() {
                return new ContainerIterator() {
                    final Iterator<ReadableContainer> itc = outputs.iterator();

                    // Progress is always reported as complete, because the containers are built
                    // before iteration starts.
                    public float getProgress() {
                        return 1f;
                    }

                    @Override
                    public ReadableContainer next() {
                        // This follows the list iterator, which throws NoSuchElementException when
                        // called past the end.
                        return itc.next();
                    }

                    @Override
                    public boolean hasNext() {
                        return itc.hasNext();
                    }
                };
            }

            public String getName() {
                return name;
            }
        };
    }
}
