package com.qualara.ac.acbase.efbining;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The Class ScaOrdStat.
 */
public class ScaOrdStat implements ACSerializable {
  
  /** The serial version uid. */
  private static final long serialVersionUID = -1079673180314055365L;
  
  /** The bin list. */
  public ScaBinList binList;

  /** The percentile list. */
  public PercentileList percentileList;
  
  /** The total non-missing input weight. */
  public double totalWeight;
  
  /**
   * Instantiates a new order statistics.
   */
  public ScaOrdStat() {
    this.binList = null;
    this.percentileList = null;
    // Both lists stay null and the weight holds the missing-value marker until readObject fills
    // them in.
    this.totalWeight = MissingValue.getMissing();
  }
  
  /**
   * Instantiates a new order statistics.
   *
   * @param binList the bin list
   * @param percentileList the percentile list
   * @param totalWeight - the weight
   */
  public ScaOrdStat(ScaBinList binList,
                 PercentileList percentileList,
                 double totalWeight) {
    this.binList = binList;
    this.percentileList = percentileList;
    this.totalWeight = totalWeight;
  }

  /**
   * Checks whether both the {@link #binList} and the {@link #percentileList} are exact.
   * <br/>If one of them is of non-exact state, the method will return false.
   *  
   * @return true if both the {@link #binList} and the {@link #percentileList} are exact, 
   *         and false if one of them is not.
   */
  public boolean isExact(){
    // Requires both lists to be non-null; calling this on a default-constructed instance throws
    // NullPointerException.
    boolean exact = false;
    
    exact = binList.isExact() && percentileList.isExact();
    
    return exact;
  }
    
  @Override
  public void writeObject(DataOutput dataOutput) throws IOException {
    // The write order of bin list, percentile list and total weight must match readObject.
    EFBinSerializationUtils.writeScaBinList(binList, dataOutput);
    ACSerializationUtils.writeObject(
        PercentileList.class, percentileList, dataOutput);
    dataOutput.writeDouble(totalWeight);
  }

  @Override
  public Object readObject(DataInput dataInput) throws IOException {
    // The bin list is rebuilt through a default factory, so it comes back as an ARRAYLIST-type
    // list whatever type was written.
    binList =
        EFBinSerializationUtils.readScaBinList(dataInput,
                                               new ScaBinListFactory());
    percentileList = 
        ACSerializationUtils.readObject(PercentileList.class, dataInput);
    totalWeight = dataInput.readDouble();
    return this;
  }

  @Override
  public String toString() {
    return new StringBuilder("OrderStatistics [binList=")
        .append(binList)
        .append(", percentileList=")
        .append(percentileList)
        .append(", ")
        .append("weight=")
        .append(totalWeight)
        .append("]")
        .toString();
  }

  /**
   * Hash and equals both cover the two lists and the weight bit pattern, so a NaN weight compares
   * equal to itself.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result 
                   + ((binList == null) ? 0 : binList.hashCode());
    result = prime * result 
                   + ((percentileList == null) ? 0 : percentileList.hashCode());
    long temp;
    temp = Double.doubleToLongBits(totalWeight);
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
    ScaOrdStat other = (ScaOrdStat) obj;
    if (binList == null) {
      if (other.binList != null)
        return false;
    } else if (!binList.equals(other.binList))
      return false;
    if (percentileList == null) {
      if (other.percentileList != null)
        return false;
    } else if (!percentileList.equals(other.percentileList))
      return false;
    if (Double.doubleToLongBits(totalWeight) != Double
        .doubleToLongBits(other.totalWeight))
      return false;
    return true;
  }

  public ScaBinList getBinList() {
    return binList;
  }

  public PercentileList getPercentileList() {
    return percentileList;
  }

  public double getTotalWeight() {
    return totalWeight;
  }

}
