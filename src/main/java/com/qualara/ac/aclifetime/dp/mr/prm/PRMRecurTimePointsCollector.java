/*
 * Gathers the distinct begin and end times from recurrent event records so they can serve as
 * shared time points, and tracks the latest end time and whether any record reports a failure.
 * Records arrive per subject through the list-based updateTimePoint. Partial collectors are
 * combined with merge and passed between stages with writeObject and readObject. Collection stops
 * for good once the number of distinct points reaches the limit from the settings. The per-event
 * updateTimePoint and calculator do nothing here.
 */
package com.qualara.ac.aclifetime.dp.mr.prm;

import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.enums.RecurrentDataStatus;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.datarecord.DataVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;
import java.util.TreeSet;

public class PRMRecurTimePointsCollector implements TimePointsCollector{

	/**
	 * The value -1 means no end time has been recorded yet, so the first valid list always
	 * replaces it.
	 */
	private double maxTimePoint = -1;
	private static final long serialVersionUID = 1L;
	/**
	 * The set is sorted and holds each time once, so a time shared by several records or subjects
	 * counts once toward the limit.
	 */
	private TreeSet<Double> recurrentTimePoints;
	private int maxNumObservations = 0;
	/**
	 * Once true, updateTimePoint ignores all further input, and merge stops taking the other
	 * side's data.
	 */
	private boolean isOverLimitation = false;
	private boolean hasFaiureStatus = false;

	private DPSettings settings = null;
	public PRMRecurTimePointsCollector() {
		recurrentTimePoints = new TreeSet<Double>();
	}

	public PRMRecurTimePointsCollector(DPSettings dpSettings) {
	  recurrentTimePoints = new TreeSet<Double>();
    settings = dpSettings;
}

	@Override
	public void updateTimePoint(
			DataVal subjectID,
			RecurrentDataStatus status,
			List<double[]> recordList) {
		if (!isOverLimitation) {
			if (status == RecurrentDataStatus.VALID) {
				// update max time point
				if (settings.getEndFieldIndex() != -1) {
					// The maximum is taken from the last record's end value only.
					double lastEndTime = recordList.get(recordList.size() - 1)[settings
							.getEndFieldIndex()];
					if (maxTimePoint == -1) {
						maxTimePoint = lastEndTime;
					}
					if (maxTimePoint < lastEndTime) {
						maxTimePoint = lastEndTime;
					}
				}else {
				  // without an end field, the end time is the sum of the begin times
				  double lastEndTime = 0;
				  // If the begin values are 2, 3 and 5, the derived end time is 10, and it becomes
				  // the maximum if it exceeds the current one.
				  for (int i = 0; i < recordList.size(); i++) {
				    lastEndTime += recordList.get(i)[settings.getBeginFieldIndex()];
				  }
				  
				  if (maxTimePoint == -1) {
            maxTimePoint = lastEndTime;
          }
          if (maxTimePoint < lastEndTime) {
            maxTimePoint = lastEndTime;
          }
				}
				
			} else if (status == RecurrentDataStatus.NONCONSECUTIVE) {
				// update max time point
				double lastEndTime = recordList.get(recordList.size() - 1)[settings
						.getEndFieldIndex()];
				if (maxTimePoint == -1) {
					maxTimePoint = lastEndTime;
				}
				if (maxTimePoint < lastEndTime) {
					maxTimePoint = lastEndTime;
				}
			}

			// Each record adds its begin time, and adds its end time only when an end field is
			// configured.
			for (double[] record : recordList) {
				double beginTime = record[settings.getBeginFieldIndex()];

				recurrentTimePoints.add(beginTime);

				if (settings.getEndFieldIndex() != -1) {
					recurrentTimePoints
							.add(record[settings.getEndFieldIndex()]);
				}

				// remember whether any record has a failure status
				if (!hasFaiureStatus) {
					// Without a status field, the status is 0 before it goes through
					// StatusType.fromInt.
					double recurdsStatus = 0;
					if (settings.getStatusFieldIndex() != -1) {
						recurdsStatus = record[settings.getStatusFieldIndex()];
					}
					StatusType statusType = StatusType.fromInt((int) recurdsStatus);
					if (statusType == StatusType.Failure) {
						hasFaiureStatus = true;
					}
				}
			}
			
			// The limit is checked only after the whole list is added, so the set can overshoot
			// it. With a limit of 10, a set of 8 and four new distinct times, 12 points are kept
			// and the flag is then set.
			if (recurrentTimePoints.size() >= settings.getMaxNumFailureTimes()) {
				isOverLimitation = true;
			}
		}
	}

	@Override
	public int getNMerged() {
		return 0;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// readObject reads the fields back in this order: maximum, the two flags, then the set.
		// settings and maxNumObservations are not written.
		dataOutput.writeDouble(maxTimePoint);
		
		dataOutput.writeBoolean(isOverLimitation);
		dataOutput.writeBoolean(hasFaiureStatus);

		DPUtils.writeDoubleTreeSet(recurrentTimePoints, dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		maxTimePoint = dataInput.readDouble();

		isOverLimitation = dataInput.readBoolean();
		hasFaiureStatus = dataInput.readBoolean();
		
		recurrentTimePoints = DPUtils.readDoubleTreeSet(dataInput);
		return this;
	}

	@Override
	public void merge(TimePointsCollector other) {
		// The other collector must be of this same class, or the cast throws.
		PRMRecurTimePointsCollector collectorOther = (PRMRecurTimePointsCollector) other;

		// An over-limit state on either side carries over, and from then on the maximum, the set
		// and the failure flag are no longer merged.
		if (collectorOther.isOverLimitation) {
			isOverLimitation = true;
		}

		if (!isOverLimitation) {
			recurrentTimePoints.addAll(collectorOther.recurrentTimePoints);
			
			if (collectorOther.maxTimePoint > maxTimePoint) {
				maxTimePoint = collectorOther.maxTimePoint;
			}
			if (collectorOther.hasFaiureStatus) {
				hasFaiureStatus = collectorOther.hasFaiureStatus;
			}
		}
	}

	public double getMaxTimePoint() {
		return maxTimePoint;
	}

	public double[] getRecurrentTimePoint() {
		return DPUtils.treeSetToArray(recurrentTimePoints);
	}

	public boolean isOverLimitation() {
		return isOverLimitation;
	}

	public void setOverLimitation(boolean isOverLimitation) {
		this.isOverLimitation = isOverLimitation;
	}

	@Override
	public String getInstanceClassName() {
		return PRMRecurTimePointsCollector.class.getName();
	}

	@Override
	public PRMRecurTimePointsCollector clone() {
		PRMRecurTimePointsCollector obj = null;
		// The clone has the same settings but starts empty, with no time points, maximum or flags
		// copied.
		obj = new PRMRecurTimePointsCollector(this.settings);
		return obj;
	}

  @Override
  public void updateTimePoint(StatusType status, double beginTime,
      double endTime, double frequency) {
  }

  @Override
  public void calculator() {
  }

  public boolean isHasFaiureStatus() {
    return hasFaiureStatus;
  }

  public void setHasFaiureStatus(boolean hasFaiureStatus) {
    this.hasFaiureStatus = hasFaiureStatus;
  }
}
