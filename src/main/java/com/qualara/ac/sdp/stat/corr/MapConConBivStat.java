/*
 * Extends the continuous-continuous pair statistics so that records with a missing input can later
 * be counted as if the input were a fixed default value. update keeps the output values of such
 * records in a separate variance stat, and merge combines these side stats across partitions.
 * adjustStat takes the output's univariate stat and folds the remaining weight back in as a group
 * at the default input. When the default is missing, the side stat is never created and this extra
 * work is skipped.
 */
package com.qualara.ac.sdp.stat.corr;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.sdp.stat.SDPBivStat;
import com.qualara.ac.sdp.stat.StatAdjustable;
import com.qualara.ac.sdp.stat.Statistics;
import com.qualara.ac.sdp.stat.core.VarianceStat;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MapConConBivStat extends ConConBivStat implements StatAdjustable
{
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	public MapConConBivStat() {
		this(MissingValue.getMissing());
	}

	/**
	 * The side stat exists only when defaultX is present, and every method here that touches it
	 * checks defaultX first.
	 */
	public MapConConBivStat(double defaultX) {
		this.defaultX = defaultX;
		if (!MissingValue.isMissing(defaultX)) {
			unusedVarStat = new VarianceStat();
		}
	}

	@Override
	public void update(double inVal, double tagVal, double frqWgt) {
		super.update(inVal, tagVal, frqWgt);
		if (!MissingValue.isMissing(defaultX)) {
			// Only records whose input is missing and whose output is present go into the side
			// stat, weighted by frqWgt.
			if (MissingValue.isMissing(inVal) && !MissingValue.isMissing(tagVal)) {
				unusedVarStat.update(tagVal, frqWgt);
			}
		}
	}

	@Override
	public void merge(SDPBivStat other) {
		super.merge(other);

		if (!MissingValue.isMissing(defaultX)) {
			// The cast requires other to be a MapConConBivStat, and its side stat is merged
			// without a null check.
			MapConConBivStat stat = (MapConConBivStat) other;
			unusedVarStat.merge(stat.unusedVarStat);
		}
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// The side stat is written before the superclass fields, and readObject reads them in the
		// same order. defaultX is transient and not written, so a read instance keeps the default
		// it was constructed with.
		ACSerializationUtils.writeObject(VarianceStat.class, unusedVarStat, dataOutput);
		super.writeObject(dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		unusedVarStat = ACSerializationUtils.readObject(VarianceStat.class, dataInput);
		return super.readObject(dataInput);
	}

	@Override
	public void adjustStat(Statistics other) 
	{
		if (MissingValue.isMissing(defaultX)) {
			return;
		}

		// The argument must be the output variable's univariate stat over all records. Removing
		// the side stat and the paired part leaves the weight to place at defaultX: for example, a
		// total weight of 10 minus 3 set aside minus 5 paired leaves 2.
		VarianceStat conUniStat = (VarianceStat) other;

		// 1. Get total weight of unused variable's input.
		VarianceStat defaultYStat = conUniStat.clone();

		// 2. Remove weight of unused variable's valid input.
		defaultYStat.remove(unusedVarStat);

		// 3. Remove weight of valid variable's input(also the variable's output).
		defaultYStat.remove(new VarianceStat(weight, secondMean, secondVariance));

		// 4. Construct an instance of ConConBivStat to hold the unused info.
		ConConBivStat defaultXYBivStat = new ConConBivStat();
		// The group's input is the constant defaultX, so its input variance and covariance are
		// zero.
		defaultXYBivStat.totalCount = defaultYStat.getWeight();
		defaultXYBivStat.weight = defaultYStat.getWeight();
		defaultXYBivStat.firstMean = defaultX;
		defaultXYBivStat.firstVariance = 0;
		defaultXYBivStat.secondMean = defaultYStat.getMean();
		defaultXYBivStat.secondVariance = defaultYStat.getVariance();
		defaultXYBivStat.covariance = 0;

		// The default group is merged like any other partition.
		super.merge(defaultXYBivStat);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((unusedVarStat == null) ? 0 : unusedVarStat.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		MapConConBivStat other = (MapConConBivStat) obj;
		if (unusedVarStat == null) {
			if (other.unusedVarStat != null)
				return false;
		} else if (!unusedVarStat.equals(other.unusedVarStat))
			return false;
		return true;
	}

	// Members
	private VarianceStat unusedVarStat;
	private transient double defaultX;
	private static final long serialVersionUID = 2882472455232346168L;
}
