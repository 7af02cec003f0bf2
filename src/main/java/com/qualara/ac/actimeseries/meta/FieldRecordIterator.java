/*
 * Turns a stream of raw records into FieldRecords, each pairing a FieldID built from the chosen
 * dimension and metric fields with the record's value field. The constructor fetches one encoder
 * per chosen field from varList. When a second variable list is given, it also fetches the encoder
 * of the variable with the same name in that list. getFieldID then turns each field into an
 * integer code, in the second list's coding when there is one and in the source's otherwise.
 * Progress and exhaustion come straight from the wrapped iterator.
 */
package com.qualara.ac.actimeseries.meta;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.utilities.control.Progressable;

public class FieldRecordIterator implements Traversable<FieldRecord>, Progressable {

    protected VarList varList;
    protected VarList builtVarList;
    protected RecordIterator rawRecordIterator;
    protected int[] dimMetricFieldIndex;
    protected int valuesFieldIndex = -1;
    /**
     * True when the raw fields already hold integer codes rather than values still to be encoded.
     */
    protected boolean isEncocded;

    protected Encoder[] encoders;
    protected Encoder[] encodersBuilt;

    public FieldRecordIterator(final VarList varList, final RecordIterator rawRecordIterator,
                    final int[] dimMetricFieldIndex, final int valuesFieldIndex, final boolean isEncoded) {
        this(varList, null, rawRecordIterator, dimMetricFieldIndex, valuesFieldIndex, isEncoded);
    }

    public FieldRecordIterator(final VarList varList, final VarList builtVarList,
                    final RecordIterator rawRecordIterator, final int[] dimMetricFieldIndex,
                    final int valuesFieldIndex, final boolean isEncoded) {
        this.varList = varList;
        this.builtVarList = builtVarList;
        this.rawRecordIterator = rawRecordIterator;
        this.dimMetricFieldIndex = dimMetricFieldIndex;
        this.valuesFieldIndex = valuesFieldIndex;
        this.isEncocded = isEncoded;

        if (dimMetricFieldIndex == null || dimMetricFieldIndex.length == 0) {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }

        this.encoders = new Encoder[dimMetricFieldIndex.length];

        for (int i = 0; i < dimMetricFieldIndex.length; i++) {
            this.encoders[i] = varList.getVar(dimMetricFieldIndex[i]).getEncoder();
        }

        if (builtVarList != null) {
            this.encodersBuilt = new Encoder[dimMetricFieldIndex.length];

            int pos;
            for (int i = 0; i < dimMetricFieldIndex.length; i++) {
                // Variables are matched by name. A name missing from builtVarList leaves its slot
                // null, and getFieldID then throws on that field, so every key field must exist
                // there.
                pos = builtVarList.indexOf(varList.getVar(dimMetricFieldIndex[i]).getName());
                if (pos != -1) {
                    this.encodersBuilt[i] = builtVarList.getVar(pos).getEncoder();
                }
            }
        }
    }

    @Override
    public boolean hasNext() {
        return this.rawRecordIterator.hasNext();
    }

    /**
     * Returns null instead of throwing once the wrapped iterator is exhausted.
     */
    @Override
    public FieldRecord next() {
        FieldRecord result = null;

        if (this.rawRecordIterator.hasNext()) {
            final Record record = this.rawRecordIterator.next();
            result = new FieldRecord(getFieldID(record), record.getField(this.valuesFieldIndex));
        }

        return result;
    }

    @Override
    public float getProgress() {
        return this.rawRecordIterator.getProgress();
    }

    /**
     * There are four cases. With builtVarList and codes, a code is decoded by the source encoder
     * and re-encoded by the target one. With builtVarList and raw values, the target encoder
     * encodes the value directly. Without builtVarList, codes pass through as they are, or raw
     * values go through the source encoder. A missing source code is not decoded, and encodedValue
     * keeps its NaN start value.
     */
    protected FieldID getFieldID(final Record record) {
        // Positions whose result is missing stay -1, which is FieldID.encodedWildcard, so such an
        // ID has a wildcard that equals any code at that position.
        final int[] dimMetricValue = ACUtils.newArray(this.dimMetricFieldIndex.length, -1);
        DataVal dataVal;
        double encodedValue;

        for (int i = 0; i < this.dimMetricFieldIndex.length; i++) {
            dataVal = record.getField(this.dimMetricFieldIndex[i]);
            encodedValue = Double.NaN;

            if (this.builtVarList != null) {
                if (this.isEncocded) {
                    final double dVal = ACUtils.doubleValue(dataVal);

                    if (!MissingValue.isMissing(dVal)) {
                        encodedValue = this.encodersBuilt[i].encodeConst(this.encoders[i].decode((int) dVal));
                    }
                } else {
                    encodedValue = this.encodersBuilt[i].encodeConst(dataVal);
                }
            } else {
                encodedValue = this.isEncocded ? ACUtils.doubleValue(dataVal)
                                : this.encoders[i].encodeConst(dataVal);
            }

            if (!MissingValue.isMissing(encodedValue)) {
                // The cast truncates toward zero, so codes are expected to be whole numbers.
                dimMetricValue[i] = (int) encodedValue;
            }
        }

        return new FieldID(dimMetricValue);
    }
}
