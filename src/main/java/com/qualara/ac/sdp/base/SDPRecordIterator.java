/*
 * Wraps a framework RecordIterator and turns each record into two caller-owned numeric arrays,
 * plus per-record lists for the structured fields. The field positions come from the settings'
 * scale and categorical index lists and, for list and map fields, from the data detection result.
 * Each field's encoder in the varList decides which values count as missing or invalid. Callers
 * call hasNext, then next with their arrays, then read the structured getters before the following
 * next, since next clears and refills the same lists.
 */
package com.qualara.ac.sdp.base;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.sdp.datadetection.DataDetectionResult;
import com.qualara.ac.sdp.settings.DataSummarySettings;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads records for the SDP passes as numbers. next fills the value of every continuous field of
 * the settings (its number, or missing) and every categorical field (its category code, or
 * missing) and returns the record's frequency weight (1 without a frequency weight field; a missing
 * weight gives 0). For the structured fields of the data detection result the values of the
 * current record stay available: the numbers of each continuous list field, the category codes of
 * each categorical list field and the element strings of each map field (null when the record has
 * no list there).
 */
public class SDPRecordIterator {

    private final RecordIterator input;
    private final VarList varList;
    /**
     * Positions in the record of the scale fields; entry i fills scaValues[i]. Never null after
     * construction.
     */
    private final List<Integer> scaIndexList;
    private final List<Integer> catIndexList;
    private final int weightIndex;
    private final DataDetectionResult dtResult;
    /**
     * False by default, so categorical values go through encode unless setUseEncodeConst(true) is
     * called before reading.
     */
    private boolean useEncodeConst = false;

    /**
     * One entry per field of dtResult's scale list index list, in that order; an entry is null
     * when the record has no list there.
     */
    private final List<List<Double>> valuesPerConListField = new ArrayList<List<Double>>();
    private final List<List<Double>> doubleValsPerCatListField = new ArrayList<List<Double>>();
    private final List<List<String>> valuesPerMapField = new ArrayList<List<String>>();

    public SDPRecordIterator(DataSummarySettings settings, VarList varList, DataDetectionResult dtResult,
            RecordIterator input) {
        this.input = input;
        this.varList = varList;
        // A null list from the settings becomes empty, so the matching loop in next runs zero
        // times and the caller's array is left as passed.
        this.scaIndexList = settings.getScaIndexList() == null ? new ArrayList<Integer>() : settings.getScaIndexList();
        this.catIndexList = settings.getCatIndexList() == null ? new ArrayList<Integer>() : settings.getCatIndexList();
        // A negative index means there is no frequency weight field, and every record weighs 1.
        this.weightIndex = settings.getFrequencyWeightIndex();
        this.dtResult = dtResult;
    }

    /**
     * Categorical values are encoded with encodeConst (the encoders are not extended by new
     * categories) when set.
     */
    public void setUseEncodeConst(boolean useEncodeConst) {
        this.useEncodeConst = useEncodeConst;
    }

    public boolean hasNext() {
        return input.hasNext();
    }

    public float getProgress() {
        return input.getProgress();
    }

    /**
     * Each array is filled only up to the shorter of its index list and its own length. With scale
     * indexes [4, 7, 9] and a scaValues of length 2, fields 4 and 7 are read and field 9 is
     * skipped; array entries beyond the index list stay untouched.
     */
    public double next(double[] scaValues, double[] catValues) {
        Record record = input.next();
        double weight = 1.0;
        if (weightIndex >= 0) {
            weight = SDPUtils.parseNumericValue(record.getField(weightIndex));
            // A missing weight is returned as 0 instead of as a missing value.
            if (MissingValue.isMissing(weight))
                weight = 0;
        }
        for (int i = 0; i < scaIndexList.size() && i < scaValues.length; i++) {
            int index = scaIndexList.get(i);
            DataVal val = record.getField(index);
            Encoder encoder = varList.getVar(index).getEncoder();
            double value = MissingValue.getMissing();
            // A list-valued field is never parsed as a scalar. Without an encoder, any non-null
            // value is parsed; with one, the value must be neither its missing value nor invalid.
            if (val != null && !val.isNull() && val.getDataType() != DataVal.DataType.LIST
                    && (encoder == null || (!encoder.isMissingValue(val) && encoder.isValidValue(val))))
                value = SDPUtils.parseNumericValue(val);
            scaValues[i] = value;
        }
        for (int i = 0; i < catIndexList.size() && i < catValues.length; i++) {
            int index = catIndexList.get(i);
            DataVal val = record.getField(index);
            Encoder encoder = varList.getVar(index).getEncoder();
            double value = MissingValue.getMissing();
            // Unlike a scale field, a categorical field without an encoder always reads as
            // missing.
            if (val != null && !val.isNull() && val.getDataType() != DataVal.DataType.LIST && encoder != null
                    && !encoder.isMissingValue(val) && encoder.isValidValue(val)) {
                value = useEncodeConst ? encoder.encodeConst(val) : encoder.encode(val);
                // A negative code from the encoder is treated as missing.
                if (value < 0)
                    value = MissingValue.getMissing();
            }
            catValues[i] = value;
        }
        // Runs for every record, so the structured getters describe the record just read.
        readStructuredFields(record);
        return weight;
    }

    private void readStructuredFields(Record record) {
        // The lists are cleared before the dtResult check, so without a detection result the
        // getters return empty lists rather than the previous record's values.
        valuesPerConListField.clear();
        doubleValsPerCatListField.clear();
        valuesPerMapField.clear();
        if (dtResult == null)
            return;
        for (int index : dtResult.getScaListIndexList()) {
            ListVal list = asList(record.getField(index));
            List<Double> values = null;
            if (list != null) {
                values = new ArrayList<Double>(list.size());
                for (DataVal element : list)
                    values.add(element == null || element.isNull() ? MissingValue.getMissing()
                            : SDPUtils.parseNumericValue(element));
            }
            // The null entry for a record without a list is still added, which keeps position i
            // tied to field i of the index list.
            valuesPerConListField.add(values);
        }
        List<Integer> catListIndexList = dtResult.getCatListIndexList();
        for (int k = 0; k < catListIndexList.size(); k++) {
            ListVal list = asList(record.getField(catListIndexList.get(k)));
            List<Double> values = null;
            if (list != null) {
                // The encoder is taken by position k, which pairs valuesPerCatList with
                // catListIndexList; when it is absent, every element code is missing.
                CategoricalEncoder encoder = dtResult.getValuesPerCatList() != null
                        && k < dtResult.getValuesPerCatList().size() ? dtResult.getValuesPerCatList().get(k) : null;
                values = new ArrayList<Double>(list.size());
                for (DataVal element : list) {
                    double code = MissingValue.getMissing();
                    if (element != null && !element.isNull() && encoder != null && !encoder.isMissingValue(element)) {
                        // This path always uses encodeConst, whatever useEncodeConst says, so list
                        // elements never add categories to the detection result's encoders.
                        code = encoder.encodeConst(element);
                        if (code < 0)
                            code = MissingValue.getMissing();
                    }
                    values.add(code);
                }
            }
            doubleValsPerCatListField.add(values);
        }
        for (int index : dtResult.getMapIndexList()) {
            ListVal list = asList(record.getField(index));
            List<String> values = null;
            if (list != null) {
                values = new ArrayList<String>(list.size());
                // Null elements are dropped, so this string list can be shorter than the record's
                // list. The numeric lists instead keep a missing entry for each element.
                for (DataVal element : list)
                    if (element != null && !element.isNull())
                        values.add(element.toString());
            }
            valuesPerMapField.add(values);
        }
    }

    private static ListVal asList(DataVal val) {
        // A null ListVal counts as no list, as does any value that is not a list.
        return val instanceof ListVal && !val.isNull() ? (ListVal) val : null;
    }

    /**
     * The returned lists are the same objects that next clears and refills, so a caller that keeps
     * them past the following next must copy them.
     */
    public List<List<Double>> getValuesPerConListField() {
        return valuesPerConListField;
    }

    public List<List<Double>> getDoubleValsPerCatListField() {
        return doubleValsPerCatListField;
    }

    public List<List<String>> getValuesPerMapField() {
        return valuesPerMapField;
    }
}
