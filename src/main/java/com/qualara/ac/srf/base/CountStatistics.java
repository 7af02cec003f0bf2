package com.qualara.ac.srf.base;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Record counts of one pass over the data: all records and the valid ones (target and weights
 * usable), each unweighted and frequency weighted, and the records with a bad weight.
 */
public class CountStatistics implements ACSerializable {
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	private long totalCount = 0;
	private double totalFreq = 0;
	private long validCount = 0;
	private double validFreq = 0;
	private long badWeight = 0;

	/**
	 * Counts one record.
	 * @param freq its frequency weight (1 without a weight field)
	 * @param valid whether it is used
	 * @param badWeight whether its weight is missing or not positive
	 */
	public void add(double freq, boolean valid, boolean badWeight) {
		this.totalCount++;
		if (!badWeight) {
			this.totalFreq += freq;
		} else {
			this.badWeight++;
		}
		if (valid) {
			this.validCount++;
			this.validFreq += freq;
		}
	}

	public void merge(CountStatistics other) {
		if (other == null) {
			return;
		}
		this.totalCount += other.totalCount;
		this.totalFreq += other.totalFreq;
		this.validCount += other.validCount;
		this.validFreq += other.validFreq;
		this.badWeight += other.badWeight;
	}

	public long getTotalCount() {
		return this.totalCount;
	}

	public double getTotalFreq() {
		return this.totalFreq;
	}

	public long getValidCount() {
		return this.validCount;
	}

	public double getValidFreq() {
		return this.validFreq;
	}

	public long getBadWeight() {
		return this.badWeight;
	}

	public void writeObject(DataOutput out) throws IOException {
		out.writeLong(this.totalCount);
		out.writeDouble(this.totalFreq);
		out.writeLong(this.validCount);
		out.writeDouble(this.validFreq);
		out.writeLong(this.badWeight);
	}

	public Object readObject(DataInput in) throws IOException {
		this.totalCount = in.readLong();
		this.totalFreq = in.readDouble();
		this.validCount = in.readLong();
		this.validFreq = in.readDouble();
		this.badWeight = in.readLong();
		return this;
	}
}
