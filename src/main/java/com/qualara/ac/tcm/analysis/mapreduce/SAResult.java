package com.qualara.ac.tcm.analysis.mapreduce;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The scenario of one target series: its observed (raw) values, the values its model predicts
 * under the scenario with their confidence limits (null when no intervals are asked for), and
 * the level of the target in the graph below the root, the number of time points the scenario
 * needs to reach it.
 */
public class SAResult implements ACSerializable {
	public String copyright() { return "Copyright Example Corp. 2011"; }

	private double[] rawValues;
	private double[] values;
	private double[] lowerCI;
	private double[] upperCI;
	private int minLevel;

	public SAResult() {
	}

	public double[] getRawValues() { return this.rawValues; }
	public void setRawValues(final double[] rawValues) { this.rawValues = rawValues; }
	public double[] getValues() { return this.values; }
	public void setValues(final double[] values) { this.values = values; }
	public double[] getLowerCI() { return this.lowerCI; }
	public void setLowerCI(final double[] lowerCI) { this.lowerCI = lowerCI; }
	public double[] getUpperCI() { return this.upperCI; }
	public void setUpperCI(final double[] upperCI) { this.upperCI = upperCI; }
	public int getMinLevel() { return this.minLevel; }
	public void setMinLevel(final int minLevel) { this.minLevel = minLevel; }

	@Override
	public Object readObject(final DataInput d) throws IOException {
		this.rawValues = ACSerializationUtils.readDoubleArray(d);
		this.values = ACSerializationUtils.readDoubleArray(d);
		this.lowerCI = ACSerializationUtils.readDoubleArray(d);
		this.upperCI = ACSerializationUtils.readDoubleArray(d);
		this.minLevel = d.readInt();
		return this;
	}

	@Override
	public void writeObject(final DataOutput d) throws IOException {
		ACSerializationUtils.writeDoubleArray(this.rawValues, d);
		ACSerializationUtils.writeDoubleArray(this.values, d);
		ACSerializationUtils.writeDoubleArray(this.lowerCI, d);
		ACSerializationUtils.writeDoubleArray(this.upperCI, d);
		d.writeInt(this.minLevel);
	}
}
