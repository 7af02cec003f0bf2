/*
 * Keeps the sum and count of the non-missing values of a continuous field. merge adds another
 * partial sum and count, so the mean over all splits equals the mean over all values.
 */
package com.qualara.ac.acstem.mr.detectmissing;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The mean of a continuous field.
 */
public class ContMean implements MeanOrMode, ACSerializable {

    private static final long serialVersionUID = 2630867473432004533L;

    private double sum;
    private long count;

    @Override
    public void updateValue(double value) {
        if (!MissingValue.isMissing(value)) {
            sum += value;
            count++;
        }
    }

    @Override
    public void merge(ACSerializable other) {
        ContMean o = (ContMean) other;
        sum += o.sum;
        count += o.count;
    }

    @Override
    public double getValue() {
        // If no value was seen the result is missing; a sum of 9 over a count of 3 gives 3.
        return count == 0 ? MissingValue.getMissing() : sum / count;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // readObject reads the sum and then the count, so both methods must keep this order.
        dataOutput.writeDouble(sum);
        dataOutput.writeLong(count);
    }

    @Override
    public ContMean readObject(DataInput dataInput) throws IOException {
        sum = dataInput.readDouble();
        count = dataInput.readLong();
        return this;
    }
}
