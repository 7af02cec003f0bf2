package com.qualara.ac.paramdistfit.mle;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.aclifetime.dp.enums.StatusType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Start values of a distribution's maximum likelihood fit from the moments of the log times of
 * the records &lt;T1, T2, Freq, Status&gt; (a censored time taken as it is, an interval by its
 * midpoint), for the distribution's own parameters. The sums merge, so the start values of big
 * data can be found in passes.
 */
public abstract class PDFInitValues implements ACSerializable, Mergeable<PDFInitValues> {

    protected double totalWeight = 0;
    protected long totalCount = 0;
    protected double totalLogTime = 0;
    protected double totalSumSquaresLogT = 0;
    protected double totalTime = 0;
    protected double failureWeight = 0;
    protected boolean hasCensored = false;

    protected double[] initValues = null;

    public void updateForRecord(double[] record) {
        double weight = record[2];
        if (!(weight > 0)) {
            return;
        }
        StatusType status = StatusType.fromInt((int) record[3]);
        double t;
        switch (status) {
            case Failure:
                t = record[0];
                failureWeight += weight;
                break;
            case RightCensored:
                t = record[0];
                hasCensored = true;
                break;
            case LeftCensored:
                t = record[1];
                hasCensored = true;
                break;
            case IntervalCensored:
                t = (record[0] + record[1]) / 2;
                hasCensored = true;
                break;
            default:
                return;
        }
        if (!(t > 0)) {
            return;
        }
        double y = Math.log(t);
        totalWeight += weight;
        totalCount++;
        totalLogTime += weight * y;
        totalSumSquaresLogT += weight * y * y;
        totalTime += weight * t;
    }

    /**
     * Computes the start values; false when the data cannot give them.
     */
    public abstract boolean computeInitValues();

    public double[] getInitValues() {
        return initValues;
    }

    /** The weighted mean of the log times. */
    protected double meanLogTime() {
        return totalLogTime / totalWeight;
    }

    /** The weighted deviation (over the total weight) of the log times. */
    protected double sdLogTime() {
        double mean = meanLogTime();
        return Math.sqrt(Math.max(totalSumSquaresLogT / totalWeight - mean * mean, 0));
    }

    /** Whether there are two records with log times that differ. */
    protected boolean hasSpread() {
        return totalCount >= 2 && totalWeight > 0 && sdLogTime() > 0;
    }

    @Override
    public void merge(PDFInitValues other) {
        totalWeight += other.totalWeight;
        totalCount += other.totalCount;
        totalLogTime += other.totalLogTime;
        totalSumSquaresLogT += other.totalSumSquaresLogT;
        totalTime += other.totalTime;
        failureWeight += other.failureWeight;
        hasCensored = hasCensored || other.hasCensored;
    }

    @Override
    public int getNMerged() {
        return 0;
    }

    @Override
    public void writeObject(DataOutput out) throws IOException {
        out.writeDouble(totalWeight);
        out.writeLong(totalCount);
        out.writeDouble(totalLogTime);
        out.writeDouble(totalSumSquaresLogT);
        out.writeDouble(totalTime);
        out.writeDouble(failureWeight);
        out.writeBoolean(hasCensored);
    }

    @Override
    public Object readObject(DataInput in) throws IOException {
        totalWeight = in.readDouble();
        totalCount = in.readLong();
        totalLogTime = in.readDouble();
        totalSumSquaresLogT = in.readDouble();
        totalTime = in.readDouble();
        failureWeight = in.readDouble();
        hasCensored = in.readBoolean();
        return this;
    }
}
