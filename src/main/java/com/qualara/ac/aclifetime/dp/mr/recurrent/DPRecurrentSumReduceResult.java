/*
 * Holds one reduce-stage summary for recurrent event data. It carries the subject IDs, factor
 * counts, a pluggable time points collector, the dropped subjects and the subject total. Results
 * from separate reducers combine through merge, which runs the superclass merge and then combines
 * predictors, collectors and lists until a stop flag is set. writeObject and readObject must stay
 * in matching order, because the collector is rebuilt from the class name written just before it.
 */
package com.qualara.ac.aclifetime.dp.mr.recurrent;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.enums.RecurrentDataStatus;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector;
import com.qualara.ac.aclifetime.shared.LifeTimeBaseSummary;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.acregres.FactorCounts;
import com.qualara.datarecord.DataVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DPRecurrentSumReduceResult extends LifeTimeBaseSummary implements
		ACSerializable, Mergeable<DPRecurrentSumReduceResult> {

	private static final long serialVersionUID = 1L;
	/**
	 * Starts at 1 so that a single result counts itself. Merging adds the other side's count, so
	 * merging two fresh results gives 2.
	 */
	private int nMerged = 1;
	private DataVal subjectID = null;
	private DataVal incorStaSubjectID = null;
	private FactorCounts predictors = null;
	/**
	 * Merging appends the other side's IDs without removing duplicates.
	 */
	private List<DataVal> droppedSubList = new ArrayList<DataVal>();
	private int totalSubCount = 0;
	/** Records after a subject's first failure that parametric regression leaves out. */
	private int casesAfter1stFailUW = 0;
	private int casesAfter1stFailW = 0;

	private TimePointsCollector timePointsCollector = null;
	private String collectorInstanceClassName = null;
	/**
	 * Once true, merge stops combining predictors, collectors, dropped subjects and totals.
	 */
	private Boolean isStop = false;

	private RecurrentDataStatus recurrentDataStatus = RecurrentDataStatus.VALID;
	
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// The superclass state comes first in the stream, and readObject reads it first as well.
		super.writeObject(dataOutput);
		
		ACSerializationUtils.writeDataVal(subjectID, dataOutput);
		ACSerializationUtils.writeDataVal(incorStaSubjectID, dataOutput);
		// A null predictors field is replaced with an empty FactorCounts, so the reader always
		// finds one to read.
		if (null == predictors) {
			predictors = new FactorCounts();
		}
		predictors.writeObject(dataOutput);
		ACSerializationUtils.writeString(collectorInstanceClassName, dataOutput);
		// The class name goes just before the collector so that readObject can choose which type
		// to build.
		DPUtils.writeObject(collectorInstanceClassName, timePointsCollector, dataOutput);
		dataOutput.writeBoolean(isStop);
		// A null status is written as -1.
		dataOutput.writeInt(recurrentDataStatus == null ? -1 : recurrentDataStatus.ordinal());
		
		ACSerializationUtils.writeDataValList(droppedSubList, dataOutput);
		dataOutput.writeInt(totalSubCount);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		super.readObject(dataInput);
		
		subjectID = ACSerializationUtils.readDataVal(dataInput);
		incorStaSubjectID = ACSerializationUtils.readDataVal(dataInput);
    if (null == predictors) {
      predictors = new FactorCounts();
    }
		// The result is assigned from what readObject returns rather than relying on the call to
		// update the instance.
		predictors = (FactorCounts) predictors.readObject(dataInput);
		
		collectorInstanceClassName = ACSerializationUtils
				.readString(dataInput);
		timePointsCollector = DPUtils.readObject(
				collectorInstanceClassName, dataInput);
		isStop = dataInput.readBoolean();
		
		int dataStatus = dataInput.readInt();
		// On a negative value the status keeps its current value, which is VALID for a new
		// instance.
		if (dataStatus >= 0) {
			recurrentDataStatus = RecurrentDataStatus.valueOf(dataStatus);
		}
		
		droppedSubList = ACSerializationUtils
				.readDataValArrayList(dataInput);
		
		totalSubCount = dataInput.readInt();
		return this;
	}

	@Override
	public void merge(DPRecurrentSumReduceResult other) {
		// The superclass merge and the merge count always run, even after this result has stopped.
		super.merge(other);
		nMerged += other.nMerged;
		// Once stopped, merges change only the superclass state and the merge count. If the other
		// side is stopped, its content is still taken in this merge.
		if (!isStop) {
			if (null == predictors) {
				predictors = new FactorCounts();
			}
			predictors.mergeObject(other.predictors);
			// Both results must hold non-null collectors of the same class, since each collector's
			// merge casts the other.
			timePointsCollector.merge(other.timePointsCollector);
			if (other.isStop) {
				this.isStop = other.isStop;
			}

			this.droppedSubList.addAll(other.droppedSubList);
			this.totalSubCount += other.totalSubCount;

		}
	}

	/**
	 * Counts this result and every result merged into it.
	 */
	@Override
	public int getNMerged() {
		return nMerged;
	}

	@Override
	public String toString() {
		// subjectID must be set, or toString throws a NullPointerException.
		String result = "DPRecurrentSumReduceResult:"
				+ this.subjectID.toString();
		return result;
	}

	public DataVal getSubjectID() {
		return subjectID;
	}

	public void setSubjectID(DataVal subjectID) {
		this.subjectID = subjectID;
	}

	public FactorCounts getPredictors() {
		return predictors;
	}

	public void setPredictors(FactorCounts predictors) {
		this.predictors = predictors;
	}

	public TimePointsCollector getTimePointsCollector() {
		return timePointsCollector;
	}

	public void setTimePointsCollector(
			TimePointsCollector timePointsCollector) {
		this.timePointsCollector = timePointsCollector;
	}

	public String getCollectorInstanceClassName() {
		return collectorInstanceClassName;
	}

	public void setCollectorInstanceClassName(String collectorInstanceClassName) {
		this.collectorInstanceClassName = collectorInstanceClassName;
	}

	public List<DataVal> getDroppedSubList() {
		return droppedSubList;
	}

	public void setDroppedSubList(List<DataVal> droppedSubList) {
		this.droppedSubList = droppedSubList;
	}

	public int getTotalSubCount() {
		return totalSubCount;
	}

	public void setTotalSubCount(int totalSubCount) {
		this.totalSubCount = totalSubCount;
	}

	public Boolean getIsStop() {
		return isStop;
	}

	public void setIsStop(Boolean isStop) {
		this.isStop = isStop;
	}

	public DataVal getIncorStaSubjectID() {
		return incorStaSubjectID;
	}

	public void setIncorStaSubjectID(DataVal incorStaSubjectID) {
		this.incorStaSubjectID = incorStaSubjectID;
	}

  public RecurrentDataStatus getRecurrentDataStatus() {
    return recurrentDataStatus;
  }

  public void setRecurrentDataStatus(RecurrentDataStatus recurrentDataStatus) {
    this.recurrentDataStatus = recurrentDataStatus;
  }


	/**
	 * These counters are neither written by writeObject nor combined by merge, so they hold only
	 * what was added to this instance.
	 */
	public void addCasesAfter1stFailUW(int count) {
		casesAfter1stFailUW += count;
	}

	public void addCasesAfter1stFailW(int weight) {
		casesAfter1stFailW += weight;
	}
}
