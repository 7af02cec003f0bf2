/*
 * Collects the fit statistics of a model at its final estimates in one pass over the records. The
 * constructor reads the design matrix and estimates from the shared data and builds a predictor.
 * updateForIterator then adds each usable record's share to running sums, and merge adds the sums
 * of other passes. computeAfterMR does nothing, so the getters give the totals or ratios of these
 * sums directly.
 */
package com.qualara.ac.generalizedlinear.model;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acregres.DependentType;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.generalizedlinear.base.GLEMRResult;
import com.qualara.ac.generalizedlinear.deviancefunction.DevianceFunc;
import com.qualara.ac.generalizedlinear.deviancefunction.DevianceFuncFactory;
import com.qualara.ac.generalizedlinear.optimizer.GLEEstimationSharedData;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.Traversable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The goodness-of-fit pass at the final estimates: the deviance, the Pearson chi-square, the
 * average squared error of the predictions and, for a categorical target, the frequency of the
 * records whose most probable category is the observed one.
 */
public class GLEPostEstimationMRResult implements GLEMRResult {

	private transient GLESettings settings = null;
	private transient GLEPredictor predictor = null;
	private double deviance = 0.0;
	private double pearson = 0.0;
	private double sumSqError = 0.0;
	private double sumFreq = 0.0;
	private double sumCorrect = 0.0;
	private long nRecords = 0;
	private int nMerged = 0;

	public GLEPostEstimationMRResult() {
	}

	/**
	 * @param settings the settings
	 * @param sharedData the estimation shared data (design matrix and final estimates), serialized
	 */
	public GLEPostEstimationMRResult(GLESettings settings, DataInput sharedData) {
		this.settings = settings;
		GLEEstimationSharedData shared = new GLEEstimationSharedData();
		try {
			shared.readObject(sharedData);
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		// Only the first parameter vector of the shared estimates is used.
		this.predictor = new GLEPredictor(settings, shared.getDesignMatrix(), shared.getParamEsts().get(0));
	}

	@Override
	public void updateForIterator(Traversable<double[]> iter) {
		DistributionType dist = settings.getDistributionType();
		boolean trials = settings.getDependentType() == DependentType.EVENTS_TRIALS;
		// A multinomial target gets no deviance function; its deviance is summed in the loop as -2
		// * freq * omega * log of the observed category's probability.
		DevianceFunc devFunc = predictor.isMultinomial() ? null
				: DevianceFuncFactory.createDevianceFunc(dist, settings.getDistParam());
		if (devFunc != null) {
			devFunc.initialize();
		}
		YAdapter y = predictor.getYAdapter();
		double[] out = new double[predictor.size()];
		while (iter.hasNext()) {
			double[] record = iter.next();
			// A record the predictor rejects (no design row, or a NaN or infinite prediction) adds
			// to none of the sums, not even sumFreq or nRecords.
			if (!predictor.predict(record, out)) {
				continue;
			}
			double freq = y.getFrequencyWeight(record);
			double omega = y.getRegressionWeight(record);
			double response = y.getResponse(record);
			sumFreq += freq;
			nRecords++;
			if (predictor.isMultinomial()) {
				// The response is taken as a category index, so it must lie in 0..size()-1 for
				// out[cat] to be read. Example: probabilities 0.2, 0.5, 0.3 with category 1
				// observed add freq * (0.04 + 0.25 + 0.09) = 0.38 * freq to sumSqError, and the
				// record counts as correct.
				int cat = (int) Math.round(response);
				int best = 0;
				for (int c = 0; c < out.length; c++) {
					double ind = c == cat ? 1.0 : 0.0;
					sumSqError += freq * (ind - out[c]) * (ind - out[c]);
					pearson += freq * omega * (ind - out[c]) * (ind - out[c]) / out[c];
					// The comparison is strict, so on a tie the lower category stays best.
					if (out[c] > out[best]) {
						best = c;
					}
				}
				deviance -= 2.0 * freq * omega * Math.log(out[cat]);
				if (best == cat) {
					sumCorrect += freq;
				}
				continue;
			}
			double mu = out[0];
			// getTrials is 1 unless the target is events/trials, so m only scales the Pearson term
			// of events/trials records.
			double m = y.getTrials(record);
			if (trials) {
				devFunc.compute(mu, response, freq, omega, m);
			} else if (dist == DistributionType.BINOMIAL) {
				devFunc.compute(mu, response, freq, omega, 1.0);
			} else {
				devFunc.compute(mu, response, freq, omega);
			}
			pearson += freq * omega * m * (response - mu) * (response - mu) / variance(mu);
			sumSqError += freq * (response - mu) * (response - mu);
			// Accuracy is counted only for a binomial target without trials: the record counts as
			// correct when mu and the response fall on the same side of 0.5.
			if (dist == DistributionType.BINOMIAL && !trials && (mu >= 0.5) == (response >= 0.5)) {
				sumCorrect += freq;
			}
		}
		if (devFunc != null) {
			// The deviance function's value is read once, after the loop over this iterator.
			deviance += devFunc.getValue();
		}
	}

	/**
	 * Gives the variance function V(mu) of the distribution in the settings; any other
	 * distribution, such as normal, gets 1. Example: Tweedie with parameter 1.5 and mu = 4 gives
	 * 4^1.5 = 8.
	 */
	private double variance(double mu) {
		switch (settings.getDistributionType()) {
		case BINOMIAL:
			return mu * (1.0 - mu);
		case POISSON:
			return mu;
		case GAMMA:
			return mu * mu;
		case INVERSE_GAUSS:
			return mu * mu * mu;
		case NEG_BINOMIAL:
			return mu + settings.getDistParam() * mu * mu;
		case TWEEDIE:
			return Math.pow(mu, settings.getDistParam());
		default:
			return 1.0;
		}
	}

	@Override
	public void merge(GLEMRResult result) {
		GLEPostEstimationMRResult other = (GLEPostEstimationMRResult) result;
		deviance += other.deviance;
		pearson += other.pearson;
		sumSqError += other.sumSqError;
		sumFreq += other.sumFreq;
		sumCorrect += other.sumCorrect;
		nRecords += other.nRecords;
		// nMerged counts the merges into this object; writeObject does not write it.
		nMerged++;
	}

	@Override
	public int getNMerged() {
		return nMerged;
	}

	@Override
	public void computeAfterMR() {
	}

	public double getDeviance() {
		return deviance;
	}

	public double getPearsonChiSquare() {
		return pearson;
	}

	/**
	 * @return the average squared error of the predictions
	 */
	public double getASE() {
		// The squared error is weighted by frequency, so this divides by the summed frequency;
		// with no usable records it returns 0.
		return sumFreq > 0 ? sumSqError / sumFreq : 0.0;
	}

	/**
	 * @return the share of the records whose most probable category was observed
	 */
	public double getClassificationAccuracy() {
		return sumFreq > 0 ? sumCorrect / sumFreq : 0.0;
	}

	public double getSumFreq() {
		return sumFreq;
	}

	public long getNRecords() {
		return nRecords;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// The order here must match readObject field for field.
		out.writeDouble(deviance);
		out.writeDouble(pearson);
		out.writeDouble(sumSqError);
		out.writeDouble(sumFreq);
		out.writeDouble(sumCorrect);
		out.writeLong(nRecords);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		deviance = in.readDouble();
		pearson = in.readDouble();
		sumSqError = in.readDouble();
		sumFreq = in.readDouble();
		sumCorrect = in.readDouble();
		nRecords = in.readLong();
		return this;
	}
}
