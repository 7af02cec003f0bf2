/*
 * Holds a range of time indices plus a forecast extension as three ints. It can copy them from
 * another span, clone itself, and write or read the three values in the order begin, length, lead
 * time.
 */
package com.qualara.ac.tsc.model;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A stretch of time points: Length() points from Begin(), then LeadTime() points past End() that
 * are forecast.
 */
public class TSSpan implements ACSerializable, Cloneable {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private int begin;
	private int length;
	private int leadTime;

	public TSSpan() {
	}

	public TSSpan(int begin, int length) {
		this(begin, length, 0);
	}

	public TSSpan(int begin, int length, int leadTime) {
		SetSpan(begin, length, leadTime);
	}

	public void SetSpan(int begin, int length, int leadTime) {
		this.begin = begin;
		this.length = length;
		this.leadTime = leadTime;
	}

	public int Begin() {
		return begin;
	}

	public int Length() {
		return length;
	}

	public int LeadTime() {
		return leadTime;
	}

	/**
	 * The first point after the span, lead time excluded.
	 */
	public int End() {
		// With begin 5 and length 10 this is 15, so loops up to t < End() visit 5 through 14, and
		// the lead-time points start at 15.
		return begin + length;
	}

	public void assign(TSSpan other) {
		SetSpan(other.begin, other.length, other.leadTime);
	}

	@Override
	public TSSpan clone() {
		return new TSSpan(begin, length, leadTime);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Fields are read in the order writeObject writes them; changing either order breaks
		// stored spans.
		begin = dataInput.readInt();
		length = dataInput.readInt();
		leadTime = dataInput.readInt();
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(begin);
		dataOutput.writeInt(length);
		dataOutput.writeInt(leadTime);
	}

	@Override
	public String toString() {
		return "TSSpan [" + begin + ", " + length + ", " + leadTime + "]";
	}
}
