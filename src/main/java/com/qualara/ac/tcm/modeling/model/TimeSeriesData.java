package com.qualara.ac.tcm.modeling.model;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One time series with the mean and standard deviation of each of its lagged columns. Column i
 * (0 based) holds lag i + 1: for the response row r (time point r + lag) it is the value at time
 * point r + lag - 1 - i, so the mean and SD of column i are taken over points lag - 1 - i to
 * n - 2 - i.
 */
public class TimeSeriesData implements ACSerializable {

	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	private FieldID fieldID = null;
	private double[] data = null;
	/** mean of each lagged column */
	private double[] mean = null;
	/** standard deviation of each lagged column */
	private double[] sd = null;

	/**
	 * For serialization
	 */
	public TimeSeriesData() {
	}

	public TimeSeriesData(FieldID fieldID, double[] data, int lag) {
		this.fieldID = fieldID;
		this.data = data;
		this.mean = new double[lag];
		this.sd = new double[lag];
		int rows = data.length - lag;
		for (int i = 0; i < lag; i++) {
			MeanSDCalculator calculator = new MeanSDCalculator();
			for (int r = 0; r < rows; r++) {
				calculator.update(data[r + lag - 1 - i]);
			}
			mean[i] = calculator.getMean();
			double s = calculator.getSD();
			// a constant column keeps its values mean centered but unscaled
			sd[i] = (s > 0) ? s : 1.0;
		}
	}

	public FieldID getFieldID() {
		return fieldID;
	}

	public double[] toArray() {
		return data;
	}

	public double[] getMean() {
		return mean;
	}

	public double[] getSD() {
		return sd;
	}

	/**
	 * The value of lagged column i in the given row, mean centered and divided by the column's
	 * standard deviation.
	 */
	public double getMeanCenteredNormalizedValue(int rowIndex, int i, int lag) {
		return (data[rowIndex + lag - 1 - i] - mean[i]) / sd[i];
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeObject(FieldID.class, fieldID, dataOutput);
		ACSerializationUtils.writeDoubleArray(data, dataOutput);
		ACSerializationUtils.writeDoubleArray(mean, dataOutput);
		ACSerializationUtils.writeDoubleArray(sd, dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		fieldID = ACSerializationUtils.readObject(FieldID.class, dataInput);
		data = ACSerializationUtils.readDoubleArray(dataInput);
		mean = ACSerializationUtils.readDoubleArray(dataInput);
		sd = ACSerializationUtils.readDoubleArray(dataInput);
		return this;
	}

	@Override
	public String toString() {
		return "TimeSeriesData [fieldID=" + fieldID + ", points=" + data.length + "]";
	}
}
