package com.qualara.ac.srf.modelevaluation;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseRectMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * How well a forest predicts the cases it has not seen. This class measures a continuous target:
 * the mean squared error (in meanVariance) and the variance of the observed target, giving RMSE
 * and R squared; {@link ClassificationEvaluationStatistic} measures a categorical one.
 */
public class EvaluationStatistic implements ACSerializable {
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	/** mean of the measured quantity: squared error, or 1 for a right classification */
	protected WeightedMeanVariance meanVariance;

	/** mean and variance of the observed target */
	protected WeightedMeanVariance observed;

	public EvaluationStatistic() {
		this(null, null);
	}

	/**
	 * @param meanVariance the measure so far, a fresh one when null
	 * @param observed the observed target so far, a fresh one when null
	 */
	public EvaluationStatistic(WeightedMeanVariance meanVariance, WeightedMeanVariance observed) {
		this.meanVariance = meanVariance != null ? meanVariance : new WeightedMeanVariance();
		this.observed = observed != null ? observed : new WeightedMeanVariance();
	}

	/**
	 * Adds one case.
	 * @param isModeling during model building only the measure itself is kept
	 */
	public void update(double yObserved, double yPredicted, double fw, boolean isModeling) {
		if (MissingValue.isMissing(yPredicted)) {
			return;
		}
		double e = yObserved - yPredicted;
		meanVariance.update(e * e, fw);
		observed.update(yObserved, fw);
	}

	public void merge(EvaluationStatistic other) {
		meanVariance.merge(other.meanVariance);
		observed.merge(other.observed);
	}

	public double getRMSE() {
		return Math.sqrt(meanVariance.getMean());
	}

	/**
	 * @return 1 - mean squared error / variance of the observed target (population form)
	 */
	public double getRsquare() {
		double w = observed.getWeight();
		double var = w > 1 ? observed.getVariance() * (w - 1) / w : 0;
		return var > 0 ? 1 - meanVariance.getMean() / var : MissingValue.getMissing();
	}

	/**
	 * @return R squared for a continuous target
	 */
	public double getAccuracy() {
		return getRsquare();
	}

	/**
	 * @return the accuracy the stop rule compares
	 */
	public double getAcc() {
		return getAccuracy();
	}

	public DenseRectMatrix getClassificationTable() {
		return null;
	}

	public double[] getTruePositiveRate() {
		return null;
	}

	public double getGmean() {
		return MissingValue.getMissing();
	}

	public void writeObject(DataOutput out) throws IOException {
		meanVariance.writeObject(out);
		observed.writeObject(out);
	}

	public Object readObject(DataInput in) throws IOException {
		meanVariance = new WeightedMeanVariance().readObject(in);
		observed = new WeightedMeanVariance().readObject(in);
		return this;
	}
}
