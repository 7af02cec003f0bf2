/*
 * Holds the running weight and the weighted means of two scale values for one scatter cell. update
 * folds in one weighted pair with an incremental mean, and merge reuses update to pool another
 * cell. The three fields are written and read in the order weight, first mean, second mean.
 */
package com.qualara.ac.descriptives.statistics.bivariate;

import com.qualara.ac.acbase.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ScaByScaBin implements ACSerializable {
    
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 8316917451099194805L;

    public ScaByScaBin() {
        this(0, 0, 0);
    }

    public ScaByScaBin(double weight, double firstmean, double secondmean) {
        this.weight = weight;
        this.firstMean = firstmean;
        this.secondMean = secondmean;
    }

    /**
     * The sum of accepted frequency weights; both means are weighted by it.
     */
    double weight;
    double firstMean;
    double secondMean;

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
    	dataOutput.writeDouble(this.weight);
        dataOutput.writeDouble(this.firstMean);
        dataOutput.writeDouble(this.secondMean);
    }

    @Override
    public ScaByScaBin readObject(DataInput dataInput) throws IOException {
        this.weight = dataInput.readDouble();
        this.firstMean = dataInput.readDouble();
        this.secondMean = dataInput.readDouble();
        return this;
    }

    public void update(double value1, double value2, double frqWgt) {
        // Weights at or below 1e-14, including zero and negatives, are ignored, which also keeps
        // the division away from a zero weight on the first update.
        if (frqWgt > 1e-14) {
            this.weight += frqWgt;
            // Incremental mean: with weight 2 and mean 3, adding 6 at weight 1 gives weight 3 and
            // mean 3 + 1 * (6 - 3) / 3 = 4.
            this.firstMean += frqWgt * (value1 - this.firstMean) / this.weight;
            this.secondMean += frqWgt * (value2 - this.secondMean) / this.weight;
        }
    }

    public void merge(ScaByScaBin bin) {
        // The other cell counts as one point at its means with its total weight, which yields the
        // pooled weighted means; a cell with weight 1 and mean 6 merged into weight 2 and mean 3
        // gives 4.
        this.update(bin.getFirstMean(), bin.getSecondMean(), bin.getWeight());
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        // Hashes the same bit patterns that equals compares, so equal bins hash alike.
        temp = Double.doubleToLongBits(this.firstMean);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.secondMean);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.weight);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ScaByScaBin other = (ScaByScaBin) obj;
        // Compared by bit pattern, so NaN matches NaN but 0.0 and -0.0 differ.
        if (Double.doubleToLongBits(this.firstMean) != Double.doubleToLongBits(other.firstMean))
            return false;
        if (Double.doubleToLongBits(this.secondMean) != Double.doubleToLongBits(other.secondMean))
            return false;
        if (Double.doubleToLongBits(this.weight) != Double.doubleToLongBits(other.weight))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ScaByScaBin [weight=" + this.weight + ", firstMean=" + this.firstMean + ", secondMean="
                + this.secondMean + "]";
    }

    public double getWeight() {
        return this.weight;
    }
    
    public double getFirstMean() {
        return this.firstMean;
    }
    
    public double getSecondMean() {
        return this.secondMean;
    }
    
}
