package com.qualara.ac.descriptives.transformationrules;

import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Supervised merging of the categories of a predictor: categories that do not differ
 * significantly in the target are merged. The rule maps each original category code to its new
 * category (codes 0..k-1); for an ordinal predictor only neighbouring categories were merged.
 */
public class SupervisedMergeRule extends AbstractTransformRule {

    private static final long serialVersionUID = -6101563305081009826L;

    private boolean isOrdinal;
    private Map<Integer, Integer> old2newMap;

    public SupervisedMergeRule() {
        this(false, new LinkedHashMap<Integer, Integer>());
    }

    public SupervisedMergeRule(boolean isOrdinal, Map<Integer, Integer> old2newMap) {
        this.isOrdinal = isOrdinal;
        this.old2newMap = old2newMap;
    }

    @Override
    public TransformType getType() {
        return TransformType.SUPERVISED_MERGE;
    }

    /**
     * The new category of an original category code; codes the rule does not know give null.
     */
    @Override
    public DataVal apply(DataVal dataVal) {
        if (dataVal == null || dataVal.isNull())
            return IntVal.makeNull();
        Object v = dataVal.getUnderlyingValue();
        if (v instanceof Number) {
            Integer code = old2newMap.get(((Number) v).intValue());
            if (code != null)
                return new IntVal(code);
        }
        return IntVal.makeNull();
    }

    /**
     * The new code of an original category code, missing when the code is unknown.
     */
    public double apply(int oldCode) {
        Integer code = old2newMap.get(oldCode);
        return code == null ? MissingValue.getMissing() : code;
    }

    public boolean isOrdinal() {
        return isOrdinal;
    }

    public Map<Integer, Integer> getOld2newMap() {
        return old2newMap;
    }

    /**
     * True when every category ends up in one new category, so the merged field is constant.
     */
    public boolean isConstantAfterRule() {
        return new HashSet<Integer>(old2newMap.values()).size() <= 1;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeString(originalName, dataOutput);
        ACSerializationUtils.writeString(newName, dataOutput);
        dataOutput.writeBoolean(isOrdinal);
        dataOutput.writeInt(old2newMap.size());
        for (Map.Entry<Integer, Integer> e : old2newMap.entrySet()) {
            dataOutput.writeInt(e.getKey());
            dataOutput.writeInt(e.getValue());
        }
    }

    @Override
    public SupervisedMergeRule readObject(DataInput dataInput) throws IOException {
        originalName = ACSerializationUtils.readString(dataInput);
        newName = ACSerializationUtils.readString(dataInput);
        isOrdinal = dataInput.readBoolean();
        int n = dataInput.readInt();
        if (n < 0)
            throw new IOException("Invalid size: " + n);
        old2newMap = new LinkedHashMap<Integer, Integer>();
        for (int i = 0; i < n; i++)
            old2newMap.put(dataInput.readInt(), dataInput.readInt());
        return this;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (old2newMap == null ? 0 : old2newMap.hashCode()) + (isOrdinal ? 1 : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;
        SupervisedMergeRule o = (SupervisedMergeRule) obj;
        return isOrdinal == o.isOrdinal && (old2newMap == null ? o.old2newMap == null : old2newMap.equals(o.old2newMap));
    }

    @Override
    public String toString() {
        return "SupervisedMergeRule [isOrdinal=" + isOrdinal + ", old2newMap=" + old2newMap + ", originalName="
                + originalName + ", newName=" + newName + "]";
    }
}
