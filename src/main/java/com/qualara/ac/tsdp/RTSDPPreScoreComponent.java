package com.qualara.ac.tsdp;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.score.parameter.TCMScoreSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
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
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datarecord.Record;
import com.qualara.utilities.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Reverse time-series data preparation for the pre-score step of a model built on TSDP output
 * (the TCM model runs it once for its score input and once for its score output data model).
 * <p>
 * The input record channel is in the series layout that TSDP writes and the TCM score works on:
 * one record per series, holding the dimension fields, the metric field (one category per metric,
 * e.g. "Sales", "Sales_predicted", "Sales_LCI") and the values field (a list of reals, one
 * element per time point from the start time of the TSDP output on). The single output record
 * channel "rtsdpPreScoreRecordChannel" describes the same data in the flat layout TSDP reads (one
 * record per series and time point): the date/time field (or the cyclic time fields), the
 * dimension fields and one real field per metric category. Field names and the time axis come
 * from TSDPOutput.json, the only entry read from the input container. Like the pre-score channels
 * it is given, it carries the data model only.
 */
public class RTSDPPreScoreComponent implements AnalyticComponent, RecordProducer {

    private static final Logger log = Logger.getLogger(RTSDPPreScoreComponent.class);

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    /** Analytic component context */
    private ComponentContext context = null;

    /** Analytic component parameters */
    private Parameters parameters = null;

    /** The output metadata of the TSDP job, parsed with its date/time convertor. */
    private TSDPOutput tsdpOutput = null;

    /** The raw TSDPOutput.json, for the time field names TSDPOutput does not hand out. */
    private JSONObject tsdpOutputJson = null;

    /** The series-layout input; only the first channel given is used. */
    private RecordChannel inputRecordChannel = null;

    /** Built on the first getRecordChannels call. */
    private DataModel flatDataModel = null;

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor(
                "rtsdp",
                "rtsdp_prescore",
                "rtsdp pre-score component",
                TCMScoreSupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        this.context = context;
        this.parameters = parameters;
    }

    /**
     * Reads TSDPOutput.json from the first container of any channel that holds it. Containers
     * without that entry (and null containers) are skipped.
     */
    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        if (inputContainers == null) {
            return;
        }
        Traversable<ContainerChannel> channels = inputContainers.build();
        while (channels != null && channels.hasNext() && tsdpOutputJson == null) {
            ContainerChannel channel = channels.next();
            if (channel == null) {
                continue;
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Container channel name: " + channel.getName());
            }
            ContainerIterator it = channel.getContainerIterator();
            while (it.hasNext() && tsdpOutputJson == null) {
                ReadableContainer container = it.next();
                if (container != null) {
                    readTSDPOutput(container);
                }
            }
        }
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        if (inputData == null) {
            return;
        }
        Traversable<RecordChannel> channels = inputData.build();
        while (channels != null && channels.hasNext() && inputRecordChannel == null) {
            inputRecordChannel = channels.next();
        }
    }

    @Override
    public void release() {
    }

    @Override
    public void cancel() {
    }

    /**
     * One channel, "rtsdpPreScoreRecordChannel", whose data model is the flat layout of the
     * input data model. Like the pre-score channels it is given, it carries a data model only.
     */
    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        if (tsdpOutput == null) {
            throw new ACException(ACMessages.JSON_NOT_EXISTING);
        }
        if (inputRecordChannel == null || inputRecordChannel.getDataModel() == null) {
            throw new ACException(ACMessages.METADATA_ERROR);
        }
        if (flatDataModel == null) {
            flatDataModel = createFlatDataModel(inputRecordChannel.getDataModel());
        }
        RecordChannel output = new RecordChannel() {
            @Override
            public String getName() {
                return "rtsdpPreScoreRecordChannel";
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

                    @Override
                    public float getProgress() {
                        return 0;
                    }
                };
            }

            @Override
            public DataModel getDataModel() {
                return flatDataModel;
            }
        };
        return AFUtils.toTraversable(output);
    }

    private void readTSDPOutput(ReadableContainer container) {
        byte[] bytes = null;
        container.open();
        try {
            ContainerReadEntry entry = container.getEntry("TSDPOutput.json");
            if (entry == null) {
                return;
            }
            InputStream is = entry.getData();
            if (is == null) {
                return;
            }
            bytes = IOUtils.toRawBytes(is);
        } catch (IOException e) {
            throw new ACException(e, ACMessages.JSON_PARSE_ERROR);
        } finally {
            IOUtils.close(container);
        }
        // Parsed twice from the same bytes: TSDPOutput gives the fields, the storage and the
        // convertor of the time axis, the JSON object the names of the time fields.
        tsdpOutput = new TSDPOutput(new ByteArrayInputStream(bytes), true);
        try {
            tsdpOutputJson = JSONObject.parse(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            throw new ACException(e, ACMessages.JSON_PARSE_ERROR);
        }
    }

    /**
     * The names of the flat time fields: the date/time field for standard intervals, else the
     * cyclic fields less the aggregated trailing levels (the components back2NonStdDateTime
     * gives). The date/time field name is "timeVariable" of the output section or, without it,
     * "dateTimeField" of the settings the TSDP job ran with.
     */
    private List<String> getTimeFieldNames(ConvertorSettings convertorSettings) {
        JSONObject output = getObject(tsdpOutputJson, "output");
        JSONObject settings = getObject(tsdpOutputJson, "settings");
        List<String> names = new ArrayList<String>();
        if (isCyclic(convertorSettings)) {
            List<String> cyclicNames = getNames(settings, "cyclicFieldList");
            if (cyclicNames.isEmpty()) {
                cyclicNames = getNames(output, "timeVariable");
            }
            int count = cyclicNames.size() - convertorSettings.getAggreLevel();
            for (int i = 0; i < count; i++) {
                names.add(cyclicNames.get(i));
            }
        } else {
            names = getNames(output, "timeVariable");
            if (names.isEmpty()) {
                names = getNames(settings, "dateTimeField");
            }
            if (names.size() > 1) {
                names = names.subList(0, 1);
            }
        }
        if (names.isEmpty()) {
            throw new ACException(ACMessages.JSON_PARSE_ERROR);
        }
        return names;
    }

    private static boolean isCyclic(ConvertorSettings convertorSettings) {
        return TimeInterval.isNonStdDateTime(convertorSettings.getTimeInterval());
    }

    private static JSONObject getObject(JSONObject parent, String key) {
        Object obj = (parent == null) ? null : parent.get(key);
        return (obj instanceof JSONObject) ? (JSONObject) obj : null;
    }

    /**
     * A string member gives one name, a list member its non-empty strings; anything else none.
     */
    private static List<String> getNames(JSONObject parent, String key) {
        List<String> names = new ArrayList<String>();
        Object obj = (parent == null) ? null : parent.get(key);
        if (obj instanceof String) {
            if (!((String) obj).isEmpty()) {
                names.add((String) obj);
            }
        } else if (obj instanceof List) {
            for (Object o : (List<?>) obj) {
                if (o instanceof String && !((String) o).isEmpty()) {
                    names.add((String) o);
                }
            }
        }
        return names;
    }

    /**
     * The flat data model of a series-layout data model. Field order: the time field(s), the
     * dimension fields in TSDP order, one real field per metric category in category order, then
     * any other input field in input order (a list field becomes a single-valued field holding the
     * element of its time point).
     */
    private DataModel createFlatDataModel(DataModel inDataModel) {
        final Fields inFields = inDataModel.getFields();

        ConvertorSettings convertorSettings = tsdpOutput.getDateTimeConvertor().getConvertorSettings();
        // Cyclic time components are integers, whatever storage the output names.
        final VariableStorage timeStorage = isCyclic(convertorSettings) ? VariableStorage.Integer
                : tsdpOutput.getDateTimeStorage();
        final List<String> timeNames = getTimeFieldNames(convertorSettings);

        List<String> dimNames = tsdpOutput.getDimFields();
        final int[] dimIndex = new int[dimNames.size()];
        for (int i = 0; i < dimNames.size(); i++) {
            dimIndex[i] = getFieldIndex(inFields, dimNames.get(i));
        }
        int metricIndex = getFieldIndex(inFields, tsdpOutput.getMetricField());
        int valuesIndex = getFieldIndex(inFields, tsdpOutput.getValueField());

        // The metric categories, decoded the way the TCM score encodes them: plain values, or
        // integer codes whose base field holds the original values. Only the metric field is
        // turned into a variable.
        Variable metricVar = VarListHelper.createVarList(
                new DataModel(new Fields(inFields.getField(metricIndex)))).getVar(0);
        if (!metricVar.isCategorical()) {
            throw new ACException(ACMessages.METADATA_VAR_WRONG_MEASURE, metricVar.getName());
        }
        Encoder metricEncoder = metricVar.getEncoder();
        final List<String> metricNames = new ArrayList<String>();
        for (int i = 0; i < metricEncoder.getNumOfCategories(); i++) {
            String name = metricEncoder.decode(i).toString();
            if (!metricNames.contains(name)) {
                metricNames.add(name);
            }
        }

        final List<Integer> others = new ArrayList<Integer>();
        for (int i = 0; i < inFields.getNumberOfFields(); i++) {
            if (i != metricIndex && i != valuesIndex && ACUtils.indexOf(dimIndex, i) < 0) {
                others.add(Integer.valueOf(i));
            }
        }

        final Field valuesField = inFields.getField(valuesIndex);
        return new DataModel() {
            {
                fields = new Fields() {
                    {
                        for (String name : timeNames) {
                            addField(new Field(name, Measure.CONTINUOUS,
                                    VarListHelper.toStorageType(timeStorage), Role.NONE));
                        }
                        for (int index : dimIndex) {
                            addField(inFields.getField(index));
                        }
                        // The metric columns take the role of the values they come from.
                        for (String name : metricNames) {
                            addField(new Field(name, Measure.CONTINUOUS, Storage.REAL, valuesField.getRole()));
                        }
                        for (Integer index : others) {
                            addField(toSingleValued(inFields.getField(index.intValue())));
                        }
                    }
                };
            }
        };
    }

    private static int getFieldIndex(Fields fields, String name) {
        Integer pos = fields.getFieldPos(name);
        if (pos == null) {
            throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, name);
        }
        return pos.intValue();
    }

    /**
     * The field itself, or for a list field a copy holding one element.
     */
    private static Field toSingleValued(Field field) {
        if (field.getStructure() != Structure.LIST) {
            return field;
        }
        return new Field(field) {
            {
                structure = Structure.PRIMITIVE;
                depth = 0;
                elementCount = null;
            }
        };
    }
}
