package com.qualara.ac.svm.postestimation;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What the mappers of an evaluation pass share: the estimated parameters and, for the second
 * pass of a continuous target, the residual scale of the first.
 */
public class PostEstimationSharedData implements ACSerializable {
	public String copyright() {
		return "Copyright Sample Vendor 2011";
	}

	private double[] estimationParameters;
	private double sigma;

	public PostEstimationSharedData(double[] estimationParameters, double sigma) {
		this.estimationParameters = estimationParameters;
		this.sigma = sigma;
	}

	public double[] getEstimationParameters() {
		return estimationParameters;
	}

	public double getSigma() {
		return sigma;
	}

	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeDoubleArray(estimationParameters, out);
		out.writeDouble(sigma);
	}

	public Object readObject(DataInput in) throws IOException {
		estimationParameters = ACSerializationUtils.readDoubleArray(in);
		sigma = in.readDouble();
		return this;
	}
}
