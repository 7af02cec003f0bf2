package com.qualara.ac.descriptives.base;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.descriptives.datasummary.DERecordHelper;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.settings.SelectionStrategySettings;
import com.qualara.ac.descriptives.statistics.univariate.CountStat;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads records for the descriptives passes as numbers: next fills the value of every scale field
 * (its number, or missing) and every categorical field (its category code, or missing) and
 * returns the record's frequency weight. The raw values of the current record stay available
 * (getScaDataList, getCatDataList), and the valid, missing and invalid values of every field are
 * counted on the way (getScaCountStatList, getCatCountStatList, null when there are no such
 * fields); a record whose weight is below 1 counts once as missing.
 */
public class DERecordIterator {

    private final RecordIterator input;
    private final VarList varList;
    private final List<Integer> scaIndexList;
    private final List<Integer> catIndexList;
    private final DERecordHelper recordHelper;
    private boolean useEncodeConst = false;

    private final List<DataVal> scaDataList;
    private final List<DataVal> catDataList;
    private final List<CountStat> scaCountStatList;
    private final List<CountStat> catCountStatList;

    public DERecordIterator(FieldSettings fieldSettings, DEVarList varList, DETransformRecordIterator input) {
        this(input, varList, fieldSettings.getScaIndexList(), fieldSettings.getCatIndexList(),
                new DERecordHelper(fieldSettings, varList));
    }

    /**
     * Selection strategy passes have no frequency weight: every record weighs 1.
     */
    public DERecordIterator(SelectionStrategySettings settings, VarList varList, RecordIterator input) {
        this(input, varList, settings.getScaIndexList(), settings.getCatIndexList(), null);
    }

    private DERecordIterator(RecordIterator input, VarList varList, List<Integer> scaIndexList,
            List<Integer> catIndexList, DERecordHelper recordHelper) {
        this.input = input;
        this.varList = varList;
        this.scaIndexList = scaIndexList == null ? new ArrayList<Integer>() : scaIndexList;
        this.catIndexList = catIndexList == null ? new ArrayList<Integer>() : catIndexList;
        this.recordHelper = recordHelper;
        scaDataList = new ArrayList<DataVal>(this.scaIndexList.size());
        scaCountStatList = new ArrayList<CountStat>(this.scaIndexList.size());
        for (int i = 0; i < this.scaIndexList.size(); i++) {
            scaDataList.add(null);
            scaCountStatList.add(new CountStat());
        }
        catDataList = new ArrayList<DataVal>(this.catIndexList.size());
        catCountStatList = new ArrayList<CountStat>(this.catIndexList.size());
        for (int i = 0; i < this.catIndexList.size(); i++) {
            catDataList.add(null);
            catCountStatList.add(new CountStat());
        }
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
     * Reads the next record into scaValues and catValues (indexed like the scale and categorical
     * field lists) and returns its frequency weight.
     */
    public double next(double[] scaValues, double[] catValues) {
        Record record = input.next();
        double weight = recordHelper == null ? 1.0 : recordHelper.getFrequencyWeight(record);
        for (int i = 0; i < scaIndexList.size(); i++) {
            int index = scaIndexList.get(i);
            DataVal val = record.getField(index);
            scaDataList.set(i, val);
            Encoder encoder = varList.getVar(index).getEncoder();
            double value = MissingValue.getMissing();
            if (weight < 1) {
                scaCountStatList.get(i).updateMissingCount(1);
            } else if (val == null || val.isNull() || val.getDataType() == DataVal.DataType.LIST
                    || (encoder != null && encoder.isMissingValue(val))) {
                scaCountStatList.get(i).updateMissingCount(weight);
            } else if (encoder != null && !encoder.isValidValue(val)) {
                scaCountStatList.get(i).updateInvalidCount(weight);
            } else {
                value = DEUtility.parseNumericValue(val);
                if (MissingValue.isMissing(value))
                    scaCountStatList.get(i).updateMissingCount(weight);
                else
                    scaCountStatList.get(i).updateValidCount(weight);
            }
            scaValues[i] = value;
        }
        for (int i = 0; i < catIndexList.size(); i++) {
            int index = catIndexList.get(i);
            DataVal val = record.getField(index);
            catDataList.set(i, val);
            Encoder encoder = varList.getVar(index).getEncoder();
            double value = MissingValue.getMissing();
            if (weight < 1) {
                catCountStatList.get(i).updateMissingCount(1);
            } else if (val == null || val.isNull() || val.getDataType() == DataVal.DataType.LIST
                    || encoder == null || encoder.isMissingValue(val)) {
                catCountStatList.get(i).updateMissingCount(weight);
            } else if (!encoder.isValidValue(val)) {
                catCountStatList.get(i).updateInvalidCount(weight);
            } else {
                value = useEncodeConst ? encoder.encodeConst(val) : encoder.encode(val);
                catCountStatList.get(i).updateValidCount(weight);
            }
            catValues[i] = value;
        }
        return weight;
    }

    public List<DataVal> getScaDataList() {
        return scaDataList;
    }

    public List<DataVal> getCatDataList() {
        return catDataList;
    }

    /**
     * Null when there are no scale fields (as DataDescriptive keeps no count list then).
     */
    public List<CountStat> getScaCountStatList() {
        return scaCountStatList.isEmpty() ? null : scaCountStatList;
    }

    /**
     * Null when there are no categorical fields.
     */
    public List<CountStat> getCatCountStatList() {
        return catCountStatList.isEmpty() ? null : catCountStatList;
    }
}
