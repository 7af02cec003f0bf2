/*
 * Holds the weighted count, mean and sample variance (divisor weight minus 1) of one numeric
 * variable and keeps them current as data arrives. update folds in one observation incrementally.
 * merge pools another stat by rebuilding all three fields from a copy of this one plus the other.
 * remove takes a pooled part back out. The getters return the missing value for the mean below
 * weight 1 and for the variance at weight 1 or less. writeObject and readObject carry the three
 * fields in one fixed order.
 */
package com.qualara.ac.sdp.stat.core;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.sdp.stat.UniStat;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.Power;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class VarianceStat implements UniStat, Cloneable { 
    private static final long serialVersionUID = 1L;
    
    private double weight;
    
    private double mean;
    
    private double variance;
    
    public String copyright() {
        return "Copyright Example Company 2011";
    }
    
    /**
     * number of stats merged
     */
    private transient int numOfMerged = 0;
    
    public VarianceStat() {
        init(); 
    }
    
    /**
     * Takes the three values as given, with no check that they agree with each other.
     */
    public VarianceStat(double weight, double mean, double variance) {
        this.weight = weight;
        this.mean = mean;
        this.variance = variance; 
    }

    @Override
    public void update( double val, double frqWgt ) {
        if ( frqWgt < 1e-14 || MissingValue.isMissing( val ) ) {
            return;
        }
        // Example: from empty, update(2,1) gives weight 1 and mean 2 and leaves variance 0;
        // update(4,1) then gives variance 0*0/1 + 1*1*(4-2)^2/2/1 = 2 and mean 3, which is the
        // sample variance of 2 and 4.
        double prvWgt = weight;
        weight += frqWgt;
        if ( weight > 1 ) {
            // The variance is updated before the mean because it needs the old mean; swapping the
            // two steps would give a wrong result.
            variance = (prvWgt - 1) * variance / (weight - 1) + frqWgt * prvWgt * Power.pow( val - mean, 2 )
                    / weight / (weight - 1); 
        }

        mean += frqWgt * (val - mean) / weight; 
    }

    @Override
    public void writeObject( DataOutput dataOutput ) throws IOException {
        // readObject must read the fields back in this same order: weight, mean, variance.
        dataOutput.writeDouble( weight );
        dataOutput.writeDouble( mean );
        dataOutput.writeDouble( variance );
    }

    @Override
    public VarianceStat readObject( DataInput dataInput ) throws IOException {
        weight = dataInput.readDouble();
        mean = dataInput.readDouble();
        variance = dataInput.readDouble();
        return this;
    }
    
    @Override
    public void merge( UniStat other ) {
        VarianceStat stat = (VarianceStat)other;
        // The private merge resets this object's fields first, so this instance's values are
        // passed in as a clone to keep them.
        merge( Arrays.asList( clone(), stat ) );
        numOfMerged++;
    }
    
    public int getNMerged() {
        return numOfMerged;
    }
    
    public void remove( VarianceStat unused ) {
        // A part weighing less than 1 is ignored.
        if( unused.weight < 1 ) {
            return;
        }
        
        VarianceStat total = clone();
        weight = total.weight - unused.weight;
        // Reverses the pooled mean. Example: removing (weight 1, mean 6, variance 0) from (3, 4,
        // 4) leaves weight 2, mean (12-6)/2 = 3 and variance 2*4 - 1*(36-16) - 2*(9-16) = 2, which
        // matches the set 2 and 4.
        mean = (total.weight * total.mean - unused.weight * unused.mean) / weight;
        if( weight > 1 ) {
            variance = (total.weight - 1) / (weight - 1) * total.variance 
                    - unused.weight / (weight - 1) * ( unused.mean * unused.mean - total.mean * total.mean )
                    - weight / ( weight - 1 ) * ( mean * mean - total.mean * total.mean );
            if ( unused.weight > 1 ) {
                variance += -(unused.weight - 1) * unused.variance / (weight - 1);
            } 
        } else {
            // With a weight of 1 or less left there is no sample variance, so the field is reset
            // to 0.
            variance = 0;
        }
    }

    public double getWeight() {
        return weight;
    }

    public double getMean() {
        // Below weight 1 the mean is reported as missing, even though the field may hold a value.
        if( weight < 1) {
            return MissingValue.getMissing();
        }
        return mean;
    }

    public double getVariance() {
        if( weight <= 1 ) {
            return MissingValue.getMissing();
        }
        return variance;
    }
    
    private void merge( List<VarianceStat> otherList ) {
        init();
        for( VarianceStat stat : otherList ) {
            // Parts without positive weight add nothing to the weight, the mean or the variance.
            if( stat.weight > 0 ) {
                weight += stat.weight;
                mean += stat.mean * stat.weight; 
            }
        }
        
        if( weight > 0 ) mean /= weight;
        
        if( weight > 1 ) {
            for( VarianceStat stat : otherList ) {
                if( stat.weight > 0 ) {
                    double tmp1 = stat.weight / (weight - 1);
                    // Because the pooled mean is the weighted mean of the parts, summing the
                    // weighted (m_i - m)(m_i + m) terms gives the squared deviations between
                    // parts. Example: merging (2, 3, 2) with (1, 6, 0) gives mean 4 and variance
                    // -7 + 1 + 10 = 4, which is the sample variance of 2, 4 and 6.
                    variance += tmp1 * ( stat.mean - mean ) * ( stat.mean + mean ); 
                    if( stat.weight > 1 ) {
                        double tmp2 = (stat.weight - 1) / (weight - 1);
                        variance += tmp2 * stat.variance;
                    }
                }
            }
        }
        
    }

    private void init() {
        weight = 0;
        mean = 0;
        variance = 0;
    }

    @Override
    public VarianceStat clone() {
        VarianceStat result = null;
        try {
            // A shallow copy is complete here because every field is a primitive.
            result = (VarianceStat) super.clone();
        } catch ( CloneNotSupportedException e ) {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
        return result;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        // Comparing bit patterns makes NaN equal to NaN and makes 0.0 differ from -0.0, which
        // matches equals; numOfMerged is left out of both.
        temp = Double.doubleToLongBits( mean );
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits( variance );
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits( weight );
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        if ( getClass() != obj.getClass() )
            return false;
        VarianceStat other = (VarianceStat) obj;
        if ( Double.doubleToLongBits( mean ) != Double.doubleToLongBits( other.mean ) )
            return false;
        if ( Double.doubleToLongBits( variance ) != Double.doubleToLongBits( other.variance ) )
            return false;
        if ( Double.doubleToLongBits( weight ) != Double.doubleToLongBits( other.weight ) )
            return false;
        return true;
    }
    
    @Override
    public String toString() {
        return "VarianceStat [weight=" + weight + ", mean=" + mean + ", variance=" + variance + "]";
    }
}
