package com.qualara.ac.descriptives.statistics.test;

import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The F test of a one-way analysis of variance: the between-groups and within-groups sums of
 * squares of a continuous field over the categories of a categorical field, with
 * F = (SSB / (k - 1)) / (SSW / (N - k)) for k non-empty groups and total weight N.
 */
public class OneWayANOVAFTest extends FTest {

    private static final long serialVersionUID = 6119935917633839342L;

    protected double ssBetween = MissingValue.getMissing();
    protected double ssWithin = MissingValue.getMissing();

    public OneWayANOVAFTest() {
    }

    /**
     * The test from the sums of squares, the number of non-empty groups and the total weight. With
     * fewer than two groups, no residual degrees of freedom or no within-group variation the
     * statistic is missing.
     */
    public OneWayANOVAFTest(double ssBetween, double ssWithin, int numGroups, double totalWeight) {
        this.ssBetween = ssBetween;
        this.ssWithin = ssWithin;
        this.df1 = numGroups - 1;
        this.df2 = totalWeight - numGroups;
        if (numGroups > 1 && df2 > 0 && ssWithin > 0) {
            this.fValue = (ssBetween / df1) / (ssWithin / df2);
            this.pValue = upperPValue(fValue, df1, df2);
        }
    }

    /**
     * The test from per-group weights, means and (weight - 1 denominated) variances.
     */
    public static OneWayANOVAFTest fromGroups(double[] weights, double[] means, double[] variances) {
        double total = 0, sum = 0;
        int groups = 0;
        for (int i = 0; i < weights.length; i++) {
            if (weights[i] > 0 && !MissingValue.isMissing(means[i])) {
                total += weights[i];
                sum += weights[i] * means[i];
                groups++;
            }
        }
        if (groups == 0)
            return new OneWayANOVAFTest(MissingValue.getMissing(), MissingValue.getMissing(), 0, 0);
        double grand = sum / total;
        double ssb = 0, ssw = 0;
        for (int i = 0; i < weights.length; i++) {
            if (weights[i] > 0 && !MissingValue.isMissing(means[i])) {
                ssb += weights[i] * (means[i] - grand) * (means[i] - grand);
                if (weights[i] > 1 && !MissingValue.isMissing(variances[i]))
                    ssw += (weights[i] - 1) * variances[i];
            }
        }
        return new OneWayANOVAFTest(ssb, ssw, groups, total);
    }

    public double getSSBetween() {
        return ssBetween;
    }

    public double getSSWithin() {
        return ssWithin;
    }

    /**
     * Eta squared, the share of the total sum of squares between the groups.
     */
    public double getEtaSquared() {
        double total = ssBetween + ssWithin;
        return total > 0 ? ssBetween / total : MissingValue.getMissing();
    }

    @Override
    public OneWayANOVAFTest clone() {
        return (OneWayANOVAFTest) super.clone();
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        super.writeObject(dataOutput);
        dataOutput.writeDouble(ssBetween);
        dataOutput.writeDouble(ssWithin);
    }

    @Override
    public OneWayANOVAFTest readObject(DataInput dataInput) throws IOException {
        super.readObject(dataInput);
        ssBetween = dataInput.readDouble();
        ssWithin = dataInput.readDouble();
        return this;
    }
}
