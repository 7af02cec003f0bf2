package com.qualara.ac.acmetadata.stats;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Reference class for continuous variable statistics.  By default, min and max are negative and positive
 * infinity, mean, stddev and variance are missing, and the sums of weights are 0.
 */
public class ContinuousStats implements VariableStats, ACSerializable, Cloneable {
  private static final long serialVersionUID = -3679596675051333378L;
  protected double min;
  protected double max;
  protected double mean;
  protected double stddev;
  protected double variance;
  protected double sumFreqWts;
  protected double sumCompWts;

  /**
   * Constructs a new instance.
   */
  public ContinuousStats() {
    // Defaults span the widest range, so an unset min or max never excludes a value. Mean, stddev
    // and variance start as the missing-value marker.
    min = Double.NEGATIVE_INFINITY;
    max = Double.POSITIVE_INFINITY;
    mean = MissingValue.getMissing();
    stddev = MissingValue.getMissing();
    variance = MissingValue.getMissing();
    sumFreqWts = 0.0;
    sumCompWts = 0.0;
  }

  /**
   * Constructs a new instance with these values.
   *
   * @param minVal minimum.
   * @param maxVal maximum.
   */
  public ContinuousStats(double minVal, double maxVal) {
    this();

    min = minVal;
    max = maxVal;
  }

  /**
   * Constructs a new instance with these values.
   *
   * @param minVal minimum.
   * @param maxVal maximum.
   * @param meanVal mean.
   * @param devVal standard deviation.
   */
  public ContinuousStats(double minVal, double maxVal, double meanVal, double devVal) {
    // variance keeps its missing default here; it is not derived from devVal.
    this();

    min = minVal;
    max = maxVal;
    mean = meanVal;
    stddev = devVal;
  }

  /* (non-Javadoc)
   * @see com.qualara.ac.acmetadata.stats.VariableStats#getStatsType()
   */
  @Override
  public StatsType getStatsType() {
    return StatsType.Continuous;
  }

  /**
   * Returns the value.
   *
   * @return the min value.
   */
  public double getMin() {
    return min;
  }

  /**
   * Sets the min value.
   *
   * @param minVal the min value to set.
   */
  public void setMin(double minVal) {
    min = minVal;
  }

  /**
   * Returns the value.
   *
   * @return the max value.
   */
  public double getMax() {
    return max;
  }

  /**
   * Sets the max value.
   *
   * @param maxVal the max value to set.
   */
  public void setMax(double maxVal) {
    max = maxVal;
  }

  /**
   * Returns the value.
   *
   * @return the mean.
   */
  public double getMean() {
    return mean;
  }

  /**
   * Sets the mean.
   *
   * @param meanVal the mean value to set.
   */
  public void setMean(double meanVal) {
    mean = meanVal;
  }

  /**
   * Returns the value.
   *
   * @return the standard deviation.
   */
  public double getStdDev() {
    return stddev;
  }

  /**
   * Sets the stddev value.
   *
   * @param devVal the standard deviation to set.
   */
  public void setStdDev(double devVal) {
    stddev = devVal;
  }
  
  /**
   * Returns the variance.
   *
   * @return the variance value.
   */
  public double getVariance() {
    return variance;
  }

  /**
   * Sets the variance value.
   *
   * @param variance the variance to set.
   */
  public void setVariance(double variance) {
    // Set independently of stddev; neither setter updates the other.
    this.variance = variance;
  }

  /**
   * Returns the sum of frequency weights.
   *
   * @return the sum of frequency weights.
   */
  public double getSumFreqWts() {
    return this.sumFreqWts;
  }

  /**
   * Sets the sum of frequency weights.
   *
   * @param sumFreqWtsVal the sum of frequency weights.
   */
  public void setSumFreqWts(double sumFreqWtsVal) {
    this.sumFreqWts = sumFreqWtsVal;
  }

  /**
   * Returns the sum of composite weights.
   *
   * @return the sum of composite weights.
   */
  public double getSumCompWts() {
    return this.sumCompWts;
  }

  /**
   * Sets the sum of composite weights.
   *
   * @param sumCompWtsVal the sum of composite weights.
   */
  public void setSumCompWts(double sumCompWtsVal) {
    this.sumCompWts = sumCompWtsVal;
  }

  /* (non-Javadoc)
   * @see com.qualara.ac.acbase.serialization.ACSerializable#writeObject(java.io.DataOutput)
   */
  @Override
  public void writeObject(DataOutput dataOutput) throws IOException {

    // readObject reads these same six doubles (48 bytes) in this order, so the two must change
    // together. variance is not part of the stream.
    dataOutput.writeDouble(this.min);
    dataOutput.writeDouble(this.max);
    dataOutput.writeDouble(this.mean);
    dataOutput.writeDouble(this.stddev);
    dataOutput.writeDouble(this.sumFreqWts);
    dataOutput.writeDouble(this.sumCompWts);
  }

  /* (non-Javadoc)
   * @see com.qualara.ac.acbase.serialization.ACSerializable#readObject(java.io.DataInput)
   */
  @Override
  public Object readObject(DataInput dataInput) throws IOException {

    // Must mirror the order in writeObject. variance keeps its current value, which is the missing
    // default for a newly constructed instance.
    this.min = dataInput.readDouble();
    this.max = dataInput.readDouble();
    this.mean = dataInput.readDouble();
    this.stddev = dataInput.readDouble();
    this.sumFreqWts = dataInput.readDouble();
    this.sumCompWts = dataInput.readDouble();
    return this;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // All fields are primitive doubles, so the shallow copy from super.clone is fully independent.
    return super.clone();
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ContinuousStats [max=").append(max)
        .append(", mean=").append(mean)
        .append(", min=").append(min)
        .append(", stddev=").append(stddev)
        .append(", sumCompWts=").append(sumCompWts)
        .append(", sumFreqWts=").append(sumFreqWts)
        .append(", variance=").append(variance)
        .append("]");
    return builder.toString();
  }
}
