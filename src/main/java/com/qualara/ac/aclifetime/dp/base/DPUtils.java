package com.qualara.ac.aclifetime.dp.base;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.aclifetime.dp.enums.MissingTreatment;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector;
import com.qualara.ac.aclifetime.i18n.DPMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.componentapi.expectedparams.AnyStructParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Helpers of the lifetime data preparation: reading settings values, encoding group, strata and
 * predictor values, and writing the pieces the data preparation results hold.
 */
public class DPUtils {

    /**
     * Orders values numerically when both are numbers (so 1 and 1.0 are equal), otherwise by their
     * text; null and null values come first.
     */
    public static int compareTo(DataVal val1, DataVal val2) {
        boolean null1 = val1 == null || val1.isNull() || val1.getUnderlyingValue() == null;
        boolean null2 = val2 == null || val2.isNull() || val2.getUnderlyingValue() == null;
        if (null1 || null2) {
            return null1 == null2 ? 0 : (null1 ? -1 : 1);
        }
        Object o1 = val1.getUnderlyingValue();
        Object o2 = val2.getUnderlyingValue();
        if (o1 instanceof Number && o2 instanceof Number) {
            return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
        }
        return o1.toString().compareTo(o2.toString());
    }

    /**
     * Adds the supported parameters of the status definitions: definedStatus, a structure of status
     * names (Failure, RightCensored, LeftCensored, IntervalCensored) each holding points, a range
     * (from, to) or a rangeset, and defaultStatus, the status of values no definition covers.
     */
    public static void setupDefinedStatusParam(ExpectParamGenerator generator) {
        generator.addExpectParam(new ExpectParam("definedStatus", new AnyStructParam(), true));
        generator.addStringParam("defaultStatus", "");
    }

    /**
     * The structure value of a parameter; a parameter that is absent or has no value is an error.
     */
    public static StructParamValue getStructParameterValue(Parameters parameters, String name) {
        Parameter parameter = parameters == null ? null : parameters.getParameter(name);
        if (parameter == null || !parameter.hasValue()) {
            throw new ACException(DPMessages.MISSING_DEFINITION, name);
        }
        if (!(parameter.getValue() instanceof StructParamValue)) {
            throw new ACException(DPMessages.UNSUPPORT_SETTING, String.valueOf(parameter.getValue().getRawValue()), name);
        }
        return parameter.getValueAs(StructParamValue.class);
    }

    /**
     * The number a parameter holds (a number or a numeric text). With positive set, only values
     * above zero are accepted. A real parameter left at its declared default NaN (maxTime,
     * timeStep) is not given: NaN is returned, as verifyBinning reads it.
     */
    public static Double getDoubleFromParameter(Parameter parameter, boolean positive, String name, String parent) {
        if (parameter == null || !parameter.hasValue()) {
            throw new ACException(DPMessages.EMPTY_VALUE, name);
        }
        Object raw = parameter.getValue().getRawValue();
        if (raw instanceof Double && ((Double) raw).isNaN()) {
            return Double.NaN;
        }
        return toDouble(parameter.getValue(), positive, name, parent, null, -1);
    }

    /**
     * As getDoubleFromParameter, for a value of a list. A text value of a string status field is
     * the code its encoder gives it, the code the status values of the records get.
     */
    public static Double getDoubleFromValue(ParamValue value, boolean positive, String name, String parent,
            VarList varList, int fieldIndex) {
        return toDouble(value, positive, name, parent, varList, fieldIndex);
    }

    public static Integer getIntegerFromParameter(Parameter parameter, boolean positive, String name, String parent) {
        Double value = getDoubleFromParameter(parameter, positive, name, parent);
        if (value != Math.rint(value)) {
            throw new ACException(DPMessages.INVALID_SETTING_IN, value, name);
        }
        return value.intValue();
    }

    /**
     * The numbers of a list parameter, or null when the list is empty.
     */
    public static List<Double> getDoubleListFromParameter(Parameter parameter, boolean positive, String name,
            String parent) {
        if (parameter == null || !parameter.hasValue()) {
            return null;
        }
        if (!(parameter.getValue() instanceof ListParamValue)) {
            throw new ACException(DPMessages.INVALID_SETTING_IN, String.valueOf(parameter.getValue().getRawValue()), name);
        }
        List<Double> result = new ArrayList<Double>();
        for (ParamValue value : parameter.getValueAs(ListParamValue.class)) {
            result.add(toDouble(value, positive, name, parent, null, -1));
        }
        return result.isEmpty() ? null : result;
    }

    private static Double toDouble(ParamValue value, boolean positive, String name, String parent, VarList varList,
            int fieldIndex) {
        Object raw = value == null ? null : value.getRawValue();
        Double result = null;
        if (raw instanceof Number) {
            result = ((Number) raw).doubleValue();
        } else if (raw != null) {
            String text = raw.toString().trim();
            if (varList != null && fieldIndex >= 0 && varList.getVar(fieldIndex).isCategorical()
                    && !varList.getVar(fieldIndex).isNumeric()) {
                Encoder encoder = varList.getVar(fieldIndex).getEncoder();
                double code = encoder == null ? MissingValue.getMissing() : encoder.encode(new StringVal(text));
                if (!MissingValue.isMissing(code)) {
                    result = code;
                }
            } else {
                try {
                    result = Double.valueOf(text);
                } catch (NumberFormatException e) {
                    result = null;
                }
            }
        }
        if (result == null || result.isNaN()) {
            throw new ACException(DPMessages.INVALID_SETTING_IN, String.valueOf(raw),
                    parent == null || parent.isEmpty() ? name : parent + "." + name);
        }
        if (positive && !(result > 0)) {
            throw new ACException(DPMessages.INVALID_SETTING_RANGE, result, name, "(0, +inf)");
        }
        return result;
    }

    /**
     * Position of value in array, or -1.
     */
    public static int getIndexOfArray(int[] array, int value) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] == value) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Reads the fields at indexes into values (when not null) and their codes into encoded. A
     * missing value drops the record (false) under DISCARD; under TREATASNEW it is kept as a
     * category of its own, a null value with a missing code.
     */
    public static boolean getValuesByIndexes(ArrayList<DataVal> values, ArrayList<Double> encoded, Record record,
            int[] indexes, Encoder[] encoders, MissingTreatment treatment) {
        if (values != null) {
            values.clear();
        }
        if (encoded != null) {
            encoded.clear();
        }
        if (indexes == null) {
            return true;
        }
        for (int i = 0; i < indexes.length; i++) {
            DataVal value = record.getField(indexes[i]);
            double code = MissingValue.getMissing();
            boolean missing = value == null || value.isNull() || value.getUnderlyingValue() == null;
            if (!missing) {
                code = encoders[i].encode(value);
                missing = MissingValue.isMissing(code) || encoders[i].isMissingValue(value);
            }
            if (missing) {
                if (treatment != MissingTreatment.TREATASNEW) {
                    return false;
                }
                value = null;
                code = MissingValue.getMissing();
            }
            if (values != null) {
                values.add(value);
            }
            if (encoded != null) {
                encoded.add(code);
            }
        }
        return true;
    }

    /**
     * Whether the parameters name a subject field, which makes the data recurrent events.
     */
    public static boolean isRecurrent(Parameters parameters) {
        Parameter parameter = parameters == null ? null : parameters.getParameter("subjectField");
        if (parameter == null || !parameter.hasValue() || !(parameter.getValue() instanceof StringParamValue)) {
            return false;
        }
        String field = parameter.getValueAs(StringParamValue.class).getValue();
        return field != null && !field.isEmpty();
    }

    /**
     * The index of each value list; null for null.
     */
    public static Map<Integer, ArrayList<DataVal>> swapKeyAndValue(Map<ArrayList<DataVal>, Integer> map) {
        if (map == null) {
            return null;
        }
        Map<Integer, ArrayList<DataVal>> result = new TreeMap<Integer, ArrayList<DataVal>>();
        for (Map.Entry<ArrayList<DataVal>, Integer> entry : map.entrySet()) {
            result.put(entry.getValue(), entry.getKey());
        }
        return result;
    }

    /**
     * Adds other into sum, element by element, and returns sum; when sum is null, a copy of
     * other.
     */
    public static double[] sum(double[] sum, double[] other) {
        if (sum == null) {
            return other == null ? null : other.clone();
        }
        if (other != null) {
            for (int i = 0; i < sum.length && i < other.length; i++) {
                sum[i] += other[i];
            }
        }
        return sum;
    }

    public static void writeDoubleTreeSet(TreeSet<Double> set, DataOutput out) throws IOException {
        out.writeInt(set == null ? -1 : set.size());
        if (set != null) {
            for (Double value : set) {
                out.writeDouble(value);
            }
        }
    }

    public static TreeSet<Double> readDoubleTreeSet(DataInput in) throws IOException {
        int size = in.readInt();
        if (size < 0) {
            return null;
        }
        TreeSet<Double> set = new TreeSet<Double>();
        for (int i = 0; i < size; i++) {
            set.add(in.readDouble());
        }
        return set;
    }

    public static double[] treeSetToArray(TreeSet<Double> set) {
        double[] result = new double[set == null ? 0 : set.size()];
        int i = 0;
        if (set != null) {
            for (Iterator<Double> it = set.iterator(); it.hasNext();) {
                result[i++] = it.next();
            }
        }
        return result;
    }

    /**
     * Writes a time points collector, whose class name the caller writes before it.
     */
    public static void writeObject(String className, TimePointsCollector collector, DataOutput out)
            throws IOException {
        out.writeBoolean(className != null && collector != null);
        if (className != null && collector != null) {
            collector.writeObject(out);
        }
    }

    /**
     * Reads a time points collector written by writeObject, creating it from its class name.
     */
    public static TimePointsCollector readObject(String className, DataInput in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        try {
            TimePointsCollector collector = (TimePointsCollector) Class.forName(className).getDeclaredConstructor()
                    .newInstance();
            collector.readObject(in);
            return collector;
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create the time points collector " + className, e);
        }
    }
}
