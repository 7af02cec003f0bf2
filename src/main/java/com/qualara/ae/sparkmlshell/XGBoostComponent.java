/*
 * init stores the parameters and setInputData picks the input channel; both must happen before a
 * container iterator is requested, because that request triggers build(). build runs once per
 * instance and reuses its containers afterwards. Inside build, all input records are gathered on
 * the driver and turned into a Spark RDD. The RDD then passes through the missing-values handler
 * and is collected back to the driver. Encoding, single-threaded XGBoost training and file writing
 * then run locally in a new temp directory.
 */
package com.qualara.ae.sparkmlshell;

import com.qualara.ae.mapreduce.common.input.rec.RecordKeyWritable;
import com.qualara.ae.spark.SparkJobRunner;
import com.qualara.ae.sparkmlshell.description.XGBoostDescBuilder;
import com.qualara.ae.sparkmlshell.encoder.Encoder;
import com.qualara.ae.sparkmlshell.encoder.EncodersReadWrite;
import com.qualara.ae.sparkmlshell.i18n.Messages;
import com.qualara.ae.sparkmlshell.missingvalues.MissingValuesHandler;
import com.qualara.ae.sparkmlshell.missingvalues.MissingValuesHandlersSelector;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Measure;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.path.Path;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import ml.dmlc.xgboost4j.java.DMatrix;
import ml.dmlc.xgboost4j.java.XGBoost;
import ml.dmlc.xgboost4j.java.XGBoostError;
import ml.dmlc.xgboost4j.scala.Booster;
import ml.dmlc.xgboost4j.scala.spark.XGBoostModel;

import org.apache.spark.api.java.JavaPairRDD;

import scala.Tuple2;

/**
 * The Spark ML shell's XGBoost build (sparkml/xgboost_): on the engine's Spark application the
 * input records become an RDD, records missing a value of the target or an input are handled as
 * "missingValues" says (delete, the default, or none), categorical inputs (string fields) are
 * encoded by their sorted values (the encoders are kept as Parquet beside the model), and an
 * XGBoost model ("rounds" trees of at most "maxDepth" levels, "objective") is built on the rows.
 * Its output containers: xgboost (the model folder: booster and encoders) and
 * xgboost_description (model.json: the trees as JSON).
 */
public class XGBoostComponent implements AnalyticComponent, ContainerProducer {

    /**
     * Module and component ids that the descriptor reports.
     */
    static final String MODULE_ID = "sparkml";
    static final String COMPONENT_ID = "xgboost_";

    /**
     * Set by init. string(), number() and build() read it, so init must run first.
     */
    private Parameters parameters;
    private RecordChannel input;
    /**
     * Null until the first build; after that, every iterator returns this same list.
     */
    private List<ReadableContainer> containers;

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ComponentDescriptor() {
            public String getDescription() {
                return "Builds an XGBoost model on Spark";
            }

            public String getVendor() {
                return "examplecorp";
            }

            public String getCopyright() {
                return null;
            }

            public String getVersion() {
                return "0.1";
            }

            // When a parameter is absent the code falls back to its own defaults: objective
            // "reg:squarederror", rounds 10, maxDepth 3, eta 0.3, and the default missing-values
            // handler.
            public Parameters getSupportedParameters() {
                return new Parameters(new ExpectParam("target", new ExpectStringParam()),
                        new ExpectParam("inputs", new ExpectListParam(new ExpectStringParam())),
                        new ExpectParam("missingValues", new ExpectStringParam(), true),
                        new ExpectParam("objective", new ExpectStringParam(), true),
                        new ExpectParam("rounds", new ExpectIntParam(), true),
                        new ExpectParam("maxDepth", new ExpectIntParam(), true),
                        new ExpectParam("eta", new ExpectRealParam(), true));
            }

            public String getComponentId() {
                return COMPONENT_ID;
            }

            public String getModuleId() {
                return MODULE_ID;
            }
        };
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Custom record channels are filtered out and only the first remaining channel is used. If
        // none is left, input stays null, and build needs an input.
        Traversable<RecordChannel> it = inputData == null ? null : AFUtils.filterOutCustomRecordChannels(inputData);
        input = it != null && it.hasNext() ? it.next() : null;
    }

    private String string(String name, String dflt) {
        Parameter p = parameters.getParameter(name);
        // Returns dflt when the parameter is absent or its value is not a string; for example, an
        // unset "objective" gives "reg:squarederror" in train.
        return p == null || !(p.getValue() instanceof StringParamValue) ? dflt : ((StringParamValue) p.getValue()).getValue();
    }

    /**
     * An int value is tried before a real one. A missing parameter, another type or a null value
     * falls back to dflt. Callers take intValue or doubleValue, so a real maxDepth of 4.7 would
     * become 4.
     */
    private Number number(String name, Number dflt) {
        Parameter p = parameters.getParameter(name);
        if (p != null && p.getValue() instanceof IntParamValue && ((IntParamValue) p.getValue()).getValue() != null)
            return ((IntParamValue) p.getValue()).getValue();
        if (p != null && p.getValue() instanceof RealParamValue && ((RealParamValue) p.getValue()).getValue() != null)
            return ((RealParamValue) p.getValue()).getValue();
        return dflt;
    }

    /**
     * Builds the model and its containers.
     */
    private synchronized List<ReadableContainer> build() {
        // Together with synchronized, this check makes the model build at most once per component,
        // even when several iterators are requested at once.
        if (containers != null)
            return containers;
        DataModel model = input.getDataModel();
        // Throws NO_SUCH_FIELD when "target" is unset or names no field of the input's data model.
        int target = position(model, string("target", null));
        List<Integer> inputs = new ArrayList<Integer>();
        // "inputs" is read with no check that it is present, so it must be supplied. Each name in
        // it must be a field of the data model.
        for (ParamValue v : (ListParamValue) parameters.getParameter("inputs").getValue())
            inputs.add(position(model, ((StringParamValue) v).getValue()));
        int[] inputIndex = new int[inputs.size()];
        for (int i = 0; i < inputIndex.length; i++)
            inputIndex[i] = inputs.get(i);

        List<Tuple2<Binary, Binary>> rows = new ArrayList<Tuple2<Binary, Binary>>();
        RecordIterator it = input.getRecordIterator();
        // n numbers records from 0 in read order and becomes the row key. Null records are skipped
        // but still use up a number.
        for (long n = 0; it.hasNext(); n++) {
            Record r = it.next();
            if (r != null)
                rows.add(new Tuple2<Binary, Binary>(new RecordKeyWritable(n, null), new BinRecord(copy(r))));
        }
        // The rows go to the engine's shared Spark context. The whole input is held in this list
        // on the driver first.
        JavaPairRDD<Binary, Binary> rdd = SparkJobRunner.getSparkContext().parallelizePairs(rows);
        String handling = string("missingValues", null);
        // When "missingValues" is absent the default handler is used. An unknown name yields null
        // from select, which is reported as NO_SUCH_MISSING_VALUES_HANDLING.
        MissingValuesHandler handler = handling == null ? MissingValuesHandlersSelector.getDefaultHandler()
                : MissingValuesHandlersSelector.select(handling);
        if (handler == null)
            throw new LocException(Messages.NO_SUCH_MISSING_VALUES_HANDLING, handling);
        // The handler receives the target and input positions. collect brings the kept rows back
        // to the driver, where encoding and training run.
        List<Tuple2<Binary, Binary>> kept = handler.transform(rdd, model, new int[] { target }, inputIndex).collect();

        try {
            // All output goes under a new temp directory: "model" holds booster.json and encoders,
            // "description" holds model.json, and "containers" is passed to each container.
            File folder = Files.createTempDirectory("xgboost").toFile();
            Path modelPath = new Path(new File(folder, "model").getAbsolutePath());
            new File(modelPath.asString()).mkdirs();
            List<Encoder> encoders = new ArrayList<Encoder>();
            // Only inputs stored as strings get an encoder. It is built from the values in the
            // kept rows, not the whole input.
            for (int at : inputIndex)
                if (model.getFields().getField(at).getStorage() == com.qualara.datamodel.Storage.STRING)
                    encoders.add(encoder(at, model, kept));
            Path encodersPath = modelPath.appendPart("encoders");
            // The encoders are written and then read back, and the read copies, keyed by field
            // position, are the ones used in training. Training therefore encodes exactly as the
            // saved encoders will.
            if (!encoders.isEmpty())
                EncodersReadWrite.write(encoders, encodersPath);
            Map<Integer, Encoder> byPos = new HashMap<Integer, Encoder>();
            List<Encoder> read = encoders.isEmpty() ? null : EncodersReadWrite.read(encodersPath);
            for (Encoder e : read == null ? new ArrayList<Encoder>() : read)
                byPos.put(e.getPos(), e);

            Booster booster = train(kept, target, inputIndex, byPos);
            String description;
            try {
                // The booster is saved and described before the finally block disposes it.
                // Disposing frees its native resources, so the booster must not be used
                // afterwards.
                booster.saveModel(modelPath.appendPart("booster.json").asString());
                description = new XGBoostDescBuilder().buildModel(new XGBoostModel(booster));
            } finally {
                booster.dispose();
            }
            Path descPath = new Path(new File(folder, "description").getAbsolutePath());
            new File(descPath.asString()).mkdirs();
            Files.write(new File(descPath.asString(), "model.json").toPath(), description.getBytes(StandardCharsets.UTF_8));
            Path temp = new Path(new File(folder, "containers").getAbsolutePath());
            new File(temp.asString()).mkdirs();
            containers = new ArrayList<ReadableContainer>();
            containers.add(MLlibResultContainer.createBinContainer("xgboost", modelPath, "xgboost").persistent(temp));
            containers.add(MLlibResultContainer.createTextContainer("xgboost", descPath, "xgboost_description").persistent(temp));
            return containers;
        } catch (IOException e) {
            // I/O failures are rethrown unchecked; XGBoost errors become an IllegalStateException
            // whose message starts with the component's name.
            throw new UncheckedIOException(e);
        } catch (XGBoostError e) {
            throw new IllegalStateException("sparkml/xgboost_: " + e.getMessage(), e);
        }
    }

    private static int position(DataModel model, String name) {
        // A null name and an unknown field both end in NO_SUCH_FIELD. For fields [age, city],
        // "city" gives 1.
        Integer pos = name == null ? null : model.getFields().getFieldPos(name);
        if (pos == null)
            throw new LocException(Messages.NO_SUCH_FIELD, name);
        return pos;
    }

    /**
     * The values of the field in the rows, sorted; ordered when the field's measure is ordinal.
     */
    private static Encoder encoder(int at, DataModel model, List<Tuple2<Binary, Binary>> rows) {
        // The TreeSet keeps each value once, in natural string order: values "b", "a", "b" give
        // the array [a, b]. A null underlying value shows up as "null".
        TreeSet<String> values = new TreeSet<String>();
        for (Tuple2<Binary, Binary> row : rows)
            values.add(String.valueOf(((Record) row._2()).getField(at).getUnderlyingValue()));
        // The ordinal flag is true only when the field's measure is ORDINAL.
        return new Encoder(at, values.toArray(new String[0]), model.getFields().getField(at).getMeasure() == Measure.ORDINAL);
    }

    private Booster train(List<Tuple2<Binary, Binary>> rows, int target, int[] inputs, Map<Integer, Encoder> encoders) throws XGBoostError {
        // The matrix is dense and row-major: row r, input i sits at r * inputs.length + i. With 3
        // inputs, row 2's second input is at index 7.
        float[] data = new float[rows.size() * inputs.length];
        float[] labels = new float[rows.size()];
        for (int r = 0; r < rows.size(); r++) {
            Record record = (Record) rows.get(r)._2();
            // The target is never encoded, so a non-numeric or null target becomes a NaN label.
            labels[r] = value(record.getField(target), null);
            for (int i = 0; i < inputs.length; i++)
                data[r * inputs.length + i] = value(record.getField(inputs[i]), encoders.get(inputs[i]));
        }
        // Float.NaN marks missing cells, matching what value() returns for nulls and non-numbers.
        DMatrix matrix = new DMatrix(data, rows.size(), inputs.length, Float.NaN);
        try {
            matrix.setLabel(labels);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("objective", string("objective", "reg:squarederror"));
            params.put("max_depth", number("maxDepth", 3).intValue());
            params.put("eta", number("eta", 0.3).doubleValue());
            // Training runs on the driver with one thread and seed 0.
            params.put("nthread", 1);
            params.put("seed", 0);
            // Runs "rounds" boosting rounds (10 by default) with no watch sets.
            return new Booster(XGBoost.train(matrix, params, number("rounds", 10).intValue(), new HashMap<String, DMatrix>(), null, null));
        } finally {
            // The matrix is freed whether training returns or throws.
            matrix.dispose();
        }
    }

    private static float value(DataVal v, Encoder encoder) {
        // Null values become NaN, the missing marker given to DMatrix.
        if (v == null || v.isNull())
            return Float.NaN;
        Object u = v.getUnderlyingValue();
        // With an encoder, the value is encoded by its string form. Without one, any value that is
        // not a Number becomes NaN.
        if (encoder != null)
            return encoder.encode(String.valueOf(u));
        return u instanceof Number ? ((Number) u).floatValue() : Float.NaN;
    }

    /**
     * Takes each DataVal now and keeps it in its own array, so the row no longer reads through the
     * source record.
     */
    private static Record copy(Record r) {
        final DataVal[] values = new DataVal[r.getNumFields()];
        for (int i = 0; i < values.length; i++)
            values[i] = r.getField(i);
        return new Record() {
            public DataVal getField(int index) {
                return values[index];
            }

            public int getNumFields() {
                return values.length;
            }
        };
    }

    @Override
    public ContainerChannel getContainerChannel() {
        return new ContainerChannel() {
            public String getName() {
                return "xgboost";
            }

            public ContainerIterator getContainerIterator() {
                // The first call builds the model. Every iterator then walks the same list, and
                // progress is the share already returned: 1 of 2 gives 0.5, and an empty list
                // reports 1.
                final List<ReadableContainer> all = build();
                return new ContainerIterator() {
                    private int next;

                    public boolean hasNext() {
                        return next < all.size();
                    }

                    public ReadableContainer next() {
                        return all.get(next++);
                    }

                    public float getProgress() {
                        return all.isEmpty() ? 1f : (float) next / all.size();
                    }
                };
            }
        };
    }

    /**
     * Does nothing, so the temp directory and its files are left in place.
     */
    @Override
    public void release() {
    }

    @Override
    public void cancel() {
    }
}
