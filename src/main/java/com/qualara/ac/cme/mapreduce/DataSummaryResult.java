/*
 * Accumulates running statistics over a stream of doubles: count, mean and variance through
 * MeanVariance, minimum and maximum. update adds one value, and merge folds in another partial
 * result so separate summaries can be combined. writeObject and readObject carry the four
 * statistics but not the merge counter.
 */
package com.qualara.ac.cme.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.cme.stats.MeanVariance;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * The result/container of statistics (count, meamVariance, min, max)
 */
public class DataSummaryResult implements ACSerializable, Mergeable<DataSummaryResult> {

  /**
   * LOGGER
   */
  private static final Logger log = Logger.getLogger(DataSummaryResult.class);

  private static final long serialVersionUID = 1L;

  /**
   * count
   */
  private int count;

  /**
   * meanVariance
   */
  private MeanVariance meanVariance;

  /**
   * min
   */
  private double min;

  /**
   * max
   */
  private double max;

  /**
   * merges
   */
  private int nMerged;

  /**
   * Starting min at the largest double and max at its negative lets the first value replace both.
   * It also keeps an empty summary from changing min or max when it is merged into another.
   */
  public DataSummaryResult() {
    count = 0;
    meanVariance = new MeanVariance();
    min = Double.MAX_VALUE;
    max = -(Double.MAX_VALUE);
    nMerged = 0;
  }

  /**
   * Update count, meanVariance, min, max with the given value
   * 
   * @param value
   */
  public void update(double value) {
    // For values 4, -1 and 9 this gives count 3, min -1 and max 9. A NaN is counted and passed to
    // meanVariance but never changes min or max, since comparisons with NaN are false.
    count++;
    meanVariance.update(value);
    if (min > value) {
      min = value;
    }
    if (max < value) {
      max = value;
    }
  }

  /**
   * Get count
   * 
   * @return int
   */
  public int getCount() {
    return count;
  }

  /**
   * Get meanVariance
   * 
   * @return MeanVariance
   */
  public MeanVariance getMeanVariance() {
    return meanVariance;
  }

  /**
   * Get min
   * 
   * @return double
   */
  public double getMin() {
    return min;
  }

  /**
   * Get max
   * 
   * @return double
   */
  public double getMax() {
    return max;
  }

  /**
   * Get mean
   * 
   * @return double
   */
  public double getMean() {
    return meanVariance.getfMean();
  }

  /**
   * Get StdDev
   * 
   * @return double
   */
  public double getStdDev() {
    return meanVariance.getfVariance();
  }

  @Override
  public void merge(DataSummaryResult result) {
    if (log.isDebugEnabled()) {
      log.debug("merge is " + nMerged);
    }
    // Counts add, and the extremes take the wider of the two ranges. nMerged counts merge calls,
    // not records.
    count += result.getCount();
    meanVariance.merge(result.getMeanVariance());
    if (min > result.getMin()) {
      min = result.getMin();
    }
    if (max < result.getMax()) {
      max = result.getMax();
    }
    nMerged++;
  }

  @Override
  public int getNMerged() {
    return nMerged;
  }

  @Override
  public void writeObject(DataOutput dataOutput) throws IOException {
    // nMerged is not written, so an instance filled by readObject keeps its own counter.
    dataOutput.writeInt(count);
    ACSerializationUtils.writeObject(MeanVariance.class, meanVariance, dataOutput);
    dataOutput.writeDouble(min);
    dataOutput.writeDouble(max);

  }

  @Override
  public Object readObject(DataInput dataInput) throws IOException {
    count = dataInput.readInt();
    meanVariance = ACSerializationUtils.readObject(MeanVariance.class, dataInput);
    min = dataInput.readDouble();
    max = dataInput.readDouble();
    return this;
  }



}
