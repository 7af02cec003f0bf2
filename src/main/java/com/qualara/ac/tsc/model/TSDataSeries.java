package com.qualara.ac.tsc.model;

import com.qualara.math.MissingValue;

import java.util.Arrays;

/**
 * The values of one series, indexed by time point from 0; a missing value is the system missing
 * value.
 */
public class TSDataSeries {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private double[] values;

	public TSDataSeries() {
		values = new double[0];
	}

	/**
	 * A series of the given length, all values missing.
	 */
	public TSDataSeries(int length) {
		values = new double[0];
		SetLength(length);
	}

	/**
	 * A series long enough for the span and its lead time, all values missing.
	 */
	public TSDataSeries(TSSpan span) {
		this(span.End() + span.LeadTime());
	}

	/**
	 * A series holding the given values (the array itself, not a copy).
	 */
	public TSDataSeries(double[] values) {
		this.values = values == null ? new double[0] : values;
	}

	public int Length() {
		return values.length;
	}

	/**
	 * Resizes the series; values kept, new points missing.
	 */
	public void SetLength(int length) {
		int old = values.length;
		values = Arrays.copyOf(values, length);
		for (int i = old; i < length; i++) {
			values[i] = MissingValue.getMissing();
		}
	}

	public void SetLength(TSSpan span) {
		SetLength(span.End() + span.LeadTime());
	}

	/**
	 * Whether the series holds every point of the span, lead time included.
	 */
	public boolean HasSpan(TSSpan span) {
		return span.Begin() >= 0 && span.End() + span.LeadTime() <= values.length;
	}

	public boolean IsMissing(int t) {
		return t < 0 || t >= values.length || MissingValue.isMissing(values[t]);
	}

	public void SetMissing(int t) {
		values[t] = MissingValue.getMissing();
	}

	public int NonMissingCount(TSSpan span) {
		int count = 0;
		for (int t = span.Begin(); t < span.End(); t++) {
			if (!IsMissing(t)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The value at t, missing outside the series.
	 */
	public double get(int t) {
		return t < 0 || t >= values.length ? MissingValue.getMissing() : values[t];
	}

	public void set(int t, double value) {
		values[t] = value;
	}

	/**
	 * Copies the values into the points of the span, from its begin.
	 */
	public void set(double[] source, TSSpan span) {
		System.arraycopy(source, 0, values, span.Begin(), Math.min(source.length, span.Length()));
	}

	/**
	 * The backing array.
	 */
	public double[] get() {
		return values;
	}

	public double[] toArray() {
		return values.clone();
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
