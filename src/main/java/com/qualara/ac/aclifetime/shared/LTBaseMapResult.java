/*
 * Carries a lifetime summary for one group and stratum along with its time points and a count of
 * merged results. writeObject writes the superclass fields, then stratum, group and the time
 * points, and readObject reads them back in that same order into this instance. merge adds the
 * superclass totals and merge counts together and takes the other result's time points only when
 * none are set.
 */
package com.qualara.ac.aclifetime.shared;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class LTBaseMapResult extends LifeTimeBaseSummary implements ACSerializable, Mergeable<LTBaseMapResult> {

	private static final long serialVersionUID = 1L;
	/**
	 * Both start at -1 until a setter assigns them.
	 */
	protected int group = -1;
	protected int stratum = -1;
	/**
	 * Each instance counts itself once and merge adds the other's count, so merging two fresh
	 * results gives 2; this field is not written by writeObject.
	 */
	private int nMerged = 1;
	protected double[] timePoints;

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		super.writeObject(dataOutput);
		dataOutput.writeInt(stratum);
		dataOutput.writeInt(group);
		ACSerializationUtils.writeDoubleArray(timePoints, dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		super.readObject(dataInput);
		stratum = dataInput.readInt();
		group = dataInput.readInt();
		timePoints = ACSerializationUtils.readDoubleArray(dataInput);
		return this;
	}

	@Override
	public int getNMerged() {
		return nMerged;
	}

	public int getGroup() {
		return group;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	public int getStratum() {
		return stratum;
	}

	public void setStratum(int stratum) {
		this.stratum = stratum;
	}

	@Override
	public void merge(LTBaseMapResult other) {
		super.merge(other);
		nMerged += other.nMerged;
		// The array reference is shared, not copied, and existing time points are kept as they
		// are.
		if (timePoints == null) {
			timePoints = other.timePoints;
		}
	}

	@Override
	public String toString() {
		String result = "LTBaseMapResult: [" + super.toString() + "]" + ",group=" + group + ", stratum=" + stratum
				+ "\nTimes: " + Arrays.toString(timePoints);
		return result;
	}

	public double[] getTimePoints() {
		return timePoints;
	}

	public void setTimePoints(double[] timePoints) {
		this.timePoints = timePoints;
	}


}
