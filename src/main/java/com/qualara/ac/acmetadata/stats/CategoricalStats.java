package com.qualara.ac.acmetadata.stats;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Reference class for categorical variable's statistics.  Values include weighted counts of each category.
 */
public class CategoricalStats implements VariableStats, ACSerializable, Cloneable {
  private static final long serialVersionUID = 9021737398592115228L;
  // sum of frequency weights for each category
  protected double[] sumFrqWts;

  /**
   * Constructs a new instance.
   */
  public CategoricalStats() {
  }

  /**
   * Constructs a new instance with these values.
   *
   * @param sumFrqWts sum of frequency weights for each category.
   */
  public CategoricalStats(double[] sumFrqWts) {
    this.setSumFrqWts(sumFrqWts);
  }

  /* (non-Javadoc)
   * @see com.qualara.ac.acmetadata.stats.VariableStats#getStatsType()
   */
  @Override
  public StatsType getStatsType() {
    return StatsType.Categorical;
  }

  /**
   * Returns the value.
   *
   * @return array of the sum of frequency weights for each category.
   */
  public double[] getSumFrqWts() {
    // Returns a copy so callers cannot change the stored weights; null stays null.
    return this.sumFrqWts != null ? this.sumFrqWts.clone() : null;
  }

  /**
   * Sets the value.
   *
   * @param sumFrqWts array of the sum of frequency weights for each category.
   */
  public void setSumFrqWts(double[] sumFrqWts) {
    // Stores a copy so later changes to the caller's array do not reach this object.
    this.sumFrqWts = sumFrqWts != null ? sumFrqWts.clone() : null;
  }

  /* (non-Javadoc)
   * @see com.qualara.ac.acbase.serialization.ACSerializable#writeObject(java.io.DataOutput)
   */
  @Override
  public void writeObject(DataOutput dataOutput) throws IOException {

    // readObject must use the matching readDoubleArray so the stream stays aligned.
    ACSerializationUtils.writeDoubleArray(this.sumFrqWts, dataOutput);
  }

  /* (non-Javadoc)
   * @see com.qualara.ac.acbase.serialization.ACSerializable#readObject(java.io.DataInput)
   */
  @Override
  public Object readObject(DataInput dataInput) throws IOException {

    // The array is freshly read, so it is stored without copying. Returning this lets callers use
    // the result directly.
    this.sumFrqWts = ACSerializationUtils.readDoubleArray(dataInput);
    return this;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    CategoricalStats result = (CategoricalStats)super.clone();

    // super.clone shares the array reference; cloning it keeps the copy's weights independent of
    // this object.
    result.sumFrqWts = this.sumFrqWts != null ? result.sumFrqWts.clone() : null;

    return result;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return new StringBuilder("CategoricaldStats {")
                .append("statsType=").append(this.getStatsType()).append(", ")
                .append("sumFrqWts=").append(Arrays.toString(this.sumFrqWts))
                .append("}")
                .toString();
  }
}
