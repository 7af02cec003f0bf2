package com.qualara.ac.aggregate.common;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Tuple2;

/**
 * Interface to statistics to be computed for continuous variables
 */
public interface ContStats {
    
    /**
     * Produces an object of the same class but with no values accumulated
     * @return a "cloned empty" object, which can then be used to compute
     * additional statistics.
     */
    public abstract ContStats cloneEmpty();
    
    /**
     * Indicates whether there is accumulated data
     * @return .
     */
    public abstract boolean isEmpty();
      
    /**
     * Removes all accumulated values.
     *
     */
    public abstract void empty();
    
    /**
     * Method to add an additional value to the statistics accumulated for
     * a column
     * @param x RealVal or ListVal containing additional values
     * @param freqWeight number of cases represented by the value x
     * @return true if value is real and the update succeeds; LIST records
     * will return true as well
     */
    public abstract boolean update(DataVal x, double freqWeight);
    
    /**
     * Updates the statistics accumulated with those from another
     * object
     * @param otherStats an object with statistics of the same class
     * @return true if successful; if otherStats is of a different class,
     * update fails and returns false.
     */
    public abstract boolean combine(ContStats otherStats);
    
    /**
     * Minimum and maximum accumulated values.
     * @return a tuple of the same standard type, minimum and maximum
     * of the values accumulated in this object. Returns null values as
     * requested statistics if no values have been accumulated.
     */
    public abstract Tuple2<? extends Object, ? extends Object>getExtrema();
    
    /**
     * Mean of the values accumulated.
     * @return arithmetic mean of accumulated values. Returns null
     * if not requested or no values have been accumulated.
     */
    public abstract Double getMean();
    
    /**
     * Sum of the values accumulated.
     * @return total sum. Returns null
     * if not requested or no values have been accumulated.
     */
    public abstract Number getSum();
    
    /**
     * Sum of the squares of the values accumulated.
     * @return total sum of squares. Returns null
     * if not requested or no values have been accumulated.
     */
    public abstract Double getSumOfSquares();
    
    /**
     * Standard deviation of the values accumulated.
     * @return square root of the sample variance of accumulated values.
     * Returns null if not requested or no values have been accumulated.
     */
    public abstract Double getStdDev();

    /**
     * Variance of the values accumulated.
     * @return sample variance of accumulated values.
     * Returns null if not requested or no values have been accumulated.
     */
    public abstract Double getVariance();
    
    /**
     * Sum of the frequency weights. This equals the number of cases represented by 
     * the data accumulated
     * @return number, initial value is 0.0
     */
    public abstract Double getSumFreqWeights();
    
    /**
     * Three largest values accumulated.
     * @return a three-element array of the three largest values accumulated in
     * descending order. If fewer than three values have been accumulated, the 
     * corresponding array elements are null. Null array elements are also returned if 
     * statistics for top values were not requested, and all array elements may be null
     * if no values have been accumulated yet
     */
    public abstract Number[] getTopThree();
    
    /**
     * Retrieves a statistic, generically specified, for the data accumulated
     * @param f an AggregationFunction, used to determined which statistic to report
     * @return value of the statistic requested, or null if not requested or
     * not applicable given the values accumulated so far. If f is not a 
     * function requiring continuous data, the method returns a null 
     * (REAL or ListVal) value
     */
    public abstract DataVal getFunctionValue(AggregationFunction f);
    
    /**
     * Creates a Record representing a summary of statistics generated so far;
     * @return A Record (whose class is implemented internally). Use the 
     * record field access methods to access statistics as fields.
     */
    public abstract Record dump();
    
    /**
     * Creates a Record representing a summary of statistics generated for a
     * single value x; used to represent a record used to update other statistics
     * @param x value
     * @param freqWeight frequency weight corresponding to x
     * @return record representing the input value x with statistics such that it
     * can be passed to the combine() method.
     */
    public abstract Record dump(DataVal x, double freqWeight);
    
    
    /**
     * Populates statistics from a Record. Useful for intermediate aggregation,
     * after which we need to restore data into statistics.
     * @param interStats Record to be restored
     * @param startIx starting position in interStats record from which to  restore field 
     * values 
     * @return number of fields in interStats consumed by this method
     */
    public abstract int restore(Record interStats, int startIx);    
}
