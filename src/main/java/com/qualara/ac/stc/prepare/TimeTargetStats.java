/*
 * Keeps running minimum and maximum of time and target, plus counts of valid and bad cases. update
 * is called once per record, and merge combines partial stats from separate workers. writeObject
 * and readObject move the six fields in the same fixed order.
 */
package com.qualara.ac.stc.prepare;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.Mergeable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Time, target statistics for prepare phase
 *
 */
public class TimeTargetStats
	implements ACSerializable, Mergeable<TimeTargetStats>
{
	private static final long serialVersionUID = 1L;

	public String copyright() {
	  return "Copyright Example Corp. 2011";
	}
	
	/**
	 * The extreme starting values let the first update set both the minimum and the maximum. With
	 * no updates, each minimum stays greater than its maximum.
	 */
	private double minTime   = Double.MAX_VALUE;
	private double maxTime   = -Double.MAX_VALUE;
	private double minTarget = Double.MAX_VALUE;
	private double maxTarget = -Double.MAX_VALUE;
	private long nCases 		= 0;
	private long nBadCases	= 0;

	/**
	 * Constructor
	 */
	TimeTargetStats() 
	{	}
	
	/**
	 * constructor of invalid info
	 * @param n no. of cases to carry
	 */
	TimeTargetStats(int n)
	{
		// Only the case count is set, so the ranges keep their starting extremes.
		nCases = n;
	}
	
	/**
	 * update 
	 * @param time
	 * @param target
	 */
	public void update(double time, double target)
	{
		nCases++;
		// The checks are separate ifs rather than else-if, so one value can set both ends. The
		// first update(5, 2) gives minTime = maxTime = 5 and minTarget = maxTarget = 2.
		if(time > maxTime) 
			maxTime = time;
		if(time < minTime)
			minTime = time;
		if (target > maxTarget)
			maxTarget = target;
		if (target < minTarget)
			minTarget = target;
	}
	
	public void addBadCase()
	{
		nBadCases++;
	}

	public double getMinTime() {
		return minTime;
	}

	public double getMaxTime() {
		return maxTime;
	}

	public double getMinTarget() {
		return minTarget;
	}

	public double getMaxTarget() {
		return maxTarget;
	}

	public long getNCases() {
		return nCases;
	}

	public long getNBadCases() {
		return nBadCases;
	}

	public void setNBadCases(long nBadCases) {
		this.nBadCases = nBadCases;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException
	{
		dataOutput.writeDouble(minTime);
		dataOutput.writeDouble(maxTime);
		dataOutput.writeDouble(minTarget);
		dataOutput.writeDouble(maxTarget);
		dataOutput.writeLong(nCases);
		dataOutput.writeLong(nBadCases);
	}


	public Object readObject(DataInput dataInput) throws IOException {
		minTime  	= dataInput.readDouble();
		maxTime  	= dataInput.readDouble();
		minTarget = dataInput.readDouble();
		maxTarget = dataInput.readDouble();
		nCases     = dataInput.readLong();
		nBadCases	 = dataInput.readLong();
		return this;
	}

	public int getNMerged() {
		// The long case count is narrowed to an int here.
		return (int)nCases;
	}

	@Override
	public void merge(TimeTargetStats other) {
		// Stats that were never updated change only the counts, because their starting extremes
		// never win a comparison.
		nCases += other.nCases;
		nBadCases += other.nBadCases;
		if (other.maxTime > maxTime)
			maxTime = other.maxTime;
		if (other.minTime < minTime)
			minTime = other.minTime;
		if (other.maxTarget > maxTarget)
			maxTarget = other.maxTarget;
		if (other.minTarget < minTarget)
			minTarget = other.minTarget;
	}

	@Override
	public String toString() {
		String result = "[minTime=" + minTime +
						", maxTime=" + maxTime + 
						", minTarget=" + minTarget +
						", maxTarget=" + maxTarget;
		// The bad-case count is not included in this text.
		result += ", nCases=" + nCases + "]";
		return result;
	}
}
