package com.qualara.ac.acmetadata.stats;

import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Class for computing continuous field statistics, such as min, max, mean and sum of frequency weights.
 * Max and min are initialized as negative/positive infinity, mean and sums are 0 by default.  To compute standard
 * deviation, we also keep track of a second moment, using its own update formulas.
 */
public class ContinuousStatsComputer extends ContinuousStats {

  private double secondMoment; // weighted mean of squared deviations from the mean

  /**
   * Constructs a new instance with given initial values.
   */
  public ContinuousStatsComputer() {
    // initialize with unusual values to indicate state
    min = Double.POSITIVE_INFINITY;
    // The parent constructor has already run. min and max are flipped so the first update replaces
    // both, and mean starts at 0 for the running update. variance and stddev stay missing.
    max = Double.NEGATIVE_INFINITY;
    mean = 0.0;
    secondMoment = 0.0;
  }

  /**
   * Update sum of weights, min, max, mean and second moment with this value
   *
   * @param value the value
   * @param weight the weight
   *
   */
  public void update(double value, double weight) {
    // update min, max, mean and second moment
    if (value > max) {
      max = value;
    }
    if (value < min) {
      min = value;
    }
    // Weighted running update. Example: update(2,1) from empty gives mean 2 and secondMoment 0;
    // update(4,1) then gives weights 0.5 and 0.5, mean 3 and secondMoment 0.5*0.5*2*2 = 1.
    double diff = value - mean;
    // If the running sum and the weight are both 0, both ratios would be 0/0, so mean and
    // secondMoment are left as they are.
    double newFreqWts = sumFreqWts + weight;
    if (newFreqWts != 0) {
      double diffWght1 = (sumFreqWts) / newFreqWts;
      double diffWght2 = weight / newFreqWts;
      mean += diff * diffWght2;
      secondMoment = diffWght1 * secondMoment + diffWght1 * diffWght2 * diff * diff;
    }
    // sumCompWts is never changed by updates.
    sumFreqWts = newFreqWts;
  }

  /**
   * Merge another computer into this one.
   *
   * @param otherComputer the other computer
   */
  public void merge(ContinuousStatsComputer otherComputer) {

    // Skipping an empty other also avoids 0/0 when both are empty. If this one is empty, diffWght1
    // is 0 and the mean becomes the other's.
    if (otherComputer == null || otherComputer.sumFreqWts == 0) {
      return;
    }
    // merge min and max
    if (otherComputer.min < min) {
      min = otherComputer.min;
    }
    if (otherComputer.max > max) {
      max = otherComputer.max;
    }
    // merge mean and second moment
    double diff = otherComputer.mean - mean;
    double newSumFreqWts = sumFreqWts + otherComputer.sumFreqWts;
    double diffWght1 = sumFreqWts / newSumFreqWts;
    double diffWght2 = otherComputer.sumFreqWts / newSumFreqWts;
    mean += diff * diffWght2;
    secondMoment = diffWght1 * secondMoment + diffWght1 * diffWght2 * diff * diff;
    sumFreqWts = newSumFreqWts;
  }
  
  /* (non-Javadoc)
   * @see com.qualara.ac.acbase.serialization.ACSerializable#writeObject(java.io.DataOutput)
   */
  @Override
  public void writeObject(DataOutput dataOutput) throws IOException {
    // compute stdev, var
    if (sumFreqWts > 1.0) {
      // Rescales by n/(n-1), which needs sumFreqWts above 1. Example: secondMoment 1 with n 2
      // gives variance 2.
      variance = secondMoment * sumFreqWts / (sumFreqWts-1);
      stddev = Math.sqrt(variance);
    } else {
      variance = MissingValue.getMissing();
      stddev = Math.sqrt(variance);
    }
    super.writeObject(dataOutput);
    // secondMoment follows the six parent doubles, and readObject reads it last.
    dataOutput.writeDouble(secondMoment);
  }

  /* (non-Javadoc)
   * @see com.qualara.ac.acbase.serialization.ACSerializable#readObject(java.io.DataInput)
   */
  @Override
  public Object readObject(DataInput dataInput) throws IOException {
    super.readObject(dataInput);
    secondMoment = dataInput.readDouble();
    return this;
  }


  /**
   * Returns the value.
   *
   * @return variance value.
   */
  @Override
  public double getVariance() {
    if (sumFreqWts > 1.0) {
      // Recomputed and cached on each call. At or below 1, the stored field is returned unchanged.
      variance = secondMoment * sumFreqWts / (sumFreqWts-1);
    }
    return variance;
  }

  /**
   * Returns the value.
   *
   * @return stdDev value.
   */
  @Override
  public double getStdDev() {
    if (sumFreqWts > 1.0) {
      variance = secondMoment * sumFreqWts / (sumFreqWts-1);
      stddev = Math.sqrt(variance);
    }
    return stddev;
  }
}
