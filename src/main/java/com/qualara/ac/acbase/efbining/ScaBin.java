package com.qualara.ac.acbase.efbining;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The Class ScaBin stores Bin information for streaming algorithm.
 */
public class ScaBin implements ACSerializable, Cloneable {

  /** The serial version uid. */
  private static final long serialVersionUID = -5207178464105622349L;

  /** The lower of the bin. */
  double lower;

  /** The upper of the bin. */
  double upper;

  /** The mean of the bin. */
  double mean;

  /** The weight of the bin. */
  double weight;

  /**
   * Instantiates a new scalar bin.
   */
  public ScaBin() {
    // The default is a point bin at 0 with zero weight.
    this(0, 0);
  }

  /**
   * Instantiates a new scalar bin.
   * 
   * @param value
   *          the value.
   * @param weight
   *          the weight.
   */
  public ScaBin(double value, double weight) {
    this(value, value, value, weight);
  }

  /**
   * Instantiates a new scalar bin.
   * 
   * @param lower
   *          the lower.
   * @param upper
   *          the upper.
   * @param mean
   *          the mean.
   * @param weight
   *          the weight.
   */
  public ScaBin(double lower, double upper, double mean, double weight) {
    this.lower = lower;
    this.upper = upper;
    this.mean = mean;
    this.weight = weight;

  }

  /**
   * Gets the byte length.
   * 
   * @return the byte length.
   */
  public static int getByteLength() {
    // Four doubles, 32 bytes, matching what writeObject writes.
    return 4 * Double.BYTES;
  }

  /**
   * Update bin with input x and weight.
   * 
   * @param value
   *          the value.
   * @param weight
   *          the weight.
   * @return true, if succeeded.
   */
  public boolean update(double value, double weight) {
    // Values outside [lower, upper] are rejected and leave the bin unchanged; both bounds are
    // inclusive.
    boolean canUpdate = (value >= lower && value <= upper);
    if (canUpdate) {
      this.weight += weight;
      // Running weighted mean, so the weight must be added first. Example: mean 2, weight 1,
      // update(4, 1) gives weight 2 and mean 2 + 1*(4-2)/2 = 3. If the new total weight is zero
      // the division yields NaN.
      mean += weight * (value - mean) / this.weight;
    }

    return canUpdate;
  }

  /**
   * Merge the other bin contents into the current one.
   * 
   * @param other
   *          - the other bin
   */
  public void merge(ScaBin other) {
    // Bounds are widened first so that update's range check accepts other.mean when it lies within
    // the other bin's bounds; otherwise the other bin's weight could be dropped.
    if (other.lower < lower) {
      lower = other.lower;
    }
    if (other.upper > upper) {
      upper = other.upper;
    }

    update(other.mean, other.weight);
  }
  

  /**
   * True if the bin contains only one unique value. If Lower==Upper, that is,
   * the change of the betwen the two values is so small (<1e-14) that
   * double precision is not capable to show it, and then we also treat them
   * as equal.
   * 
   * @return true, if successful
   */
  public boolean containOneValue() {
    return upper - lower <= 1e-14;
  }

  /**
   * Check if the value falls in the bin.
   * 
   * @param value
   *          - the value to check
   * @return true - if the value falls in the bin, false otherwise
   */
  public boolean contains(double value) {
    return (value >= lower && value <= upper);
  }

  @Override
  protected ScaBin clone() {
    try {
      // A shallow copy is a full copy here, since all fields are primitive doubles.
      return (ScaBin) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new ACException(e, ACMessages.INTERNAL_ERROR);
    }
  }
  
  /**
   * Reset the weight and the mean.
   */
  public void resetWeightMean() {
    // Bounds are kept, so the bin still accepts the same range after the reset.
    weight = 0.0;
    mean = 0.0;
  }

  @Override
  public void writeObject(DataOutput dataOutput) throws IOException {
    // Field order lower, upper, mean, weight must match readObject.
    dataOutput.writeDouble(lower);
    dataOutput.writeDouble(upper);
    dataOutput.writeDouble(mean);
    dataOutput.writeDouble(weight);
  }

  @Override
  public Object readObject(DataInput dataInput) throws IOException {
    lower = dataInput.readDouble();
    upper = dataInput.readDouble();
    mean = dataInput.readDouble();
    weight = dataInput.readDouble();
    return this;
  }

  /**
   * Compares bit patterns, so NaN equals NaN while 0.0 and -0.0 differ; equals uses the same rule,
   * keeping the two consistent.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    long temp;
    temp = Double.doubleToLongBits(lower);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(mean);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(upper);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(weight);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    ScaBin other = (ScaBin) obj;
    if (Double.doubleToLongBits(lower) != Double.doubleToLongBits(other.lower)) {
      return false;
    }
    if (Double.doubleToLongBits(mean) != Double.doubleToLongBits(other.mean)) {
      return false;
    }
    if (Double.doubleToLongBits(upper) != Double.doubleToLongBits(other.upper)) {
      return false;
    }
    if (Double.doubleToLongBits(weight) != Double.doubleToLongBits(other.weight)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return new StringBuilder("ScaBin [lower=")
        .append(lower)
        .append(", upper=")
        .append(upper)
        .append(", mean=")
        .append(mean)
        .append(", weight=")
        .append(weight)
        .append("]")
        .toString();
  }

  public double getLower() {
    return lower;
  }

  public double getUpper() {
    return upper;
  }

  public double getMean() {
    return mean;
  }

  public double getWeight() {
    return weight;
  }

}
