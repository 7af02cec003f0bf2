package com.qualara.ac.cme.stats;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Count, mean and variance of the non-missing values of one field, updated one value at a time
 * (Welford) and merged across mappers (Chan et al.). The variance has divisor n - 1; both are
 * missing until there are values (the variance until there are two).
 */
public class MeanVariance implements ACSerializable {

	private double fCount = 0.0;
	private double fMean = 0.0;
	/** Sum of squared deviations from the mean. */
	private double fM2 = 0.0;

	public void update(double value) {
		if (MissingValue.isMissing(value)) {
			return;
		}
		fCount += 1.0;
		double delta = value - fMean;
		fMean += delta / fCount;
		fM2 += delta * (value - fMean);
	}

	public void merge(MeanVariance other) {
		if (other == null || other.fCount == 0.0) {
			return;
		}
		double n = fCount + other.fCount;
		double delta = other.fMean - fMean;
		fM2 += other.fM2 + delta * delta * fCount * other.fCount / n;
		fMean += delta * other.fCount / n;
		fCount = n;
	}

	public double getfMean() {
		return fCount > 0.0 ? fMean : MissingValue.getMissing();
	}

	public double getfVariance() {
		return fCount > 1.0 ? fM2 / (fCount - 1.0) : MissingValue.getMissing();
	}

	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeDouble(fCount);
		dataOutput.writeDouble(fMean);
		dataOutput.writeDouble(fM2);
	}

	public Object readObject(DataInput dataInput) throws IOException {
		fCount = dataInput.readDouble();
		fMean = dataInput.readDouble();
		fM2 = dataInput.readDouble();
		return this;
	}
}
