package com.qualara.ac.sdp.datasummary;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Mean and standard deviation of a continuous field, as the descriptives run reported them. The
 * RRA pass bins the field into three categories around mean +/- standard deviation.
 */
public class BasicUniStats implements ACSerializable {

    private double mean;
    private double stdDev;

    public BasicUniStats() {
        this(MissingValue.getMissing(), MissingValue.getMissing());
    }

    public BasicUniStats(double mean, double stdDev) {
        this.mean = mean;
        this.stdDev = stdDev;
    }

    public double getMean() {
        return mean;
    }

    public double getStdDev() {
        return stdDev;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeDouble(mean);
        dataOutput.writeDouble(stdDev);
    }

    @Override
    public BasicUniStats readObject(DataInput dataInput) throws IOException {
        mean = dataInput.readDouble();
        stdDev = dataInput.readDouble();
        return this;
    }

    @Override
    public String toString() {
        return "BasicUniStats [mean=" + mean + ", stdDev=" + stdDev + "]";
    }
}
