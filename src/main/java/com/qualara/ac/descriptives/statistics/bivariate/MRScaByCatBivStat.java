/*
 * Accumulates, for each category code of the second field, the weight, mean and sum of squared
 * deviations of the first field. The three parallel arrays grow on demand. update, for a single
 * record, and merge, for each non-empty category of a partial result, both go through add, which
 * applies the same pairwise formula. getDerivedStatistics recomputes the overall mean and variance
 * from the groups and derives eta, the correlation with the code, the ANOVA F test and a two-group
 * t test. getOutlierCategories builds on those derived values. Serialization writes the array
 * length, then one triple per category, then the missing-value table.
 */
package com.qualara.ac.descriptives.statistics.bivariate;

import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.descriptives.statistics.MRBivariateStatistics;
import com.qualara.ac.descriptives.statistics.test.OneWayANOVAFTest;
import com.qualara.ac.descriptives.statistics.test.TTest;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Map-reduce accumulator of ScaByCatBivStat for a continuous field (first value) broken down by
 * the categories of a categorical field (second value, its category code): per category the
 * weight, mean and sum of squared deviations of the continuous field, over the records where both
 * are valid; and the missing-value cross table over all records.
 */
public class MRScaByCatBivStat extends ScaByCatBivStat implements MRBivariateStatistics {

    private static final long serialVersionUID = 1873214471394342706L;

    /**
     * Indexed by category code. ensureSize and readObject always resize the three arrays together,
     * so they keep the same length.
     */
    private double[] catWeights;
    private double[] catMeans;
    private double[] catSS;

    /**
     * How many standard deviations a category's mean may lie from the overall mean before the
     * category counts as an outlying group (see getOutlierCategories); not serialized.
     */
    private transient double thresholdForOutlierDetect = 3.0;

    public MRScaByCatBivStat() {
        // Starts with empty arrays; ensureSize grows them on the first valid record.
        this(0);
    }

    private MRScaByCatBivStat(int numOfCats) {
        catWeights = new double[numOfCats];
        catMeans = new double[numOfCats];
        catSS = new double[numOfCats];
        missTable = new MissingCrossTable();
    }

    public MRScaByCatBivStat(Variable catVar, double thresholdForOutlierDetect) {
        // Pre-sizes the arrays to the encoder's category count; a missing encoder or a negative
        // count gives size 0.
        this(catVar == null || catVar.getEncoder() == null ? 0 : Math.max(0, catVar.getEncoder().getNumOfCategories()));
        this.thresholdForOutlierDetect = thresholdForOutlierDetect;
    }

    /**
     * The serialized size of the statistics of a continuous field by a categorical field with
     * numCats categories.
     */
    public static int getByteLength(int numCats) {
        // Three doubles per category plus four more, plus a fixed 64 bytes.
        return 8 * (3 * numCats + 4) + 64;
    }

    /**
     * Only grows the arrays. Arrays.copyOf pads with zeros, so new categories start with weight 0,
     * which add and the readers treat as empty.
     */
    private void ensureSize(int numOfCats) {
        if (numOfCats > catWeights.length) {
            catWeights = Arrays.copyOf(catWeights, numOfCats);
            catMeans = Arrays.copyOf(catMeans, numOfCats);
            catSS = Arrays.copyOf(catSS, numOfCats);
        }
    }

    /**
     * Same pairwise formula as MRScaBivStat. Example: a category holding weight 2, mean 3 and SS 2
     * receives a record of weight 1 with value 6. Then total is 3 and d is 3, SS becomes
     * 2+9*2*1/3=8 and the mean becomes 3+3/3=4, matching the values 2, 4 and 6.
     */
    private void add(int k, double wB, double meanB, double ssB) {
        // Length k + 1 makes index k valid. A large code grows all three arrays up to that size.
        ensureSize(k + 1);
        double total = catWeights[k] + wB;
        double d = meanB - catMeans[k];
        catSS[k] += ssB + d * d * catWeights[k] * wB / total;
        catMeans[k] += d * wB / total;
        catWeights[k] = total;
    }

    @Override
    public void update(double scaValue, double catValue, double weight) {
        // The missing-value table counts every record before the filter below.
        missTable.update(scaValue, catValue, weight);
        // Negative codes are dropped, as are zero, negative or NaN weights. A zero weight into an
        // empty category would make total 0 and divide 0 by 0.
        if (MissingValue.isMissing(scaValue) || MissingValue.isMissing(catValue) || catValue < 0 || !(weight > 0))
            return;
        // The cast truncates a fractional code. The record enters as a group with zero SS.
        add((int) catValue, weight, scaValue, 0.0);
    }

    @Override
    public void merge(MRBivariateStatistics other) {
        if (other == null)
            return;
        MRScaByCatBivStat o = (MRScaByCatBivStat) other;
        missTable.merge(o.missTable);
        // Only non-empty categories are added, so this grows only up to the other's last non-empty
        // category.
        for (int k = 0; k < o.catWeights.length; k++)
            if (o.catWeights[k] > 0)
                add(k, o.catWeights[k], o.catMeans[k], o.catSS[k]);
    }

    @Override
    public void merge(List<? extends MRBivariateStatistics> otherList) {
        for (MRBivariateStatistics other : otherList)
            merge(other);
    }

    public double getThresholdForOutlierDetect() {
        return thresholdForOutlierDetect;
    }

    /**
     * The categories whose mean lies more than thresholdForOutlierDetect standard errors of the
     * category mean away from the overall mean.
     */
    public List<Integer> getOutlierCategories() {
        // Recomputes all derived statistics on each call.
        ScaByCatBivStat stat = getDerivedStatistics();
        List<Integer> result = new ArrayList<Integer>();
        // Without a positive overall variance there is no standard error to scale by, so the list
        // is empty.
        if (MissingValue.isMissing(stat.variance) || !(stat.variance > 0))
            return result;
        double sd = Math.sqrt(stat.variance);
        // z = |mean_k - mean| / (sd / sqrt(w_k)). Example: overall mean 10, sd 4, and a category
        // with weight 16 and mean 13 give a standard error of 1 and z = 3. That category is not
        // listed at threshold 3, because the test is strictly greater.
        for (int k = 0; k < catWeights.length; k++)
            if (catWeights[k] > 0 && Math.abs(catMeans[k] - stat.mean) / (sd / Math.sqrt(catWeights[k])) > thresholdForOutlierDetect)
                result.add(k);
        return result;
    }

    /**
     * Per-category statistics, overall weight, mean and variance, eta (the square root of the
     * between-groups share of the sum of squares), Pearson's r of the continuous field with the
     * category code, the one-way ANOVA F test and, for exactly two non-empty categories, the
     * pooled-variance independent-samples t test.
     */
    @Override
    public ScaByCatBivStat getDerivedStatistics() {
        ScaByCatBivStat result = new ScaByCatBivStat();
        result.missTable = MRCatBivStat.copyOf(missTable);
        // n covers every code up to the array length, including empty categories.
        int n = catWeights.length;
        result.uniStatByCatList = new ArrayList<UniStatByCat>(n);
        double total = 0, sum = 0, codeSum = 0;
        double[] variances = new double[n];
        for (int k = 0; k < n; k++) {
            // A category's variance is missing unless its weight exceeds 1; an empty category also
            // gets a missing mean.
            variances[k] = catWeights[k] > 1 ? catSS[k] / (catWeights[k] - 1) : MissingValue.getMissing();
            result.uniStatByCatList.add(new UniStatByCat(catWeights[k],
                    catWeights[k] > 0 ? catMeans[k] : MissingValue.getMissing(), variances[k]));
            total += catWeights[k];
            sum += catWeights[k] * catMeans[k];
            // The category code is treated as a number, for the correlation with the code below.
            codeSum += catWeights[k] * k;
        }
        result.weight = total;
        // With no valid records, only the weight and the per-category list are set.
        if (!(total > 0))
            return result;
        double mean = sum / total;
        double codeMean = codeSum / total;
        double ssBetween = 0, ssWithin = 0, crossCode = 0, ssCode = 0;
        int groups = 0;
        for (int k = 0; k < n; k++) {
            if (catWeights[k] > 0) {
                groups++;
                // ssBetween + ssWithin is the total sum of squares about the overall mean, so
                // ssTotal is the SS of all accepted values.
                ssBetween += catWeights[k] * (catMeans[k] - mean) * (catMeans[k] - mean);
                ssWithin += catSS[k];
                // Within a group the code is constant, so group means are enough for the full
                // cross product with the code.
                crossCode += catWeights[k] * (catMeans[k] - mean) * (k - codeMean);
                ssCode += catWeights[k] * (k - codeMean) * (k - codeMean);
            }
        }
        double ssTotal = ssBetween + ssWithin;
        result.mean = mean;
        if (total > 1)
            result.variance = ssTotal / (total - 1);
        if (ssTotal > 0)
            result.eta = Math.sqrt(ssBetween / ssTotal);
        if (ssTotal > 0 && ssCode > 0)
            result.pearCorr = crossCode / Math.sqrt(ssTotal * ssCode);
        // Built unconditionally. OneWayANOVAFTest leaves F missing with fewer than two groups, no
        // residual df or no within-group SS.
        result.oneWayFtest = new OneWayANOVAFTest(ssBetween, ssWithin, groups, total);
        if (groups == 2) {
            // a ends as the lower non-empty code and b as the higher, so t is signed as mean(a) -
            // mean(b).
            int a = -1, b = -1;
            for (int k = 0; k < n; k++)
                if (catWeights[k] > 0) {
                    if (a < 0)
                        a = k;
                    else
                        b = k;
                }
            // With exactly two non-empty groups, ssWithin covers just a and b. Example: weights 5
            // and 7 with ssWithin 20 give df 10 and pooled variance 2.
            double df = catWeights[a] + catWeights[b] - 2;
            if (df > 0 && ssWithin > 0) {
                double pooled = ssWithin / df;
                double t = (catMeans[a] - catMeans[b]) / Math.sqrt(pooled * (1 / catWeights[a] + 1 / catWeights[b]));
                result.indSampT = new TTest(t, df);
            }
        }
        return result;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // Layout: an int count, then weight, mean and SS per category, then the missing-value
        // table; readObject reads in the same order.
        dataOutput.writeInt(catWeights.length);
        for (int k = 0; k < catWeights.length; k++) {
            dataOutput.writeDouble(catWeights[k]);
            dataOutput.writeDouble(catMeans[k]);
            dataOutput.writeDouble(catSS[k]);
        }
        ACSerializationUtils.writeObject(MissingCrossTable.class, missTable, dataOutput);
    }

    @Override
    public MRScaByCatBivStat readObject(DataInput dataInput) throws IOException {
        int n = dataInput.readInt();
        // A negative count is rejected before any array is allocated.
        if (n < 0)
            throw new IOException("Invalid size: " + n);
        catWeights = new double[n];
        catMeans = new double[n];
        catSS = new double[n];
        for (int k = 0; k < n; k++) {
            catWeights[k] = dataInput.readDouble();
            catMeans[k] = dataInput.readDouble();
            catSS[k] = dataInput.readDouble();
        }
        missTable = ACSerializationUtils.readObject(MissingCrossTable.class, dataInput);
        // A null table is replaced so that update and merge can use it.
        if (missTable == null)
            missTable = new MissingCrossTable();
        return this;
    }

    @Override
    public int hashCode() {
        // Hashes only the arrays, while equals also compares missTable; equal objects still share
        // a hash. Arrays.hashCode and Arrays.equals on doubles both go by bit patterns.
        return 31 * (31 * Arrays.hashCode(catWeights) + Arrays.hashCode(catMeans)) + Arrays.hashCode(catSS);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        MRScaByCatBivStat o = (MRScaByCatBivStat) obj;
        return Arrays.equals(catWeights, o.catWeights) && Arrays.equals(catMeans, o.catMeans)
                && Arrays.equals(catSS, o.catSS)
                && (missTable == null ? o.missTable == null : missTable.equals(o.missTable));
    }

    @Override
    public String toString() {
        return "MRScaByCatBivStat [catWeights=" + Arrays.toString(catWeights) + ", catMeans="
                + Arrays.toString(catMeans) + "]";
    }
}
