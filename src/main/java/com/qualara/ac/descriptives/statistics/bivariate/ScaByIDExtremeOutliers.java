/*
 * Keeps the most extreme weighted outliers of a scale variable with their record ID values, ranked
 * by distance beyond the outlier boundaries. The constructor takes the outlier boundaries from a
 * univariate summary. It then walks a bin list inward from both tails to set extreme bounds that
 * enclose roughly maxSize weight. update admits only values at or beyond those bounds and hands
 * them to updateOutlier, which keeps a weight-capped min-heap of the strongest ones. merge folds
 * in another instance's heap, and getTopNOutliers returns the survivors strongest first.
 */
package com.qualara.ac.descriptives.statistics.bivariate;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.efbining.ScaBin;
import com.qualara.ac.acbase.efbining.ScaBinList;
import com.qualara.ac.descriptives.statistics.univariate.ScaUniStat;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public class ScaByIDExtremeOutliers implements ACSerializable {
    
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -4194413547548659321L;

    /**
     * Ordered ascending by strength, so peek and poll give the weakest kept outlier, which is the
     * one a stronger arrival replaces.
     */
    PriorityQueue<ExetremeOutlier> topNOutliers = new PriorityQueue<ExetremeOutlier>(10,
            new Comparator<ExetremeOutlier>() {
                @Override
                public int compare(ExetremeOutlier o1, ExetremeOutlier o2) {
                    return Double.compare(o1.getOutlierStrength(), o2.getOutlierStrength());
                }
            });
    
    /**
     * Sum of the weights of the outliers in the heap; updateOutlier compares this against maxSize,
     * not the element count.
     */
    double totalWeight = 0;
    
    transient int maxSize = 10;
    
    transient double outlierLowerBound = MissingValue.getMissing();
    
    transient double outlierUpperBound = MissingValue.getMissing();
    
    transient double extremeLowerBound = MissingValue.getMissing();
    
    transient double extremeUpperBound = MissingValue.getMissing();
    
    public ScaByIDExtremeOutliers() {}
    
    public ScaByIDExtremeOutliers(int maxSize, ScaUniStat uniStat, ScaBinList binList) {
        this.maxSize = maxSize;
        this.outlierLowerBound = uniStat.getLowerOutlier().getBoundary();
        this.outlierUpperBound = uniStat.getUpperOutlier().getBoundary();
        // These start unbounded, so if the walk takes no bin on a side, that side admits only an
        // infinite value.
        this.extremeLowerBound = Double.NEGATIVE_INFINITY;
        this.extremeUpperBound = Double.POSITIVE_INFINITY;
        // Strengths are distances beyond a boundary in units of this range; with boundaries 0 and
        // 10, the range is 10.
        double outlierRange = this.outlierUpperBound - this.outlierLowerBound;
        double count = 0;
        int j = 0;
        int k = binList.size() - 1;
        // Walk inward from both ends, taking the stronger outlier bin first, to find the extreme bounds
        while (count <= maxSize && j < k) {
            ScaBin jbin = binList.get(j);
            ScaBin kbin = binList.get(k);
            // For example, a low bin ending at -5 scores (0 - -5)/10 = 0.5 and a high bin starting
            // at 12 scores (12 - 10)/10 = 0.2, so the low bin is taken first.
            double jOutStrength = (this.outlierLowerBound - jbin.getUpper()) /
            outlierRange;
            double kOutStrength = (kbin.getLower() - this.outlierUpperBound)
            /
            outlierRange;
            // Stops once neither end bin lies beyond its boundary; the loop condition also stops
            // after more than maxSize weight is taken or when the two ends meet.
            if (jOutStrength < 0 && kOutStrength < 0) {
                break;
            } else if (jOutStrength > kOutStrength) {
                count += jbin.getWeight();
                // The lower bound rises to the upper edge of each taken low bin, so values in
                // every taken bin qualify.
                if (jbin.getUpper() > this.extremeLowerBound) {
                    this.extremeLowerBound = jbin.getUpper();
                }
                j++;
            } else {
                count += kbin.getWeight();
                if (kbin.getLower() < this.extremeUpperBound) {
                    this.extremeUpperBound = kbin.getLower();
                }
                k--;
            }
        }
    }

    public void update(double value1, DataVal[] recIDValues , double weight) {
        if (isMissing(value1, recIDValues)) {
            return;
        }
        // Values strictly between the extreme bounds are skipped before any outlier object is
        // built.
        if (!(value1 <= this.extremeLowerBound || value1 >= this.extremeUpperBound)) {
            return;
        }
        // Strength is the distance to the nearer boundary over the range; with boundaries 0 and
        // 10, a value of -5 gives min(5, 15)/10 = 0.5.
        double outStrength = Math.min(Math.abs(value1 - this.outlierLowerBound),
                Math.abs(value1 - this.outlierUpperBound)) /
                (this.outlierUpperBound - this.outlierLowerBound);
        ExetremeOutlier outlier = new ExetremeOutlier(value1, recIDValues, weight, outStrength);
        updateOutlier(outlier);
    }
    
    public void merge(ScaByIDExtremeOutliers other) {
        for (ExetremeOutlier outlier : other.topNOutliers) {
            // Each outlier is added as a clone rather than as the other instance's object.
            updateOutlier(outlier.clone());
        }
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // The format is total weight, then count, then each outlier in heap iteration order, and
        // readObject reads in that same order. The bounds and maxSize are not written.
        dataOutput.writeDouble(this.totalWeight);
        dataOutput.writeInt(this.topNOutliers.size());
        for (ExetremeOutlier outlier : this.topNOutliers) {
            outlier.writeObject(dataOutput);
        }
    }

    @Override
    public ScaByIDExtremeOutliers readObject(DataInput dataInput) throws IOException {
        this.totalWeight = dataInput.readDouble();
        this.topNOutliers.clear();
        int size = dataInput.readInt();
        for (int i = 0; i < size; i++) {
            this.topNOutliers.add(new ExetremeOutlier().readObject(dataInput));
        }
        return this;
    }

    @Override
    public String toString() {
        return "ScaByIDExtremeOutliers [topNOutliers=" + this.topNOutliers + "]";
    }

    public List<ExetremeOutlier> getTopNOutliers() {
        ArrayList<ExetremeOutlier> result = new ArrayList<ExetremeOutlier>(this.topNOutliers.size());
        for (ExetremeOutlier outlier : this.topNOutliers) {
            result.add(outlier);
        }
        // Sorted by the negated heap comparator, so the strongest outlier comes first.
        Collections.sort(result, new Comparator<ExetremeOutlier>() {
            @Override
            public int compare(ExetremeOutlier o1, ExetremeOutlier o2) {
                return -ScaByIDExtremeOutliers.this.topNOutliers.comparator().compare(o1, o2);
            }
        });
        return result;
    }

    private boolean isMissing(double value1, DataVal[] recValues) {
        boolean result = false;
        result = MissingValue.isMissing(value1);
        return result;
    }
    
    private void updateOutlier(ExetremeOutlier outlier) {
        // Below capacity every outlier is kept, even a weak one. With maxSize 10 and unit weights,
        // the first ten are taken and an eleventh replaces the weakest only if strictly stronger.
        // Weights above one can carry the total past maxSize.
        if (this.totalWeight < this.maxSize) {
            this.topNOutliers.add(outlier);
            this.totalWeight += outlier.getWeight();
        } else {
            ExetremeOutlier peekValue = this.topNOutliers.peek();
            if (this.topNOutliers.comparator().compare(outlier, peekValue) > 0) {
                this.topNOutliers.poll();
                this.topNOutliers.add(outlier);
                this.totalWeight += outlier.getWeight()
                        - peekValue.getWeight();
            }
        }
    }
}
