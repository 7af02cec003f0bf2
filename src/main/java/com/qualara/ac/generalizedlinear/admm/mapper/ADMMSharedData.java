package com.qualara.ac.generalizedlinear.admm.mapper;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acregres.DesignMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What the generalized linear engine's mappers need when they serve an ADMM run as its client:
 * the design matrix, which records to use (all, or the training or the test part of them), the
 * total frequency and the target's category counts, and the range and extremes of the Tweedie
 * series.
 */
public class ADMMSharedData implements ACSerializable {

	private DesignMatrix designMatrix = null;
	private boolean doInnerPart = false;
	private double totalFreq = 0.0;
	private double[] tgtCatFreqCounts = null;
	private boolean trainingPart = false;
	private int jLower = 1;
	private int jUpper = 1;
	private double maxLogz = Double.NEGATIVE_INFINITY;
	private double minLogz = Double.POSITIVE_INFINITY;
	private double maxj = Double.NEGATIVE_INFINITY;
	private double minj = Double.POSITIVE_INFINITY;

	public ADMMSharedData() {
	}

	public ADMMSharedData(DesignMatrix designMatrix, boolean doInnerPart, double totalFreq, double[] tgtCatFreqCounts,
			boolean trainingPart, int jLower, int jUpper, double maxLogz, double minLogz, double maxj, double minj) {
		this.designMatrix = designMatrix;
		this.doInnerPart = doInnerPart;
		this.totalFreq = totalFreq;
		this.tgtCatFreqCounts = tgtCatFreqCounts;
		this.trainingPart = trainingPart;
		this.jLower = jLower;
		this.jUpper = jUpper;
		this.maxLogz = maxLogz;
		this.minLogz = minLogz;
		this.maxj = maxj;
		this.minj = minj;
	}

	public DesignMatrix getDesignMatrix() {
		return designMatrix;
	}

	/**
	 * @return whether the records are divided into a training and a test part
	 */
	public boolean getDoInnerPart() {
		return doInnerPart;
	}

	public double getTotalFreq() {
		return totalFreq;
	}

	public double[] getTgtCatFreqCounts() {
		return tgtCatFreqCounts;
	}

	/**
	 * @return whether the training part (else the test part) is used
	 */
	public boolean getTrainingPart() {
		return trainingPart;
	}

	public int getjLower() {
		return jLower;
	}

	public int getjUpper() {
		return jUpper;
	}

	public double getMaxLogz() {
		return maxLogz;
	}

	public double getMinLogz() {
		return minLogz;
	}

	public double getMaxj() {
		return maxj;
	}

	public double getMinj() {
		return minj;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeObject(DesignMatrix.class, designMatrix, out);
		out.writeBoolean(doInnerPart);
		out.writeDouble(totalFreq);
		out.writeBoolean(tgtCatFreqCounts != null);
		if (tgtCatFreqCounts != null) {
			ACSerializationUtils.writeDoubleArray(tgtCatFreqCounts, out);
		}
		out.writeBoolean(trainingPart);
		out.writeInt(jLower);
		out.writeInt(jUpper);
		out.writeDouble(maxLogz);
		out.writeDouble(minLogz);
		out.writeDouble(maxj);
		out.writeDouble(minj);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		designMatrix = ACSerializationUtils.readObject(DesignMatrix.class, in);
		doInnerPart = in.readBoolean();
		totalFreq = in.readDouble();
		tgtCatFreqCounts = in.readBoolean() ? ACSerializationUtils.readDoubleArray(in) : null;
		trainingPart = in.readBoolean();
		jLower = in.readInt();
		jUpper = in.readInt();
		maxLogz = in.readDouble();
		minLogz = in.readDouble();
		maxj = in.readDouble();
		minj = in.readDouble();
		return this;
	}
}
