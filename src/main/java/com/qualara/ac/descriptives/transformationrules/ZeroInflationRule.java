package com.qualara.ac.descriptives.transformationrules;

import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.datarecord.DataVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Zero-inflation handling of a continuous field that holds far more zeros than its distribution
 * explains: the derived field is the original without its zeros (a zero becomes missing).
 * zeroWeight is the weight of the zeros the rule takes out.
 */
public class ZeroInflationRule extends AbstractTransformRule {

    private static final long serialVersionUID = 4311386093254311021L;

    private double zeroWeight;

    public ZeroInflationRule() {
        this(0.0);
    }

    public ZeroInflationRule(double zeroWeight) {
        this.zeroWeight = zeroWeight;
    }

    @Override
    public TransformType getType() {
        return TransformType.ZERO_INFLATION;
    }

    /**
     * A zero becomes missing; other values pass unchanged.
     */
    @Override
    public DataVal apply(DataVal dataVal) {
        if (dataVal != null && !dataVal.isNull()) {
            double value = DEUtility.parseNumericValue(dataVal);
            if (value == 0.0)
                return DEUtility.makeNull(dataVal.getDataType());
        }
        return dataVal;
    }

    public double getZeroWeight() {
        return zeroWeight;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeString(originalName, dataOutput);
        ACSerializationUtils.writeString(newName, dataOutput);
        dataOutput.writeDouble(zeroWeight);
    }

    @Override
    public ZeroInflationRule readObject(DataInput dataInput) throws IOException {
        originalName = ACSerializationUtils.readString(dataInput);
        newName = ACSerializationUtils.readString(dataInput);
        zeroWeight = dataInput.readDouble();
        return this;
    }

    @Override
    public int hashCode() {
        long t = Double.doubleToLongBits(zeroWeight);
        return 31 * super.hashCode() + (int) (t ^ (t >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Double.compare(zeroWeight, ((ZeroInflationRule) obj).zeroWeight) == 0;
    }

    @Override
    public String toString() {
        return "ZeroInflationRule [zeroWeight=" + zeroWeight + ", originalName=" + originalName + ", newName="
                + newName + "]";
    }
}
