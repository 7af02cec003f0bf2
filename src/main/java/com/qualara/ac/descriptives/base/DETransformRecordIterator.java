package com.qualara.ac.descriptives.base;

import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

/**
 * The input records extended by the derived fields of the variable list: a record has one value
 * per variable; variables past the input record's fields are derived fields, whose value is the
 * value of the field they refer to with their transformation rules applied. Derived fields come
 * after the fields they refer to, so one pass in variable order computes them all.
 */
public class DETransformRecordIterator implements RecordIterator {

    private final DEVarList varList;
    private final RecordIterator input;

    public DETransformRecordIterator(DEVarList varList, RecordIterator input) {
        this.varList = varList;
        this.input = input;
    }

    @Override
    public boolean hasNext() {
        return input.hasNext();
    }

    @Override
    public Record next() {
        Record record = input.next();
        if (record == null)
            return null;
        int numInput = record.getNumFields();
        int numVars = varList.size();
        if (numVars <= numInput)
            return record;
        final DataVal[] values = new DataVal[numVars];
        for (int i = 0; i < numInput; i++)
            values[i] = record.getField(i);
        for (int i = numInput; i < numVars; i++) {
            DEVariable var = varList.getVar(i);
            int refer = var.getReferVarIndex();
            DataVal source = refer >= 0 && refer < i ? values[refer] : null;
            values[i] = source == null ? null : var.getDataVal(source);
        }
        return new Record() {
            @Override
            public DataVal getField(int index) {
                return values[index];
            }

            @Override
            public int getNumFields() {
                return values.length;
            }
        };
    }

    @Override
    public float getProgress() {
        return input.getProgress();
    }
}
