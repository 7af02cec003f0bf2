/*
 * Tracks the earliest and latest time seen across single failure events, so the time axis can be
 * bounded. Each event arrives through the per-event updateTimePoint. Partial results combine
 * through merge and travel through writeObject and readObject. The list-based updateTimePoint and
 * calculator do nothing here.
 */
package com.qualara.ac.aclifetime.dp.mr.prm;

import com.qualara.ac.aclifetime.dp.enums.RecurrentDataStatus;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

public class PRMTimePointsCollector implements TimePointsCollector {
  /**
   * In both bounds, -1 means that no event has been seen yet.
   */
  private double maxTimePoint = -1;
  private double minTimePoint = -1;

  private static final long serialVersionUID = 1L;

  private DPSettings settings = null;
  public PRMTimePointsCollector() {
  }

  public PRMTimePointsCollector(DPSettings dpSettings) {
    settings = dpSettings;
}

  @Override
  public void updateTimePoint(
      StatusType status,
      double beginTime,
      double endTime,
      double frequency) {
    // When an end field is configured, an event spans from begin to end, and a missing begin falls
    // back to the end time.
    if (settings.getEndFieldIndex() != -1) {
      double validTimePoint = beginTime;
      if (MissingValue.isMissing(beginTime)) {
        validTimePoint = endTime;
      }

      // The first event seeds both bounds, so the comparisons below never test against the -1
      // placeholder.
      if (maxTimePoint == -1) {
        maxTimePoint = validTimePoint;
      }

      if (minTimePoint == -1) {
        minTimePoint = validTimePoint;
      }

      // With begin 3 and end 9, the minimum can drop to 3 and the maximum can rise to 9. With
      // begin missing and end 7, only 7 is compared on both sides.
      if (MissingValue.isMissing(beginTime)) {
        if (endTime > maxTimePoint) {
          maxTimePoint = endTime;
        }
        if (endTime < minTimePoint) {
          minTimePoint = endTime;
        }
      } else if (MissingValue.isMissing(endTime)) {
        if (beginTime > maxTimePoint) {
          maxTimePoint = beginTime;
        }
        if (beginTime < minTimePoint) {
          minTimePoint = beginTime;
        }
      } else {
        if (endTime > maxTimePoint) {
          maxTimePoint = endTime;
        }
        if (beginTime < minTimePoint) {
          minTimePoint = beginTime;
        }
      }

    } else {
      // Without an end field, only the begin time moves the bounds.
      if (maxTimePoint == -1) {
        maxTimePoint = beginTime;
      }
      if (minTimePoint == -1) {
        minTimePoint = beginTime;
      }

      if (beginTime > maxTimePoint) {
        maxTimePoint = beginTime;
      }
      if (beginTime < minTimePoint) {
        minTimePoint = beginTime;
      }
    }

  }


  @Override
  public int getNMerged() {
    return 0;
  }


  @Override
  public void writeObject(DataOutput dataOutput) throws IOException {
    // The minimum and maximum must be read back in the same order they are written.
    dataOutput.writeDouble(maxTimePoint);
    dataOutput.writeDouble(minTimePoint);
  }

  @Override
  public Object readObject(DataInput dataInput) throws IOException {
    maxTimePoint = dataInput.readDouble();
    minTimePoint = dataInput.readDouble();
    return this;
  }

  @Override
  public void merge(TimePointsCollector other) {
    PRMTimePointsCollector collectorOther = (PRMTimePointsCollector) other;

    // A side that has seen nothing takes the other side's bounds directly.
    if (maxTimePoint == -1) {
      maxTimePoint =collectorOther.maxTimePoint;
    }

    if (minTimePoint == -1) {
      minTimePoint =collectorOther.minTimePoint;
    }

    if (collectorOther.maxTimePoint > maxTimePoint) {
      maxTimePoint = collectorOther.maxTimePoint;
    }
    // The check for -1 keeps an empty other side from lowering a real minimum to -1.
    if (collectorOther.minTimePoint != -1 && collectorOther.minTimePoint < minTimePoint) {
      minTimePoint = collectorOther.minTimePoint;
    }
  }

  public double getMaxTimePoint() {
    return maxTimePoint;
  }

  public double getMinTimePoint() {
    return minTimePoint;
  }

  @Override
  public String getInstanceClassName() {
    return PRMTimePointsCollector.class.getName();
  }

  @Override
  public PRMTimePointsCollector clone() {
    PRMTimePointsCollector obj = null;
    // The clone shares the settings but starts with both bounds unset.
    obj = new PRMTimePointsCollector(settings);
    return obj;
  }

  @Override
  public void updateTimePoint(DataVal subjectID, RecurrentDataStatus status,
      List<double[]> recordList) {
  }

  @Override
  public void calculator() {
  }
}
