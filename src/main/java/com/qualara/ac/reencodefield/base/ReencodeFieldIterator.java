package com.qualara.ac.reencodefield.base;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

/**
 * The records of an encoded input with their categorical codes re-encoded: a nominal, ordinal or
 * flag field holds the code (0..n-1) of its category; the code is decoded with the input
 * variable's encoder and the category encoded with the output variable's one. A category the
 * output does not know, and a code the input does not know, give a null code. Other fields pass
 * through. Output variables are matched to input variables by name.
 */
public class ReencodeFieldIterator implements RecordIterator {

    private final RecordIterator input;
    /** Per input field: the encoders to decode and re-encode with, null to pass the value through. */
    private final Encoder[] from;
    private final Encoder[] to;

    public ReencodeFieldIterator(VarList inputVarList, VarList outputVarList, RecordIterator input) {
        this.input = input;
        this.from = new Encoder[inputVarList.size()];
        this.to = new Encoder[inputVarList.size()];
        for (int i = 0; i < inputVarList.size(); i++) {
            Variable in = inputVarList.getVar(i);
            Variable out = outputVarList.getVar(in.getName());
            if (out != null && (in.isNominal() || in.isOrdinal() || in.isFlag()) && in.getEncoder() != null
                    && out.getEncoder() != null) {
                from[i] = in.getEncoder();
                to[i] = out.getEncoder();
            }
        }
    }

    @Override
    public boolean hasNext() {
        return input.hasNext();
    }

    @Override
    public Record next() {
        final Record record = input.next();
        if (record == null)
            return null;
        return new Record() {
            @Override
            public DataVal getField(int index) {
                DataVal v = record.getField(index);
                if (index >= from.length || from[index] == null)
                    return v;
                return reencode(v, from[index], to[index]);
            }

            @Override
            public int getNumFields() {
                return record.getNumFields();
            }
        };
    }

    private static DataVal reencode(DataVal code, Encoder from, Encoder to) {
        if (code == null || code.isNull() || !(code.getUnderlyingValue() instanceof Number))
            return IntVal.makeNull();
        double c = ((Number) code.getUnderlyingValue()).doubleValue();
        if (c != Math.rint(c))
            return IntVal.makeNull();
        DataVal category = from.decode((int) c);
        if (category == null)
            return IntVal.makeNull();
        double newCode = to.encodeConst(category);
        return MissingValue.isMissing(newCode) ? IntVal.makeNull() : new IntVal((long) newCode);
    }

    @Override
    public float getProgress() {
        return input.getProgress();
    }
}
